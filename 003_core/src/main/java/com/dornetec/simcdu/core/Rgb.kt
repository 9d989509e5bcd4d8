/*
 * An opaque colour with 0..255 channels.
 */
package com.dornetec.simcdu.core

data class Rgb(
    val r: Int,
    val g: Int,
    val b: Int
)
