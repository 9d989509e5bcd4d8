/*
 * Holds one immutable snapshot of sim output and turns it into the ordered map of protocol lines
 * that the display consumes, one entry per group and side.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.NavState
import com.dornetec.simcdu.core.RcpSide
import com.dornetec.simcdu.core.SimCdu

/**
 * One snapshot of everything the sim side delivers: aircraft title, the
 * per-CDU display state, the radio and NAV panels.
 */
data class AircraftState(
    val title: String = "",
    /** per-CDU state, keyed by side */
    val units: Map<CduSide, UnitState> = emptyMap(),
    /** per-RCP radio state, keyed by side */
    val radios: Map<RcpSide, RadioState> = emptyMap(),
    /** per-RCP NAV state, keyed by side */
    val navs: Map<RcpSide, NavState> = emptyMap(),
    /** True when this snapshot is a start page rather than live sim data. */
    val startPage: Boolean = false,
    /** sim line for the start page */
    val simulator: String? = null,
) {
    /**
     * The line map handed to the display: one entry per protocol line,
     * keyed by group and side, in side order.
     */
    fun lines(): LinkedHashMap<String, String> {
        // LinkedHashMap keeps insertion order, so the lines come out as aircraft, units, each
        // CDU's lines, radios, then navs. The order of the puts below is the output order.
        val m = LinkedHashMap<String, String>()
        m["aircraft"] = SimCdu.aircraftLine(title)
        // Sorting by ordinal makes the output independent of how the incoming maps happen to
        // iterate.
        m["units"] = SimCdu.unitsLine(units.keys.sortedBy { it.ordinal })
        for ((side, u) in units.entries.sortedBy { it.key.ordinal }) {
            val s = side.code
            m["style $s"] = SimCdu.styleLine(side, u.lcd)
            // The keyboard entry is only put when the unit has a keyboard, so that key is absent
            // otherwise.
            u.keyboard?.let { m["keyboard $s"] = SimCdu.keyboardLine(side, it) }
            m["blank $s"] = SimCdu.blankLine(side, u.blank)
            m["lights $s"] = SimCdu.lightsLine(side, u.lights)
            // colour is read with the same row index as text, so it needs an entry for every text
            // row.
            for (row in u.text.indices) {
                // Keys combine group, side code and row, so each row of each side gets its own
                // distinct entry.
                m["text $s $row"] = SimCdu.textLine(side, row, u.text[row])
                m["colour $s $row"] = SimCdu.colourLine(side, row, u.colour[row])
            }
        }
        // The radios and navs header lines are always put, even when there is no radio or NAV, and
        // then carry an empty side list.
        m["radios"] = SimCdu.radiosLine(radios.keys.sortedBy { it.ordinal })
        for ((side, r) in radios.entries.sortedBy { it.key.ordinal }) {
            m["radio ${side.code}"] = SimCdu.radioLine(side, r.active, r.standby, r.lights)
        }
        m["navs"] = SimCdu.navsLine(navs.keys.sortedBy { it.ordinal })
        for ((side, n) in navs.entries.sortedBy { it.key.ordinal }) {
            m["nav ${side.code}"] = SimCdu.navLine(side, n)
        }
        return m
    }
}
