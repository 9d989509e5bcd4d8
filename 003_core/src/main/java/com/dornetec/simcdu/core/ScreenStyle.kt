/*
 * Lists the screen styles and decides whether to draw the colour LCD look.
 */
package com.dornetec.simcdu.core

/** Screen rendering style: legacy green CRT, colour LCD (NG), or following the sim. */
enum class ScreenStyle(val key: String, val label: String) {
    AUTO("auto", "Auto (follow SIM)"),
    LEGACY("legacy", "Legacy (green CRT)"),
    NG("ng", "NG (colour LCD)");

    /** Whether this style renders as the colour LCD given the PSX display mode. */
    fun isLcd(psxSaysLcd: Boolean): Boolean = when (this) {
        // AUTO alone depends on the sim's flag. The other two ignore it.
        AUTO -> psxSaysLcd
        LEGACY -> false
        NG -> true
    }

    companion object {
        /**
         * An unknown or null key gives null.
         */
        fun fromKey(k: String?): ScreenStyle? = entries.find { it.key == k }
    }
}
