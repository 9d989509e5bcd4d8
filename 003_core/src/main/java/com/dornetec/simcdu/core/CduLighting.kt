/*
 * Turns a lighting mode, and for PSX_SYNC the cockpit light inputs, into an ambient and backlight
 * pair. Legend colour and shadow strength are then derived from that pair on every read.
 */
package com.dornetec.simcdu.core

/**
 * CDU lighting model: ambient light level, backlight level and the resulting
 * legend colour and panel shadow.
 */
data class CduLighting(
    /** 0 = pitch black, 1 = full daylight. */
    val ambient: Double = 1.0,
    /** 0 = backlight off, 1 = backlight saturated. */
    val backlight: Double = 0.0,
    /** Forces pure white legends. */
    val whiteLegends: Boolean = false
) {
    /** Panel-edge drop shadow: grows only as ambient drops. */
    val shadowAlpha: Double get() = 0.78 * (1.0 - ambient.coerceIn(0.0, 1.0))

    /**
     * Legend colour: white when [whiteLegends], otherwise a warm tint per
     * channel that lifts with ambient and backlight, capped at full intensity.
     */
    val legend: Int
        get() {
            // The white-legend flag overrides both levels.
            if (whiteLegends) return argb(255, 255, 255)
            val a = ambient.coerceIn(0.0, 1.0)
            // Scaled to 0..1000 so each channel weight gives its backlight lift directly.
            val v = backlight.coerceIn(0.0, 1.0) * 1000.0
            // Example for DARK (a = 0, v = 800): red 65 + 184 = 249 and blue 50 + 80 = 130, each
            // passed on as a fraction of 255; in BRIGHT, red and green reach the 255 cap.
            fun ch(base: Double, vk: Double) = minOf(255.0, base + 200 * a + vk * v) / 255
            return argbOf(ch(65.0, .23), ch(60.0, .15), ch(50.0, .10))
        }

    companion object {
        val BRIGHT = CduLighting(ambient = 1.0, backlight = 0.0)
        val MEDIUM = CduLighting(ambient = 0.35, backlight = 0.50)
        val DARK = CduLighting(ambient = 0.0, backlight = 0.80)

        fun resolve(mode: LightingMode, inputs: LightInputs): CduLighting = when (mode) {
            LightingMode.BRIGHT -> BRIGHT
            LightingMode.MEDIUM -> MEDIUM
            LightingMode.DARK -> DARK
            // Example: no window reading and all lights at or below 30 gives a proxy of 1000, so
            // ambient is 1.1 capped to 1.0.
            LightingMode.PSX_SYNC -> {
                // Without a window reading, assume daylight unless any
                // cockpit light is above 30. Ambient is a weighted sum
                // saturating at 1.
                val windowProxy = inputs.window
                    ?: if (inputs.dome > 30 || inputs.panel > 30 || inputs.flood > 30) 0.0 else 1000.0
                // Only the upper bound is clamped here; shadowAlpha and legend clamp ambient again
                // when they read it.
                val ambient = (inputs.dome * 0.00035 + windowProxy * 0.0011 +
                    inputs.flood * 0.00025).coerceAtMost(1.0)
                CduLighting(
                    ambient = ambient,
                    // Panel intensity (0..1000) drives the backlight.
                    backlight = (inputs.panel / 1000.0).coerceAtMost(1.0)
                )
            }
        }
    }
}
