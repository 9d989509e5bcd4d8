/*
 * Immutable data for one key: the hit box is stored apart from center and size, so the touch area
 * need not match the drawn bounds.
 */
package com.dornetec.simcdu.core

/**
 * One CDU key cell: the control it triggers, where it sits, its size, shape,
 * fill, optional legend and the hit-test box used for touch mapping.
 */
data class CduKeySpec(
    val control: CduControl,
    val center: Pt,
    val size: Sz,
    val shape: Shape,
    val fill: Rgb,
    val legend: Legend?,
    val hit: Box,
    /** Whether the key is drawn with a bevel. */
    val bevel: Boolean = false
) {
    enum class Shape { RECT, CIRCLE, LSK, HIDDEN }
}
