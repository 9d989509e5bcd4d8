/*
 * Maps stored setting keys to the switch visibility choices.
 */
package com.dornetec.simcdu.core

/**
 * Whether switches are shown on screen. The legacy key `"tap"` maps to [ALWAYS].
 */
enum class SwitchVisibility(val key: String, val label: String) {
    ALWAYS("always", "Always show"),
    NEVER("never", "Always hide");

    companion object {
        /**
         * Any other key, null included, yields null.
         */
        fun fromKey(k: String?) = when (k) { "tap" -> ALWAYS; else -> entries.firstOrNull { it.key == k } }
    }
}
