/*
 * Builds a fixed 14-row start page as an AircraftState, with both CDU sides sharing one UnitState.
 * Each written row holds 24 display characters followed by 24 size markers, where '+' means large
 * and '-' means small. Its colour string holds one code per character.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduSide

const val CELLS = 24
const val ROWS = 14

fun startPage(
    version: String,
    simulator: String?,
    status: String,
    statusColour: Char,
    aircraft: String? = null
): AircraftState {
    val text = MutableList(14) { "" }
    val colour = MutableList(14) { "" }
    val title = "SIM CDU"
    val suffix = " $version"
    // With the 7-character title, offset is (24 - 7) / 2 = 8, so only columns 8 to 14 of the top
    // row are marked large.
    val offset = (24 - title.length) / 2
    val top = (" ".repeat(offset) + title + suffix).take(24).padEnd(24)
    text[0] = top + top.indices.joinToString("") { if (it < offset + title.length) "+" else "-" }
    colour[0] = "".padEnd(24, 'w')

    fun put(row: Int, value: String, large: Boolean, c: Char, right: Boolean = false) {
        // Values are cut to 24 characters, and right-aligned ones are padded at the start so they
        // end at column 24.
        val padded = if (right) value.take(24).padStart(24) else value.take(24).padEnd(24)
        text[row] = padded + (if (large) "+" else "-").repeat(24)
        colour[row] = "".padEnd(24, c)
    }

    put(1, " SIMULATOR", false, 'w')
    // A missing simulator shows NONE in colour 'a' instead of 'w'.
    put(2, simulator ?: "NONE", true, if (simulator == null) 'a' else 'w')
    put(3, " STATUS", false, 'w')
    put(4, status, true, statusColour)
    // Without an aircraft, rows 5 and 6 stay empty strings with no padding or size markers.
    aircraft?.let {
        put(5, " AIRCRAFT", false, 'w')
        put(6, it, true, 'w')
    }
    put(10, "DEMO MODE>", true, 'w', right = true)
    put(12, "HOLD INIT REF: SETTINGS", false, 'c')

    // Both sides get the same instance, so the left and right units show the same page.
    val unit = UnitState(text, colour)
    return AircraftState(
        title = "SIM CDU",
        units = mapOf(CduSide.LEFT to unit, CduSide.RIGHT to unit),
        startPage = true,
        simulator = simulator
    )
}
