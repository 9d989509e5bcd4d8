/*
 * Maps stored keys to radio text colours; fromKey returns null for a null or unknown key.
 */
package com.dornetec.simcdu.core

/** Radio frequency text colour. */
enum class RadioDisplay(val key: String, val label: String) {
    WHITE("white", "White"), ORIGINAL("original", "Original (orange)");

    companion object {
        fun fromKey(k: String?) = entries.firstOrNull { it.key == k }
    }
}
