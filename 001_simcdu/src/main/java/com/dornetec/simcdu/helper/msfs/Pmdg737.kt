/*
 * Adapts the PMDG 737 add-on to the CDU and radio panel model. It decodes raw CDU screen bytes
 * into text and colour rows plus annunciator lights. It turns COM and NAV simulator variables into
 * panel displays. It also maps keys, buttons and knobs to third-party event ids, all offset from
 * THIRD_PARTY_EVENT_ID_MIN. Each CDU side has its own area, area id and definition id, keyed by
 * CduSide. The radio and nav decoders depend on the order of radioVars and navVars matching the
 * values arrays they receive.
 */
package com.dornetec.simcdu.helper.msfs

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.NavState
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.RcpSide
import com.dornetec.simcdu.helper.RadioState
import com.dornetec.simcdu.helper.UnitState

/**
 * PMDG 737: CDU screens come from client data areas (PMDG_NG3_CDU_0/1),
 * keys and panel controls go back as third-party events.
 */
object Pmdg737 {
    const val NAME = "PMDG 737"

    /**
     * Both tests must pass: "PMDG" is matched in any case, and "737" must appear literally.
     */
    fun matches(title: String) = title.contains("PMDG", ignoreCase = true) && "737" in title

    const val COLUMNS = 24
    const val ROWS = 14
    /**
     * Each of the 24×14 cells takes three bytes, plus one trailing power byte, giving 1009 bytes.
     */
    const val SCREEN_SIZE = COLUMNS * ROWS * 3 + 1

    val CDU_AREA = mapOf(CduSide.LEFT to "PMDG_NG3_CDU_0", CduSide.RIGHT to "PMDG_NG3_CDU_1")
    val CDU_AREA_ID = mapOf(CduSide.LEFT to 1313289013, CduSide.RIGHT to 1313289014)
    val CDU_DEFINITION = mapOf(CduSide.LEFT to 1313289016, CduSide.RIGHT to 1313289017)

    const val DATA_AREA = "PMDG_NG3_Data"
    const val DATA_AREA_ID = 1313289009
    const val DATA_DEFINITION = 1313289010

    const val ANNUN_OFFSET = 543
    /**
     * Ten bytes are enough for lights(), which reads two bytes for each of its five annunciators.
     */
    const val ANNUN_SIZE = 10

    const val MOUSE_LEFT_SINGLE = 0x20000000
    const val MOUSE_LEFT_RELEASE = 0x20000
    const val MOUSE_WHEEL_UP = 0x4000
    const val MOUSE_WHEEL_DOWN = 0x2000

    private const val THIRD_PARTY_EVENT_ID_MIN = 0x00011000
    private const val RIGHT_CDU = 72            // offset of cdu1 bases behind cdu0

    /**
     * Returns null for keys absent on this CDU or for a side other than LEFT or RIGHT. For
     * example, the letter 'C' on the right CDU gives 573 + 2 = 575, plus 72, which is 0x11000 +
     * 647.
     */
    fun event(unit: CduSide, key: CduKey): Int? {
        val n = when (key) {
            is CduKey.Lsk -> 533 + key.n
            is CduKey.Rsk -> 539 + key.n
            CduKey.InitRef -> 546
            CduKey.Rte -> 547
            CduKey.Clb -> 548
            CduKey.Crz -> 549
            CduKey.Des -> 550
            CduKey.Menu -> 551
            CduKey.Legs -> 552
            CduKey.DepArr -> 553
            CduKey.Hold -> 554
            CduKey.Prog -> 555
            CduKey.Exec -> 556
            CduKey.N1Limit -> 557
            CduKey.Fix -> 558
            CduKey.PrevPage -> 559
            CduKey.NextPage -> 560
            is CduKey.Digit -> if (key.d == 0) 571 else 560 + key.d
            CduKey.Dot -> 570
            CduKey.PlusMinus -> 572
            is CduKey.Letter -> 573 + (key.c - 'A')
            CduKey.Space -> 599
            CduKey.Del -> 600
            CduKey.Slash -> 601
            CduKey.Clr -> 602
            // keys this CDU doesn't have
            CduKey.Atc, CduKey.Vnav, CduKey.FmcComm, CduKey.NavRad,
            CduKey.Altn, CduKey.Idx, CduKey.Fpln, CduKey.Perf,
            CduKey.DsplMenu, CduKey.MfdAdv, CduKey.MfdData, CduKey.Dir,
            CduKey.Msg, CduKey.Tun -> return null
        }
        val side = when (unit) {
            CduSide.LEFT -> 0
            CduSide.RIGHT -> RIGHT_CDU
            else -> return null
        }
        // The right CDU shares the left's numbering and is shifted by a fixed 72.
        return THIRD_PARTY_EVENT_ID_MIN + n + side
    }

