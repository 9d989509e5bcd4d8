/*
 * Colour helpers for the grey keyboard look.
 */
package com.dornetec.simcdu.core

/** Grey bezel colour. */
val GREY_BEZEL = Rgb(118, 122, 126)

/** Desaturates to luminance, darkened to 82%, with a slight cool tint. */
fun Rgb.greyed(): Rgb {
    // Weights sum to 1, so white (255,255,255) gives 209, which becomes Rgb(207, 209, 212).
    val l = (0.299 * r + 0.587 * g + 0.114 * b) * 0.82
    val i = l.toInt()
    return Rgb((i - 2).coerceIn(0, 255), i.coerceIn(0, 255), (i + 3).coerceIn(0, 255))
}
