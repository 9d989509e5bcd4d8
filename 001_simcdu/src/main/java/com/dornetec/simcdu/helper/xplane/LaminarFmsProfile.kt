/*
 * Adapts X-Plane's stock 737-800 CDUs to the app: it names the datarefs to read, decodes them into
 * per-side screen state, and turns key presses into command paths. The dataref list and state()
 * build names through the same textLine, styleLine and execLight helpers, so what is read and what
 * is decoded always match. Each of the 14 rows is re-decoded as UTF-8, then row() pairs it with
 * its style bytes to get glyphs, size flags and colour letters. command() chooses the sim/FMS/ or
 * sim/FMS2/ prefix by side.
 */
package com.dornetec.simcdu.helper.xplane

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.helper.UnitState

/**
 * The B738 profile for X-Plane's stock Laminar 737-800.
 *
 * Both CDUs are read from the `fms_cdu1`/`fms_cdu2` text and style rows plus the exec lights, and
 * keys are pressed through the `sim/FMS/` and `sim/FMS2/` commands.
 */
object LaminarFmsProfile : B738RadioProfile() {
    override val name = "Laminar 737"
    override val units = listOf(CduSide.LEFT, CduSide.RIGHT)

    // Active only when the pilot-side CDU resolves.
    override val probe = "sim/cockpit2/radios/indicators/fms_cdu1_text_line0"

    /**
     * Backslashes become forward slashes before the case-insensitive search, so Windows-style
     * aircraft paths match too, and the probe must also be among the known datarefs.
     */
    override fun matches(acfPath: String, known: Set<String>): Boolean =
        probe in known && acfPath.replace('\\', '/').contains("Laminar Research/Boeing 737-800/", ignoreCase = true)

    /**
     * Each side adds 14 text and style row pairs plus one exec light, which gives 29 names per
     * side and 58 in all, and state() reads exactly these names.
     */
    override val datarefs: List<String> = buildList {
        for (u in units) {
            for (r in 0 until 14) {
                add(textLine(u, r)); add(styleLine(u, r))
            }
            add(execLight(u))
        }
    }

    private fun cdu(u: CduSide) = if (u == CduSide.LEFT) "fms_cdu1" else "fms_cdu2"
    private fun textLine(u: CduSide, r: Int) = "sim/cockpit2/radios/indicators/${cdu(u)}_text_line$r"
    private fun styleLine(u: CduSide, r: Int) = "sim/cockpit2/radios/indicators/${cdu(u)}_style_line$r"
    private fun execLight(u: CduSide) =
        "sim/cockpit2/radios/indicators/fms_exec_light_" +
            if (u == CduSide.LEFT) "pilot" else "copilot"

    override fun state(
        text: (String) -> String,
        number: (String) -> Double,
        bytes: (String) -> ByteArray,
    ): Map<CduSide, UnitState> = units.associateWith { u ->
        val rows = List(14) { r -> row(utf8(text(textLine(u, r))), bytes(styleLine(u, r))) }
        // The exec light is read as a number and counts as lit only above 0.5, which sets the EXEC
        // bit; otherwise no light bits are set.
        UnitState(
            text = rows.map { it.first },
            colour = rows.map { it.second },
            lights = CduLights(if (number(execLight(u)) > 0.5) CduLights.EXEC.bits else 0),
            blank = false,
            lcd = true,
            keyboard = CduKeyboard.B737,
        )
    }

    /** Colour letters, indexed by the low three bits of a style byte. */
    private const val COLOURS = "wcragmaw"
    /**
     * Bit 7 of a style byte marks a large-font cell and bit 6 a reverse-video cell, while the low
     * three bits index COLOURS.
     */
    private const val LARGE = 128
    private const val REVERSE = 64

    // The text rows arrive as Latin-1 characters carrying UTF-8 bytes.
    private fun utf8(latin1: String): String =
        String(latin1.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)

