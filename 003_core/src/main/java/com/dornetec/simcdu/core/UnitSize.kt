/*
 * Stored size choice for the rendered unit, decoded from its key.
 */
package com.dornetec.simcdu.core

/**
 * How big the rendered CDU unit is on this device: MAXIMUM as large as possible, REAL at its
 * real size.
 */
enum class UnitSize(val key: String, val label: String) {
    MAXIMUM("maximum", "Maximum"),
    REAL("real", "Real size");

    companion object {
        /**
         * Returns null for null or unrecognised keys rather than a default.
         */
        fun fromKey(k: String?): UnitSize? = entries.firstOrNull { it.key == k }
    }
}
