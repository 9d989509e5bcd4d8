/*
 * Turns the Zibo 737 FMC datarefs for the left and right CDU into screen rows, colours,
 * annunciator lights and key commands. rowLayers is the single place that decides which text
 * datarefs make up each of the 14 screen rows. The datarefs list and state both go through that
 * function, so the names read always match the names listed. state fills each layer template with
 * the read text and merges the layers with compose, while command maps a key to a button dataref
 * path for one unit.
 */
package com.dornetec.simcdu.helper.xplane

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.helper.UnitState

/**
 * Profil pro Zibo 737 pres datarefy `laminar/B738/fmc1|fmc2/...`.
 *
 * Kazdy ze 14 radku se sklada z nekolika textovych vrstev `LineNN_*` (a `Line_entry*`),
 * ktere se slozi do pevne sirky 24. Klavesy jdou primo na `laminar/B738/button/fmcN_<key>`.
 */
object ZiboProfile : B738RadioProfile() {

    override val name = "Zibo 737"
    override val units = listOf(CduSide.LEFT, CduSide.RIGHT)
    override val probe = "laminar/B738/fmc1/Line_entry"

    /**
     * LEFT uses fmc1 and every other side uses fmc2, and all dataref paths below follow this
     * choice.
     */
    private fun fmc(u: CduSide) = if (u == CduSide.LEFT) "fmc1" else "fmc2"

    // ---- jmena datarefu -----------------------------------------------------------------
    private fun line(u: CduSide, r: Int, s: String) =
        "laminar/B738/${fmc(u)}/Line%02d_%s".format(r, s)
    private fun entry(u: CduSide, s: String = "") = "laminar/B738/${fmc(u)}/Line_entry$s"
    private fun execLight(u: CduSide) =
        if (u == CduSide.LEFT) "laminar/B738/indicators/fmc_exec_lights"
        else "laminar/B738/indicators/fmc_exec_lights_fo"
    private fun msgLight(u: CduSide) =
        if (u == CduSide.LEFT) "laminar/B738/fmc/fmc_message"
        else "laminar/B738/fmc/fmc_message2"

    /** Vrstvy jednoho radku: (dataref, layer s barvou). */
    private fun rowLayers(u: CduSide, row: Int): List<Pair<String, Layer>> {
        // Each layer starts with empty text, and state later fills it through copy while keeping
        // its size and colour.
        fun l(name: String, big: Boolean, c: Char) = name to Layer("", big, c)
        return when {
            row == 0 -> listOf(
                l(line(u, 0, "I"), true, 'y'),
                l(line(u, 0, "M"), true, 'm'),
                l(line(u, 0, "G"), true, 'g'),
                l(line(u, 0, "C"), true, 'c'),
                l(line(u, 0, "L"), true, 'w'),
                l(line(u, 0, "S"), false, 'w'),
            )
            row == 13 -> listOf(
                l(entry(u, "_I"), true, 'y'),
                l(entry(u), true, 'w'),
            )
            // Odd rows 1 to 11 hold the small label lines, because n = (row + 1) / 2. Row 1 reads
            // Line01 and row 11 reads Line06.
            row % 2 == 1 -> {
                val n = (row + 1) / 2
                listOf(
                    l(line(u, n, "GX"), true, 'g'),
                    l(line(u, n, "LX"), true, 'w'),
                    l(line(u, n, "X"), false, 'w'),
                )
            }
            else -> {
                // Even rows 2 to 12 hold the large data lines, with row 2 reading Line01 and row
                // 12 reading Line06. The order of the list decides which layer wins in compose.
                val n = row / 2
                buildList {
                    add(l(line(u, n, "I"), true, 'y'))
                    if (n == 4) add(l(line(u, n, "SI"), false, 'y'))
                    add(l(line(u, n, "M"), true, 'm'))
                    add(l(line(u, n, "G"), true, 'g'))
                    add(l(line(u, n, "L"), true, 'w'))
                    add(l(line(u, n, "S"), false, 'w'))
                }
            }
        }
    }

    /**
     * For each unit, this lists every row layer name in row order, followed by the exec and
     * message light refs.
     */
    override val datarefs: List<String> = buildList {
        for (u in units) {
            for (r in 0..13) for ((name, _) in rowLayers(u, r)) add(name)
            add(execLight(u)); add(msgLight(u))
        }
    }

