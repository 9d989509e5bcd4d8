/*
 * Lists the glyph weights and says how each one is drawn.
 */
package com.dornetec.simcdu.core

/** Glyph weight. BOLD selects the bold face; MEDIUM applies emboldening. */
enum class ScreenWeight(val key: String, val label: String) {
    REGULAR("regular", "Regular"),
    MEDIUM("medium", "Medium"),
    BOLD("bold", "Bold");

    /** Whether this weight selects the bold face. */
    fun isBoldFont(): Boolean = this == BOLD

    /** Emboldening amount this weight applies. */
    val embolden: Double get() = if (this == MEDIUM) 0.9 else 0.0

    companion object {
        /**
         * An unknown or null key gives null.
         */
        fun fromKey(k: String?): ScreenWeight? = entries.find { it.key == k }
    }
}
