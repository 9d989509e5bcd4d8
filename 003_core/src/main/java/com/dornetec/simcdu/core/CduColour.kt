/*
 * Maps the single-character colour codes from SIM row data to ARGB colours, with a separate lookup
 * for inverse-video codes and a fixed highlight colour.
 */
package com.dornetec.simcdu.core

/**
 * The SIM row-colour codes and the ARGB colour each one is drawn in.
 */
enum class CduColour(val code: Char, val argb: Int) {
    WHITE('w', argb(238, 238, 238)),
    GREEN('g', argb(0, 255, 62)),
    MAGENTA('m', argb(255, 74, 254)),
    CYAN('c', argb(70, 255, 255)),
    AMBER('a', argb(255, 178, 0)),
    RED('r', argb(255, 80, 80)),
    BLUE('b', argb(127, 229, 255)),
    CJ4_BLUE('k', argb(0, 153, 255)),
    YELLOW('n', argb(255, 242, 1)),
    GREY('d', argb(117, 117, 117)),

    ;

    companion object {
        val HIGHLIGHT = argb(102, 102, 127)

        /**
         * Unknown codes give null; the inverse codes 'i' and 'j' match no entry here and resolve
         * only through inverseColour.
         */
        fun fromCode(c: Char) = entries.firstOrNull { it.code == c }

        /** Colour an inverse row paints its glyphs in, by inverse code. */
        fun inverseColour(c: Char): CduColour? = when (c) {
            'i' -> WHITE
            'j' -> CJ4_BLUE
            else -> null
        }
    }
}
