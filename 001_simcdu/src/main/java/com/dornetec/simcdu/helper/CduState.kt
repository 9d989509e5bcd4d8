/*
 * Builds a fixed start page as an AircraftState. Each of the 14 rows is 24 text cells followed by
 * 24 per-cell '+'/'-' flags, with a matching 24-character colour string. The left and right units
 * share one UnitState instance.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduSide

const val CELLS = 24
const val ROWS = 14

// builds the SIM CDU start page; both units show the same content
fun startPage(version: String, simulator: String?, status: String, statusColour: Char,
              aircraft: String? = null): AircraftState {
  val text = MutableList(ROWS) { "" }
  val colour = MutableList(ROWS) { "" }

  fun put(row: Int, s: String, big: Boolean, c: Char, right: Boolean = false) {
    // Text longer than 24 cells is cut off, and right-aligned rows are padded on the left.
    val t = s.take(CELLS)
    text[row] = (if (right) t.padStart(CELLS) else t.padEnd(CELLS)) +
        (if (big) "+" else "-").repeat(CELLS)
    colour[row] = c.toString().repeat(CELLS)
  }

  val title = "SIM CDU"
  val note = " $version"
  val pad = (CELLS - title.length) / 2
  val head = (" ".repeat(pad) + title + note).take(CELLS).padEnd(CELLS)
  // With pad = (24 - 7) / 2 = 8, cells 0..14 (the padding and the title) are flagged '+', and the
  // version note is flagged '-'.
  text[0] = head + List(CELLS) { i -> if (i < pad + title.length) "+" else "-" }.joinToString("")
  colour[0] = "w".repeat(CELLS)

  put(1, " SIMULATOR", false, 'w')
  put(2, simulator ?: "NONE", true, if (simulator == null) 'a' else 'w')
  put(3, " STATUS", false, 'w')
  put(4, status, true, statusColour)
  if (aircraft != null) {
    put(5, " AIRCRAFT", false, 'w')
    put(6, aircraft, true, 'w')
  }
  put(10, "DEMO MODE>", true, 'w', right = true)
  put(12, "HOLD INIT REF: SETTINGS", false, 'c')

  val unit = UnitState(text, colour, lines = null)
  return AircraftState(
    title = "SIM CDU",
    units = mapOf(CduSide.LEFT to unit, CduSide.RIGHT to unit),
    connected = true,
    simulator = simulator,
  )
}