    // special symbols become placeholder letters, unprintable bytes blank
    fun mapChar(b: Int) = when (b) {
        0x23, 0xEA -> 'b'
        0xA1 -> 'l'
        0xA2 -> 'r'
        0xA3 -> 'u'
        0xA4 -> 'd'
        0xB0 -> 'o'
        else -> if (b in 0x20..0x7E) b.toChar().uppercaseChar() else ' '
    }

    private const val COLOURS = "wcgmar"

    /** cell flag bits */
    private const val FLAG_SMALL = 0x01
    private const val FLAG_REVERSE = 0x02

    /** 3 bytes per cell, column-major: symbol, colour, flags; the last byte is the power flag */
    fun unit(
        data: ByteArray,
        offset: Int = 0,
        lights: CduLights = CduLights(0),
    ) = run {
        val text = ArrayList<String>(ROWS)
        val colour = ArrayList<String>(ROWS)
        for (y in 0 until ROWS) {
            val t = StringBuilder()
            val f = StringBuilder()
            val c = StringBuilder()
            for (x in 0 until COLUMNS) {
                // Cells are stored column by column, so for example x = 1, y = 0 reads offset +
                // 42.
                val i = offset + (x * ROWS + y) * 3
                val b = data[i].toInt() and 0xFF
                val col = data[i + 1].toInt() and 0xFF
                val flags = data[i + 2].toInt() and 0xFF
                t.append(mapChar(b))
                // Each text row ends with 24 size markers after its 24 characters: '-' for a small
                // cell and '+' otherwise.
                f.append(if ((flags and FLAG_SMALL) != 0) '-' else '+')
                c.append(
                    when {
                        (flags and FLAG_REVERSE) != 0 -> 'y'
                        col in COLOURS.indices -> COLOURS[col]
                        else -> 'w'
                    },
                )
            }
            text.add(t.toString() + f)
            colour.add(c.toString())
        }
        // Reads the last of the SCREEN_SIZE bytes, offset + 1008, and passes its inverse to
        // UnitState.
        val powered = data[offset + SCREEN_SIZE - 1].toInt() != 0
        UnitState(
            text,
            colour,
            lights,
            !powered,
            true,
            CduKeyboard.B737,
        )
    }

    fun lights(annun: ByteArray, unit: CduSide): CduLights {
        // The annunciator bytes alternate between sides, so each light sits at index 2j + k. For
        // example, MSG on the right CDU reads annun[7].
        val k = if (unit == CduSide.LEFT) 0 else 1   // each annunciator: left CDU, then right CDU
        var bits = 0
        if (annun[0 + k].toInt() != 0) bits = bits or CduLights.EXEC.bits
        if (annun[2 + k].toInt() != 0) bits = bits or CduLights.DSPY.bits
        if (annun[4 + k].toInt() != 0) bits = bits or CduLights.FAIL.bits
        if (annun[6 + k].toInt() != 0) bits = bits or CduLights.MSG.bits
        if (annun[8 + k].toInt() != 0) bits = bits or CduLights.OFST.bits
        return CduLights(bits)
    }

    val RADIO_PANELS = listOf(RcpSide.LEFT, RcpSide.CENTER, RcpSide.RIGHT)

