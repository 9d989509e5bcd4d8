/*
 * A point in design-space pixels.
 */
package com.dornetec.simcdu.core

data class Pt(
    val x: Double,
    val y: Double
)
