/*
 * Holds one snapshot of the CDU units, radio panels and nav settings, and turns it into named
 * protocol lines built by the SimCdu formatters. lines() emits the aircraft title first, then each
 * unit in ascending side code, then the radios, then the navs. Each group begins with a list of
 * its sides. Sorting by code makes the output order the same whatever order the maps were built
 * in.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.NavState
import com.dornetec.simcdu.core.RcpSide
import com.dornetec.simcdu.core.SimCdu

data class AircraftState(
    val title: String = "",
    val units: Map<CduSide, UnitState> = emptyMap(),
    val radios: Map<RcpSide, RadioState> = emptyMap(),
    val navs: Map<RcpSide, NavState> = emptyMap(),
    val startPage: Boolean = false,
    val simulator: String? = null,
    val addon: String? = null,
    val aircraft: String? = null
) {
    /**
     * Each key joins a line kind with the side code and, for text and colour, the row, so every
     * line has its own entry.
     */
    fun lines(): LinkedHashMap<String, String> {
        val result = LinkedHashMap<String, String>()
        result["aircraft"] = SimCdu.aircraftLine(title)
        result["units"] = SimCdu.unitsLine(units.keys.sortedBy { it.code })
        for ((side, unit) in units.entries.sortedBy { it.key.code }) {
            result["style ${side.code}"] = SimCdu.styleLine(side, unit.lcd)
            // The keyboard line is written only when the unit has a keyboard, so that key is
            // otherwise absent.
            unit.keyboard?.let { result["keyboard ${side.code}"] = SimCdu.keyboardLine(side, it) }
            result["blank ${side.code}"] = SimCdu.blankLine(side, unit.blank)
            result["lights ${side.code}"] = SimCdu.lightsLine(side, unit.lights)
            // Rows follow text.indices, so colour must have at least as many entries as text, or
            // the lookup throws.
            for (row in unit.text.indices) {
                result["text ${side.code} $row"] = SimCdu.textLine(side, row, unit.text[row])
                result["colour ${side.code} $row"] = SimCdu.colourLine(side, row, unit.colour[row])
            }
        }
        // The radios list line is written even when radios is empty.
        result["radios"] = SimCdu.radiosLine(radios.keys.sortedBy { it.code })
        for ((side, radio) in radios.entries.sortedBy { it.key.code }) {
            result["radio ${side.code}"] = SimCdu.radioLine(side, radio.active, radio.standby, radio.lights)
        }
        result["navs"] = SimCdu.navsLine(navs.keys.sortedBy { it.code })
        for ((side, nav) in navs.entries.sortedBy { it.key.code }) {
            result["nav ${side.code}"] = SimCdu.navLine(side, nav)
        }
        return result
    }
}
