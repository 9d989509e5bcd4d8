/*
 * Describes one aircraft entirely as dataref names and command strings. matches() picks the
 * profile, and the caller reads the listed datarefs and passes state() reader functions that look
 * values up by name. command() maps each key press to a command string or to null. Radio and NAV
 * panels follow the same pattern of reading, decoding and commanding, and they default to empty,
 * so a profile without them needs no overrides.
 */
package com.dornetec.simcdu.helper.xplane

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.NavState
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.RcpSide
import com.dornetec.simcdu.helper.RadioState
import com.dornetec.simcdu.helper.UnitState

/**
 * Everything simcdu needs to know about one aircraft, expressed in datarefs and command names.
 */
interface XPlaneProfile {
    val name: String
    /** The CDUs this profile serves. */
    val units: List<CduSide>
    /** Dataref that must exist for this aircraft — the candidate-selection probe. */
    val probe: String
    /** Whether this profile fits the loaded aircraft; by default, whenever [probe] is known. */
    fun matches(acfPath: String, known: Set<String>): Boolean = probe in known

    /** The datarefs this profile reads. */
    val datarefs: List<String>

    /** Decode one tuple of state from the given dataref readers. */
    fun state(
        text: (String) -> String,
        number: (String) -> Double,
        bytes: (String) -> ByteArray = { ByteArray(0) },
    ): Map<CduSide, UnitState>

    /** The command that presses [key] on [unit]'s CDU, or null if this aircraft has no such key. */
    fun command(unit: CduSide, key: CduKey): String?

    // ------------------------------------------------------------------
    // Radio panels. Empty for a profile that offers none.
    // ------------------------------------------------------------------

    val radioPanels: List<RcpSide> get() = emptyList()
    val radioDatarefs: List<String> get() = emptyList()

    /** Decode the radio panels. */
    fun radios(number: (String) -> Double): Map<RcpSide, RadioState> = emptyMap()

    /**
     * Null by default, meaning the button sends no command on this aircraft.
     */
    fun radioCommand(panel: RcpSide, button: RcpButton): String? = null
    /**
     * The up flag gives the turn direction; by default every knob returns null.
     */
    fun knobCommand(panel: RcpSide, knob: RcpKnob, up: Boolean): String? = null

    // NAV receivers. Empty for a profile that offers none.

    val navPanels: List<RcpSide> get() = emptyList()
    val navDatarefs: List<String> get() = emptyList()

    /** Decode the NAV receivers. */
    fun navs(number: (String) -> Double): Map<RcpSide, NavState> = emptyMap()

    fun navCommand(panel: RcpSide, button: RcpButton): String? = null
    fun navKnobCommand(panel: RcpSide, knob: RcpKnob, up: Boolean): String? = null
}
