/*
 * An axis-aligned rectangle in design-space pixels: top-left corner plus size.
 */
package com.dornetec.simcdu.core

data class Box(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double
) {
    val maxX: Double get() = x + width
    val maxY: Double get() = y + height

    /** Edges included. */
    fun contains(p: Pt) = p.x >= x && p.x <= maxX && p.y >= y && p.y <= maxY
}
