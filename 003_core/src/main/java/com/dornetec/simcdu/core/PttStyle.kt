/*
 * Maps stored keys to PTT styles; fromKey returns null for a null or unknown key.
 */
package com.dornetec.simcdu.core

/** How the PTT button is drawn. */
enum class PttStyle(val key: String, val label: String) {
    BAR("bar", "Bar"), ROUND("round", "Round (big)");

    companion object {
        fun fromKey(k: String?) = entries.firstOrNull { it.key == k }
    }
}
