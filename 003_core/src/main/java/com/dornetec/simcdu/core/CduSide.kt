/*
 * Maps each CDU panel to the numeric indexes and bit it uses, and finds a side from its one-letter
 * code.
 */
package com.dornetec.simcdu.core

/** Which of the CDU panels: LEFT, CENTER or RIGHT. */
enum class CduSide(val code: String) {
    LEFT("L"),
    CENTER("C"),
    RIGHT("R");

    val title: String get() = "$code CDU"

    /** Text index base — pairs with the colour index base at [colourBase]. */
    val textBase: Int get() = when (this) { LEFT -> 62; CENTER -> 76; RIGHT -> 90 }
    val colourBase: Int get() = when (this) { LEFT -> 500; CENTER -> 514; RIGHT -> 528 }

    /** Per-side keyboard and brightness knobs, lights, blanking and LCD flag bit. */
    val keyboardQh: Int get() = when (this) { LEFT -> 401; CENTER -> 402; RIGHT -> 403 }
    val brightnessQh: Int get() = when (this) { LEFT -> 404; CENTER -> 405; RIGHT -> 406 }
    val lightsQi: Int get() = when (this) { LEFT -> 86; CENTER -> 87; RIGHT -> 88 }
    val blankQi: Int get() = when (this) { LEFT -> 89; CENTER -> 91; RIGHT -> 90 }
    val lcdBit: Int get() = when (this) { LEFT -> 0x80000; CENTER -> 0x200000; RIGHT -> 0x100000 }

    /** Rows from 14 up use a separate index range per side, starting at 9000 (text) and 9500 (colour). */
    fun textQs(row: Int): Int = if (row < 14) textBase + row else 9000 + 10 * ordinal + row
    /**
     * Same layout as textQs, so CENTER row 14 gives 9524.
     */
    fun colourQs(row: Int): Int = if (row < 14) colourBase + row else 9500 + 10 * ordinal + row

    companion object {
        /**
         * Matching is exact and case-sensitive, and an unknown code returns null.
         */
        fun fromCode(code: String): CduSide? = entries.firstOrNull { it.code == code }
    }
}
