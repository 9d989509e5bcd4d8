/*
 * Bundles everything the painter needs into one immutable value, so a frame is drawn from a single
 * consistent set of screen contents, lights, pressed keys and style choices. Only screen, blank,
 * dim, lights, pressed and brightness are required; the rest default to PSX font, regular weight,
 * vector keys, bright lighting, and no glow, tint or highlight.
 */
package com.dornetec.simcdu.ui.cdu

import com.dornetec.simcdu.core.CduControl
import com.dornetec.simcdu.core.CduLighting
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.CduScreen
import com.dornetec.simcdu.core.KeyFont
import com.dornetec.simcdu.core.ScreenFont
import com.dornetec.simcdu.core.ScreenWeight

/**
 * Immutable snapshot of every CDU parameter that affects the drawn image, handed to the painter.
 */
data class CduDrawState(
    val screen: CduScreen,
    val blank: Boolean,
    val dim: Double,
    val lights: CduLights,
    val pressed: Set<CduControl>,
    val brightness: Int,
    val font: ScreenFont = ScreenFont.PSX,
    val weight: ScreenWeight = ScreenWeight.REGULAR,
    val keyFont: KeyFont = KeyFont.VECTOR,
    val lighting: CduLighting = CduLighting.BRIGHT,
    // Screw rotation angles, in radians.
    val screwAngles: List<Double> = DEFAULT_SCREW_ANGLES,
    val glow: Int = 0,
    val ngLights: Boolean = false,
    val tint: Int = 0,
    val highlighted: Set<CduControl> = emptySet(),
) {
    /**
     * These are fixed values, so every state built with the defaults draws the screws at the same
     * angles; for example, 1.8 degrees becomes about 0.0314 radians.
     */
    companion object {
        // Given in degrees, stored in radians.
        val DEFAULT_SCREW_ANGLES = listOf(1.8, -3.1, 0.6, -1.2, 2.9, -0.4).map { Math.toRadians(it) }
    }
}
