/*
 * Converts a level to gain so that the default level of 50 yields exactly GAIN.
 */
package com.dornetec.simcdu.core

/**
 * Maps a keyboard volume level to a click gain on a quadratic curve; level 0 is silent.
 */
object ClickVolume {
    /** Gain at [DEFAULT_LEVEL]. */
    const val GAIN = 0.063f

    /** [level] is clamped to [0, 100]; the gain grows with the square of level / 50. */
    fun gain(level: Int): Float {
        val x = level.coerceIn(0, 100) / DEFAULT_LEVEL.toFloat()
        // Level 100 gives x = 2, which is four times GAIN ≈ 0.252.
        return GAIN * x * x
    }

    const val DEFAULT_LEVEL = 50
}
