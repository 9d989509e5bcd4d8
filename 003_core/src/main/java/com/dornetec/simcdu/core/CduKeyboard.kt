/*
 * Maps wire strings to keyboard variants; the grey flag and the Boeing check are fixed per entry,
 * so B737 is both grey and Boeing.
 */
package com.dornetec.simcdu.core

/** Keyboard variant, identified on the wire by [wire]; [grey] marks grey keyboards. */
enum class CduKeyboard(val wire: String, val grey: Boolean) {
    B747("747", false), B737("737", true), B777("777", false), CJ4("cj4", true);

    /** True for every keyboard except the CJ4. */
    val isBoeing get() = this != CJ4

    companion object {
        /**
         * Exact, case-sensitive match on the wire string; any unknown value gives null.
         */
        fun fromWire(s: String) = entries.firstOrNull { it.wire == s }
    }
}
