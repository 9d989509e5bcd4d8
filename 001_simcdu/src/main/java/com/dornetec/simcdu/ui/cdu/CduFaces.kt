/*
 * Translates a screen font and style into the glyph family that text is drawn with, and holds
 * cap-height ratios.
 */
package com.dornetec.simcdu.ui.cdu

import com.dornetec.simcdu.core.ScreenFont

/**
 * Maps each CDU [ScreenFont] to the [CduFace] it is drawn with.
 */
object CduFaces {
    /** B612's cap-height ratio. */
    const val B612_CAP_RATIO = 0.75f

    /**
     * PSX picks by size and ignores bold, so big = false gives PSX_SMALL; the other fonts pick by
     * bold and ignore big, so PLEX with bold gives PLEX_BOLD.
     */
    fun screen(font: ScreenFont, bold: Boolean, big: Boolean = true): CduFace = when (font) {
        ScreenFont.PSX -> if (big) CduFace.PSX_LARGE else CduFace.PSX_SMALL
        ScreenFont.B612 -> if (bold) CduFace.MONO_BOLD else CduFace.MONO_REGULAR
        ScreenFont.PLEX -> if (bold) CduFace.PLEX_BOLD else CduFace.PLEX_REGULAR
        ScreenFont.ANONYMOUS -> if (bold) CduFace.ANON_BOLD else CduFace.ANON_REGULAR
        ScreenFont.SYSTEM -> if (bold) CduFace.SYSTEM_BOLD else CduFace.SYSTEM_REGULAR
    }

    /** Cap-height ratio of the keyboard face. */
    const val KEYBOARD_CAP_RATIO = 0.7f
}
