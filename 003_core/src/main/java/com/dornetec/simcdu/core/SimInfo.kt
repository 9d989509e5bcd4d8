/*
 * Describes what one simulator source offers: its CDU sides, a keyboard layout per side and its
 * radio and nav panels. A null panel list means the source has no such panels, while PSX uses an
 * empty nav list.
 */
package com.dornetec.simcdu.core

/**
 * What a simulator source offers: its CDU units, their keyboard layouts and
 * its radio and nav panels.
 */
data class SimInfo(
    val helperVersion: String = "",
    val aircraft: String = "",
    /** The CDU side(s) this source can feed. */
    val units: List<CduSide> = CduSide.entries,
    /** Keyboard layout per unit. */
    val keyboards: Map<CduSide, CduKeyboard> = emptyMap(),
    /** Radio panels — null if none. */
    val radios: List<RcpSide>? = null,
    /** Nav panels — null if none. */
    val navs: List<RcpSide>? = null,
    val nav: Map<RcpSide, NavState> = emptyMap(),
) {
    /**
     * Uses the side's own layout, then any layout in the map, and B747 only when the map is empty.
     */
    fun keyboard(u: CduSide): CduKeyboard = keyboards[u] ?: keyboards.values.firstOrNull() ?: CduKeyboard.B747

    companion object {
        /**
         * Preset for PSX: every CDU side with a B747 keyboard and radio panels on every RCP side.
         */
        val PSX: SimInfo = SimInfo(
            helperVersion = "",
            aircraft = "",
            units = CduSide.entries,
            keyboards = CduSide.entries.associateWith { CduKeyboard.B747 },
            radios = RcpSide.entries,
            navs = emptyList(),
            nav = emptyMap(),
        )
    }
}
