/*
 * How key legends are drawn: vector artwork, the B612 sans face, or the keyboard font.
 */
package com.dornetec.simcdu.core

enum class KeyFont(val key: String, val label: String) {
    VECTOR("vector", "VECTOR"),
    B612("b612", "B612"),
    KEYBOARD("keyboard", "KEYBOARD");

    companion object {
        fun fromKey(s: String): KeyFont? = entries.firstOrNull { it.key == s }
    }
}
