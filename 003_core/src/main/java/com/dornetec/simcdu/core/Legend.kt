/*
 * What is printed on a key: text lines at cap height [cap] (design pixels), squeezed horizontally
 * by [sx] and shifted down by [dy]; [spread] is extra letter spacing; or one of the drawn marks
 * (dot, plus/minus). [boxed] draws a frame around the legend.
 */
package com.dornetec.simcdu.core

data class Legend(
    val lines: List<String>,
    val cap: Double,
    val sx: Double = 1.0,
    val spread: Double = 0.0,
    val dy: Double = 0.0,
    val boxed: Boolean = false,
    val dot: Boolean = false,
    val plusMinus: Boolean = false
)
