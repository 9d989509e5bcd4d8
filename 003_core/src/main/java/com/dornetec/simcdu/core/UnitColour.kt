/*
 * Stored unit colour choice, decoded from its key and resolved against a keyboard's grey flag.
 */
package com.dornetec.simcdu.core

/**
 * Colour of the CDU unit. [isGrey] resolves it against a [CduKeyboard]'s grey flag.
 */
enum class UnitColour(val key: String, val label: String) {
    AUTO("auto", "Auto (follow model)"),   // follows the keyboard's own grey flag
    GREY("grey", "Grey"), BROWN("brown", "Brown (tan)");

    fun isGrey(keyboard: CduKeyboard): Boolean = when (this) { AUTO -> keyboard.grey; GREY -> true; BROWN -> false }

    /**
     * Gives the constant name, e.g. BROWN, not label.
     */
    val menuLabel: String get() = name

    companion object {
        /**
         * Null or unrecognised keys give null.
         */
        fun fromKey(k: String?): UnitColour? = entries.firstOrNull { it.key == k }
    }
}