    // Radio panel: lamp bit for each of a panel's six L:switch_N_73X variables
    private val LAMP_BITS = listOf(1, 2, 4, 8, 0x100000, 32)
    private fun lampVars(p: RcpSide) = when (p) {
        RcpSide.LEFT -> (9041..9046).toList()
        RcpSide.RIGHT -> (926..936 step 2).toList()
        RcpSide.CENTER -> (955..965 step 2).toList()
    }.map { "L:switch_${it}_73X" }
    /**
     * The order fixes the values layout: 18 lamp variables come first, six per panel in LEFT,
     * CENTER, RIGHT order, followed by active and standby for COM 1 to 3 at indices 18 to 23.
     */
    val radioVars = RADIO_PANELS.flatMap { p -> lampVars(p).map { it to "number" } } +
        (1..3).flatMap { listOf("COM ACTIVE FREQUENCY:$it" to "kHz", "COM STANDBY FREQUENCY:$it" to "kHz") }
    /**
     * Rounds to whole kHz, so 118250.0 becomes "118.250". Zero or negative values give an empty
     * string.
     */
    fun khz(v: Double): String = Math.round(v).let {
        if (it <= 0) "" else "%d.%03d".format(it / 1000, it % 1000)
    }
    fun radios(values: DoubleArray): Map<RcpSide, RadioState> {
        // Each panel's lamp variables above 0.5 are summed into a bit mask, using the bits in
        // LAMP_BITS.
        val sel = RADIO_PANELS.associateWith { p ->
            val m = RADIO_PANELS.indexOf(p) * 6
            LAMP_BITS.indices.filter { values[m + it] > 0.5 }.sumOf { LAMP_BITS[it] }
        }
        // Each panel's own VHF bit is one of the first three lamp bits.
        val own = mapOf(RcpSide.LEFT to 0x01, RcpSide.RIGHT to 0x02, RcpSide.CENTER to 0x04)
        val vhf = 0x07
        val com1 = 18  // index of the first COM frequency in values
        return RADIO_PANELS.associateWith { p ->
            val s = sel.getValue(p)
            if (s == 0) RadioState() else run {
                // Cross-tuning is flagged when this panel selects another panel's VHF, or when
                // another panel selects this one's. For example, CENTER with s = 0x01 gets lights
                // 0x241 and shows COM1.
                val tunesOther = (s and vhf) != 0 && (s and own.getValue(p)) == 0
                val tunedByOther = RADIO_PANELS.any { it != p && (sel.getValue(it) and own.getValue(p)) != 0 }
                val lights = s or 0x200 or if (tunesOther || tunedByOther) 0x40 else 0
                // If several VHF lamps are lit, the lowest bit chooses which COM radio is
                // displayed.
                val n = when {
                    (s and 0x01) != 0 -> 0
                    (s and 0x02) != 0 -> 1
                    (s and 0x04) != 0 -> 2
                    else -> -1 // no VHF selected: blank display
                }
                if (n < 0) RadioState("", "", lights)
                else RadioState(khz(values[com1 + 2 * n]), khz(values[com1 + 2 * n + 1]), lights)
            }
        }
    }
    /**
     * Each panel has its own fixed table of ids with no shared side offset. The when expressions
     * must be exhaustive, so a new button fails to compile until it is added here.
     */
    fun radioEvent(p: RcpSide, b: RcpButton) = THIRD_PARTY_EVENT_ID_MIN + when (p) {
        RcpSide.LEFT -> when (b) {
            RcpButton.OFF -> 903; RcpButton.VHF_L -> 904; RcpButton.VHF_C -> 906
            RcpButton.VHF_R -> 908; RcpButton.HF_L -> 910; RcpButton.AM -> 912
            RcpButton.HF_R -> 914; RcpButton.SWAP -> 721; RcpButton.TEST -> 725
        }
        RcpSide.RIGHT -> when (b) {
            RcpButton.OFF -> 924; RcpButton.VHF_L -> 925; RcpButton.VHF_C -> 927
            RcpButton.VHF_R -> 929; RcpButton.HF_L -> 931; RcpButton.AM -> 933
            RcpButton.HF_R -> 935; RcpButton.SWAP -> 837; RcpButton.TEST -> 841
        }
        RcpSide.CENTER -> when (b) {
            RcpButton.OFF -> 953; RcpButton.VHF_L -> 954; RcpButton.VHF_C -> 956
            RcpButton.VHF_R -> 958; RcpButton.HF_L -> 960; RcpButton.AM -> 962
            RcpButton.HF_R -> 964; RcpButton.SWAP -> 946; RcpButton.TEST -> 950
        }
    }

