package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduLights

/** One CDU: display (14 lines of "text"/"colour" strings) and status lights. */
data class UnitState(
    val text: List<String> = List(14) { "" },
    val colour: List<String> = List(14) { "" },
    val lights: CduLights = CduLights(0),
    /** Unpowered display. */
    val blank: Boolean = false,
    /** Display type: true = large LCD, false = small green CRT. */
    val lcd: Boolean = true,
    /** Physical key layout; null = not reported. */
    val keyboard: CduKeyboard? = CduKeyboard.B747,
)