    override fun state(
        text: (String) -> String,
        number: (String) -> Double,
        bytes: (String) -> ByteArray,
    ): Map<CduSide, UnitState> = units.associateWith { u ->
        val rows = (0..13).map { r ->
            compose(rowLayers(u, r).map { (name, layer) -> layer.copy(text = text(name)) })
        }
        var lights = 0
        // A light counts as on only above 0.5, so both 0.0 and 0.5 leave it off.
        if (number(execLight(u)) > 0.5) lights = lights or CduLights.EXEC.bits
        if (number(msgLight(u)) > 0.5) lights = lights or CduLights.MSG.bits
        UnitState(
            text = rows.map { it.first },
            colour = rows.map { it.second },
            lights = CduLights(lights),
            blank = false,
            lcd = true,
            keyboard = CduKeyboard.B737,
        )
    }

    /** Prevod znaku Zibo: `*` -> 'b', `` ` `` -> 'o', ostatni na velka pismena. */
    fun mapChar(c: Char): Char = when (c) {
        '*' -> 'b'
        '`' -> 'o'
        else -> c.uppercaseChar()
    }

    /**
     * Slozi vrstvy do pevne sirky 24: text + priznaky velikosti (+/-) a barvy.
     * Na kazde pozici vyhrava prvni vrstva, ktera tam nema mezeru.
     */
    fun compose(layers: List<Layer>): Pair<String, String> {
        val text = StringBuilder()
        val flags = StringBuilder()
        val colors = StringBuilder()
        for (i in 0 until 24) {
            // Layers are checked in list order, and a layer that is too short for i or has a space
            // there is skipped. For "AB " followed by " CD", position 2 takes 'D' from the second
            // layer.
            val c = layers.firstOrNull { i < it.text.length && it.text[i] != ' ' }
            if (c == null) {
                // When no layer covers the position, it gets a blank, a small flag and white
                // colour.
                text.append(' '); flags.append('-'); colors.append('w')
            } else {
                text.append(mapChar(c.text[i])); flags.append(if (c.big) '+' else '-')
                colors.append(c.colour)
            }
        }
        // The first value is 48 characters long, 24 of text followed by 24 size flags, and the
        // second value is 24 colour codes.
        return text.toString() + flags to colors.toString()
    }

    override fun command(unit: CduSide, key: CduKey): String? {
        val k = when (key) {
            is CduKey.Digit -> key.d.toString()
            is CduKey.Letter -> key.c.toString()
            is CduKey.Lsk -> "${key.n}L"
            is CduKey.Rsk -> "${key.n}R"
            CduKey.Space -> "SP"
            CduKey.Del -> "del"
            CduKey.Slash -> "slash"
            CduKey.Clr -> "clr"
            CduKey.Exec -> "exec"
            CduKey.Menu -> "menu"
            CduKey.PrevPage -> "prev_page"
            CduKey.NextPage -> "next_page"
            CduKey.InitRef -> "init_ref"
            CduKey.Rte -> "rte"
            CduKey.DepArr -> "dep_app"
            CduKey.Fix -> "fix"
            CduKey.Legs -> "legs"
            CduKey.Hold -> "hold"
            CduKey.Prog -> "prog"
            CduKey.Dot -> "period"
            CduKey.PlusMinus -> "minus"
            CduKey.Clb -> "clb"
            CduKey.Crz -> "crz"
            CduKey.Des -> "des"
            CduKey.N1Limit -> "n1_lim"
            // These keys have no button here, so null is returned before the unit is even checked.
            CduKey.Atc, CduKey.Vnav, CduKey.FmcComm, CduKey.NavRad, CduKey.Altn -> return null
            CduKey.Idx, CduKey.Fpln, CduKey.Perf, CduKey.DsplMenu, CduKey.MfdAdv,
            CduKey.MfdData, CduKey.Dir, CduKey.Msg, CduKey.Tun -> return null
        }
        // A side outside units gets null. Otherwise, Lsk 1 on LEFT, for example, yields
        // laminar/B738/button/fmc1_1L.
        if (unit !in units) return null
        return "laminar/B738/button/${fmc(unit)}_$k"
    }
}
