/*
 * Identifies a display slot, either a CDU side or the single COM slot.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduSide

sealed interface Slot {
    /**
     * Cdu slots use their side's code, while Com is always labeled COM.
     */
    val label: String
        get() = if (this is Cdu) side.code else "COM"

    data class Cdu(val side: CduSide) : Slot
    data object Com : Slot
}
