/*
 * Groups the dome, flood, panel and window light levels, defaulting to zero.
 */
package com.dornetec.simcdu.core

data class LightInputs(
    val dome: Double = 0.0,
    val flood: Double = 0.0,
    val panel: Double = 0.0,
    /** Null when no window value is available. */
    val window: Double? = null,
)
