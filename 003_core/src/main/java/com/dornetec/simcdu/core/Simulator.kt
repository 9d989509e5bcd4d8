/*
 * Lists the simulators with key, label and default port; fromKey returns null for null or
 * unmatched keys.
 */
package com.dornetec.simcdu.core

/** Supported simulators with their default ports. */
enum class Simulator(val key: String, val label: String, val defaultPort: Int) {
    PSX("psx", "Aerowinx PSX", 10747),
    HELPER("helper", "X-Plane / MSFS (SIM CDU Bridge)", 10847),
    ;

    companion object {
        fun fromKey(k: String?): Simulator? = entries.firstOrNull { it.key == k }
    }
}
