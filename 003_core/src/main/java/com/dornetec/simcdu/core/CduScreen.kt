/*
 * Builds an immutable 24-by-15 grid of display cells from per-row text and colour strings. build
 * pads missing rows and hands each one to parseLine, which maps characters through displayChar and
 * then applies font flags and colour codes. The with-methods copy the row list, replace only the
 * scratchpad row and return a new screen.
 */
package com.dornetec.simcdu.core

data class CduScreen(val cells: List<List<CduCell>>) {
    companion object {
        const val COLUMNS = 24
        const val ROWS = 14
        const val ALL_ROWS = 15
        const val SCRATCHPAD_ROW = 13

        val EMPTY = CduScreen(List(ALL_ROWS) { List(COLUMNS) { CduCell(' ') } })

        fun build(text: List<String>, colour: List<String>, lcd: Boolean): CduScreen {
            val rows = (0 until ALL_ROWS).map { row ->
                val t = text.getOrElse(row) { "" }
                val c = colour.getOrElse(row) { "" }
                parseLine(t, c, row, lcd)
            }
            return CduScreen(rows)
        }

        /** Display-string control characters → Unicode glyphs; unsupported characters become blanks. */
        fun displayChar(c: Char): Char = when (c) {
            'o' -> '°'
            'b' -> '□'
            'u' -> '↑'
            'd' -> '↓'
            'l' -> '←'
            'r' -> '→'
            't' -> '△'
            'v' -> '↔'
            else -> if (c in 'A'..'Z' || c in '0'..'9' ||
                c in "#%()*+,-./:<=>[]"
            ) c else ' '
        }

        fun parseLine(text: String, colour: String, row: Int, lcd: Boolean): List<CduCell> {
            val t = text
            // Rows 0, 13 and all even rows default to the big font.
            val defaultBig = row == 0 || row == SCRATCHPAD_ROW || row % 2 == 0
            // Only the first 24 characters are drawn; anything from index 24 on is read below as
            // font flags.
            val cells = MutableList(COLUMNS) { i -> CduCell(if (i < t.length) displayChar(t[i]) else ' ', defaultBig) }

            // Per-char font flags ("+" → big) appended after the display string.
            if (row != SCRATCHPAD_ROW && t.length > 24) {
                val flags = t.substring(24)
                val flag = flags.take(24)
                for (i in 0 until 24) {
                    // Flags shorter than 24 repeat their last character: 26 characters of text
                    // ending "+-" make cell 0 big and cells 1 to 23 small. The length test
                    // guarantees at least one flag exists.
                    val big = if (i < flag.length) flag[i] == '+' else flag.last() == '+'
                    cells[i] = cells[i].copy(big = big)
                }
            }

            // Colour and inverse state carry forward across cells, so cells past a short colour
            // string keep the last code's colour; without LCD every cell stays green.
            var cellColour = if (lcd) CduColour.WHITE else CduColour.GREEN
            var inverse = false
            for (i in 0 until 24) {
                var highlight = cells[i].highlight
                if (lcd && i < colour.length) {
                    val ch = colour[i]
                    val background = CduColour.inverseColour(ch)
                    if (background != null) {
                        // Inverse colour codes give the cell a background colour.
                        cellColour = background
                        highlight = ch == 'y'
                        inverse = true
                    } else {
                        cellColour = CduColour.fromCode(ch) ?: CduColour.WHITE
                        highlight = ch == 'y'
                        inverse = false
                    }
                } else if (lcd && colour.isNotEmpty() && colour.last() == 'y') {
                    highlight = true
                }
                // An inverse flag already on the cell is never cleared by this pass.
                cells[i] = cells[i].copy(colour = cellColour, highlight = highlight, inverse = inverse || cells[i].inverse)
            }
            return cells
        }
    }

    /** Overlay the demo tag on the scratchpad row (green, inverse). */
    fun withDemoTag(): CduScreen {
        val rows = cells.toMutableList()
        val row = rows[SCRATCHPAD_ROW].toMutableList()
        "DEMO".forEachIndexed { i, ch -> row[20 + i] = CduCell(ch, true, CduColour.GREEN, inverse = true) }
        rows[SCRATCHPAD_ROW] = row
        return copy(cells = rows)
    }

    /** Replace the scratchpad row with a message. */
    fun withScratchpadMessage(text: String, lcd: Boolean): CduScreen {
        val rows = cells.toMutableList()
        // The one-code colour string sets the first cell, and in LCD mode that colour carries
        // across the whole row.
        rows[SCRATCHPAD_ROW] = parseLine(text, "a", SCRATCHPAD_ROW, lcd)
        return copy(cells = rows)
    }
}
