/*
 * Brightness-knob behaviour choices, each carrying a stored key, a short label and a user-facing
 * explanation, and looked up by that stored key.
 */
package com.dornetec.simcdu.core

/**
 * How the knob-driven (BRT +/−) display brightness behaves: synced with SIM ([PSX_SYNC]),
 * dimming this display only ([STANDALONE]), or always at full brightness ([OFF]).
 */
enum class BrightnessMode(val key: String, val label: String, val explanation: String) {
    PSX_SYNC(
        "psxSync", "SIM Sync",
        "The knob / BRT key sets SIM's brightness, and the display follows SIM."
    ),
    STANDALONE(
        "standalone", "Adjustable (standalone)",
        "The knob / BRT key dims this display only. Nothing is sent to SIM."
    ),
    OFF(
        "off", "Always full",
        "The display is always at full brightness; the knob / BRT key does nothing."
    );

    companion object {
        /**
         * Returns null for a null or unknown key rather than falling back to a mode.
         */
        fun fromKey(k: String?) = entries.firstOrNull { it.key == k }
    }
}