    fun knobEvent(p: RcpSide, k: RcpKnob) = THIRD_PARTY_EVENT_ID_MIN + when (p) {
        RcpSide.LEFT -> when (k) {
            RcpKnob.HF_SENS -> 724; RcpKnob.BIG -> 726; RcpKnob.SMALL -> 727
        }
        RcpSide.RIGHT -> when (k) {
            RcpKnob.HF_SENS -> 840; RcpKnob.BIG -> 842; RcpKnob.SMALL -> 843
        }
        RcpSide.CENTER -> when (k) {
            RcpKnob.HF_SENS -> 949; RcpKnob.BIG -> 951; RcpKnob.SMALL -> 952
        }
    }

    val NAV_PANELS = listOf(RcpSide.LEFT, RcpSide.RIGHT)
    const val BUS_OFFSET = 182
    const val BUS_SIZE = 16
    const val BUS_DEFINITION = 1313289024
    val navVars = (1..2).flatMap { listOf("NAV ACTIVE FREQUENCY:$it" to "kHz", "NAV STANDBY FREQUENCY:$it" to "kHz") }
    /**
     * Missing bus bytes count as unpowered. LEFT is on if byte 7 or byte 15 is nonzero, RIGHT only
     * if byte 8 is. Panel i reads values[2i] and values[2i+1], following the navVars order.
     */
    fun navs(values: DoubleArray, buses: ByteArray): Map<RcpSide, NavState> {
        fun powered(i: Int) = buses.getOrNull(i)?.let { it.toInt() != 0 } ?: false
        val on = mapOf(RcpSide.LEFT to (powered(7) || powered(15)), RcpSide.RIGHT to powered(8))
        return NAV_PANELS.withIndex().associate { (i, p) ->
            p to if (on.getValue(p)) NavState(navKhz(values[2 * i]), navKhz(values[2 * i + 1]), true) else NavState()
        }
    }
    /**
     * Scales to hundredths of a MHz, so 110500.0 kHz becomes "110.50". Zero or negative values
     * give an empty string.
     */
    fun navKhz(v: Double): String = Math.round(v / 10).let {
        if (it <= 0) "" else "%d.%02d".format(it / 100, it % 100)
    }
    /**
     * Any panel other than RIGHT, including CENTER, gets the left-side ids. Only SWAP and TEST
     * produce an event.
     */
    fun navEvent(p: RcpSide, b: RcpButton) = when (b) {
        RcpButton.SWAP -> THIRD_PARTY_EVENT_ID_MIN + if (p == RcpSide.RIGHT) 845 else 729
        RcpButton.TEST -> THIRD_PARTY_EVENT_ID_MIN + if (p == RcpSide.RIGHT) 847 else 731
        else -> null // other buttons have no NAV event
    }
    /**
     * The HF_SENS knob has no NAV event.
     */
    fun navKnobEvent(p: RcpSide, k: RcpKnob) = when (k) {
        RcpKnob.HF_SENS -> null
        RcpKnob.BIG -> THIRD_PARTY_EVENT_ID_MIN + if (p == RcpSide.RIGHT) 848 else 732
        RcpKnob.SMALL -> THIRD_PARTY_EVENT_ID_MIN + if (p == RcpSide.RIGHT) 849 else 733
    }
}
