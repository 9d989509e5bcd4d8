/*
 * Builds packed ARGB color ints. Each channel is clamped before shifting, so out-of-range values
 * saturate instead of spilling into neighbouring bytes.
 */
package com.dornetec.simcdu.core

/**
 * Farb-Helfer: packt die Kanäle in ein ARGB-Int, jeder Kanal auf 0..255 begrenzt.
 */
fun argb(r: Int, g: Int, b: Int, a: Int = 255): Int =
    (a.coerceIn(0, 255) shl 24) or
        (r.coerceIn(0, 255) shl 16) or
        (g.coerceIn(0, 255) shl 8) or
        b.coerceIn(0, 255)

/** `argb()` für Double-Kanäle im Bereich 0..1. */
fun argbOf(r: Double, g: Double, b: Double): Int = argb(
    Math.round(r * 255).toInt(),
    Math.round(g * 255).toInt(),
    Math.round(b * 255).toInt(),
)