    // Maps Laminar's non-ASCII symbols to the app's glyph letters; other printable ASCII is
    // upper-cased and anything else becomes a blank.
    fun mapChar(c: Char): Char = when (c) {
        '°' -> 'o'
        '☐' -> 'b'   // U+2610 BALLOT BOX
        '↑' -> 'u'   // up arrow    (U+2191)
        '↓' -> 'd'   // down arrow  (U+2193)
        '←' -> 'l'   // left arrow  (U+2190)
        '→' -> 'r'   // right arrow (U+2192)
        '\u0394' -> 't'   // Greek DELTA
        else -> if (c.code in 0x20..0x7e) c.uppercaseChar() else ' '
    }

    /**
     * Builds exactly 24 cells, padding short text with blanks and short style arrays with style 0.
     * The first result is 24 glyphs followed by 24 size flags, and the second is 24 colour
     * letters. For example, style 0xC3 gives '+' and 'y', while 0x03 gives '-' and COLOURS[3],
     * which is 'g'.
     */
    fun row(text: String, style: ByteArray): Pair<String, String> {
        val ch = StringBuilder(); val fl = StringBuilder(); val col = StringBuilder()
        // Walk code points, not chars, so each style byte stays aligned with its glyph.
        val cps = text.codePoints().toArray()
        for (i in 0 until 24) {
            // Code points outside the Basic Multilingual Plane don't fit in one Char, so they
            // become blanks instead of going to mapChar.
            val c = if (i < cps.size && Character.isBmpCodePoint(cps[i])) mapChar(cps[i].toChar()) else ' '
            // Masking with 0xFF turns the signed byte into 0..255, so the LARGE bit test works.
            val s = if (i < style.size) style[i].toInt() and 0xFF else 0
            ch.append(c)
            fl.append(if (s and LARGE != 0) '+' else '-')
            // Reverse-video cells are shown in yellow; otherwise the low three bits pick the colour.
            col.append(if (s and REVERSE != 0) 'y' else COLOURS[s and 7])
        }
        return (ch.toString() + fl) to col.toString()
    }

    /**
     * Returns null for a side not in units or a key this CDU lacks. Keys with a parameter build
     * the suffix from it, so Rsk 3 on the right side becomes sim/FMS2/ls_3r.
     */
    override fun command(unit: CduSide, key: CduKey): String? {
        if (unit !in units) return null
        val d = when (key) {
            is CduKey.Digit -> "key_${key.d}"
            is CduKey.Letter -> "key_${key.c}"
            is CduKey.Lsk -> "ls_${key.n}l"
            is CduKey.Rsk -> "ls_${key.n}r"
            CduKey.Space -> "key_space"; CduKey.Del -> "key_delete"
            CduKey.Slash -> "key_slash"; CduKey.Clr -> "key_clear"
            CduKey.Dot -> "key_period"; CduKey.PlusMinus -> "key_minus"
            CduKey.Exec -> "exec"; CduKey.PrevPage -> "prev"; CduKey.NextPage -> "next"
            CduKey.InitRef -> "index"; CduKey.Rte -> "fpln"; CduKey.DepArr -> "dep_arr"
            CduKey.Fix -> "fix"; CduKey.Legs -> "legs"; CduKey.Hold -> "hold"
            CduKey.Prog -> "prog"; CduKey.Clb -> "clb"; CduKey.Crz -> "crz"; CduKey.Des -> "des"
            CduKey.NavRad -> "navrad"
            // No such key on this CDU.
            CduKey.Menu, CduKey.N1Limit, CduKey.Atc, CduKey.Vnav, CduKey.FmcComm, CduKey.Altn -> return null
            CduKey.Idx, CduKey.Fpln, CduKey.Perf, CduKey.DsplMenu, CduKey.MfdAdv,
            CduKey.MfdData, CduKey.Dir, CduKey.Msg, CduKey.Tun -> return null
        }
        return (if (unit == CduSide.LEFT) "sim/FMS/" else "sim/FMS2/") + d
    }
}
