/*
 * Lists the simulators with key, label and default port; fromKey returns null for null or
 * unmatched keys.
 */
package com.dornetec.simcdu.core

/** Supported simulators with their default ports. */
enum class Simulator(val key: String, val label: String, val defaultPort: Int) {
    PSX("psx", "Aerowinx PSX", Psx.DEFAULT_PORT),
    HELPER("helper", "X-Plane / MSFS (SIM CDU Bridge)", SimCdu.DEFAULT_PORT),
    ;

    companion object {
        fun fromKey(k: String?): Simulator? = entries.firstOrNull { it.key == k }
    }
}
