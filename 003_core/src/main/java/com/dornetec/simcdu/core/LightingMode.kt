/*
 * Lists lighting modes, each with a stored key and display label.
 */
package com.dornetec.simcdu.core

enum class LightingMode(val key: String, val label: String) {
    PSX_SYNC("psxSync", "SIM Sync"),
    BRIGHT("bright", "Bright (daylight)"),
    MEDIUM("medium", "Medium"),
    DARK("dark", "Dark (backlit)");

    companion object {
        /**
         * Null or unknown keys give null.
         */
        fun fromKey(key: String?): LightingMode? = entries.firstOrNull { it.key == key }
    }
}
