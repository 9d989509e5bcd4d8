/*
 * Converts a raw brightness value into a dim factor, with separate floors for LCD and non-LCD
 * displays.
 */
package com.dornetec.simcdu.core

import kotlin.ranges.coerceIn

/**
 * Display dimming model for a brightness value in the 0..4713 range. Full value = full brightness.
 */
object CduBrightness {
    const val MAX = 4713

    const val LCD_MIN = 850

    /**
     * Dim factor for a raw brightness [value] (0..[MAX]). LCD: the range is compressed so raw
     * [LCD_MIN] maps to 0.22 and raw [MAX] to 1.0. Non-LCD: the plain 0.12 → 1.0 ramp.
     */
    fun dimFactor(value: Int, lcd: Boolean): Double {
        if (lcd) {
            // LCD: compressed min at LCD_MIN, full at MAX.
            val v = value.coerceIn(LCD_MIN, MAX).toDouble()
            // Raw 0 clamps up to 850 and yields 0.22; raw MAX yields 1.0.
            return 0.22 + 0.78 * (v - LCD_MIN) / (MAX - LCD_MIN)
        }
        // Non-LCD: plain min→max ramp.
        val v = value.coerceIn(0, MAX).toDouble()
        // Example: raw 2356 gives 0.12 + 0.88 × (2356 / 4713) ≈ 0.56.
        return 0.12 + 0.88 * v / MAX
    }

}
