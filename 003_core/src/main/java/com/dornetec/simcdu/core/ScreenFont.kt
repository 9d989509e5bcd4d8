/*
 * Lists the screen typefaces, each with a lookup key, menu labels and the metrics used to size
 * text. Only PSX needs special handling. It uses a smaller cap ratio for small text and a nonzero
 * ink shift. It also remaps symbols to letters and returns null for characters it has no glyph
 * for.
 */
package com.dornetec.simcdu.core

/** The selectable screen typefaces. */
enum class ScreenFont(
    val key: String,
    val label: String,
    val shortLabel: String,
    val capRatio: Double,
    val widthScale: Double,
) {
    PSX("psx", "PSX (Aerowinx CDU font)", "PSX", 0.636, 1.00),
    B612("b612", "B612 Mono (cockpit font)", "B612", 0.750, 1.05),
    PLEX("plex", "IBM Plex Mono", "Plex", 0.698, 1.03),
    ANONYMOUS("anonymous", "Anonymous Pro", "Anon.", 0.637, 0.94),
    SYSTEM("system", "System monospaced", "System", 0.710, 1.00);

    /**
     * ANONYMOUS shows its full name rather than "ANON.".
     */
    val menuLabel: String get() = if (this == ANONYMOUS) "ANONYMOUS" else shortLabel.uppercase()

    val hasBold: Boolean get() = this != PSX

    /** Cap height ÷ em. The small PSX glyphs use a lower ratio. */
    fun capRatio(big: Boolean): Double =
        if (this == PSX && !big) 0.417 else capRatio

    /**
     * For PSX big text with cap 100 this gives 0.07080078125 × 100 ÷ 0.636 ≈ 11.13. Other fonts
     * always return 0.
     */
    fun inkShift(cap: Double, big: Boolean): Double =
        if (this == PSX) 0.07080078125 * cap / capRatio(big) else 0.0

    /** Maps a character to the PSX font's glyph, or null when that font has none for it. */
    fun glyph(ch: Char, big: Boolean): Char? {
        // Fonts other than PSX never return null.
        if (this != PSX) return ch
        val mapped = when (ch) {
            '□' -> '!'
            '△' -> 't'
            '↑' -> 'u'
            '↓' -> 'd'
            '←' -> 'l'
            '→' -> 'r'
            '°' -> 'g'
            else -> ch
        }
        // The mapped letters d g l r t u are in both sets. '#' and '*' pass only for big text, and
        // a lowercase 'a' gives null.
        return mapped.takeIf { it in if (big) PSX_LARGE else PSX_SMALL }
    }

    companion object {
        private const val PSX_SMALL = "!%()+-./0123456789<>ABCDEFGHIJKLMNOPQRSTUVWXYZdglrtu"
        private const val PSX_LARGE = PSX_SMALL + "#*"

        /**
         * An unknown or null key gives null.
         */
        fun fromKey(k: String?): ScreenFont? = entries.find { it.key == k }
    }
}
