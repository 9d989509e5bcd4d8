/*
 * Adapts the B738 radio tuning panels and NAV1/NAV2 radios in X-Plane to the left and right RCP
 * sides. radioDatarefs and navDatarefs list every dataref path that radios() and navs() later read
 * through the supplied number lookup, so the two sides must build paths the same way. Read values
 * become display strings plus a lamp bit mask, and button or knob presses become command paths.
 * The rtp and navN helpers tie each RcpSide to its "rtp_L"/"rtp_R" segment or NAV radio number.
 */
package com.dornetec.simcdu.helper.xplane

import com.dornetec.simcdu.core.NavState
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.RcpSide
import com.dornetec.simcdu.helper.RadioState

/** B738 RCP lamp datarefs and the light bit each one sets. */
private val B738_LAMPS = listOf(
    "vhf_1_status" to 0x00000001,
    "vhf_2_status" to 0x00000002,
    "vhf_3_status" to 0x00000004,
    "hf_1_status" to 0x00000008,
    "hf_2_status" to 0x00000020,
    "am_status" to 0x00100000,
    "offside_tuning_status" to 0x00000040,
)

/**
 * Left and right panels share the COM1/COM2/COM3 frequency datarefs; only the lamp and command
 * paths differ per side.
 */
abstract class B738RadioProfile : XPlaneProfile {

    // --- Radios ------------------------------------------------------------

    override val radioPanels = listOf(RcpSide.LEFT, RcpSide.RIGHT)
    private fun rtp(p: RcpSide) = if (p == RcpSide.LEFT) "rtp_L" else "rtp_R"
    private fun lamp(p: RcpSide, s: String) = "laminar/B738/comm/${rtp(p)}/$s"
    /** Plain-int kHz → display (25000 → "25.000"). */
    fun khz(v: Double): String {
        // toLong truncates, so 25000.9 still shows as "25.000".
        val k = v.toLong()
        // A zero or negative reading means there is no frequency, so the display stays blank.
        if (k <= 0) return ""
        // The kHz part is zero-padded to three digits: 118005 gives "118.005".
        return "%d.%03d".format(k / 1000, k % 1000)
    }

    private val COM = "sim/cockpit2/radios/actuators/com"
    private val COM3 = "laminar/B738/comm/com3/"

    /** VHF1/2 from the `*_hz_833` datarefs; VHF3 (= COM3) from the integer
     *  `act_freq_MHz`/`_kHz` and `stdby_freq_MHz`/`_kHz` components. */
    override val radioDatarefs = buildList {
        for (p in radioPanels) {
            // Every lamp name in B738_LAMPS is subscribed per side, because radios() reads each
            // one.
            for ((name, _) in B738_LAMPS) add(lamp(p, name))
            add(lamp(p, "off_status"))
            add(lamp(p, "lcd_to_display"))
        }
        // Only COM1 and COM2 use the `_hz_833` pair; COM3 comes from the component datarefs below.
        for (n in 1..2) {
            add("$COM${n}_frequency_hz_833")
            add("$COM${n}_standby_frequency_hz_833")
        }
        for (s in listOf("act_freq_MHz", "act_freq_kHz", "stdby_freq_MHz", "stdby_freq_kHz")) add(COM3 + s)
    }

    /** `MHz.kHz` from the integer components (3 decimals); blank at 0. */
    fun mhzKhz(mhz: Double, khz: Double): String {
        if (mhz <= 0.0) return ""
        // A kHz value strictly between 0 and 1 is taken as a fraction, so 0.325 becomes 325;
        // otherwise it is truncated, so 325.0 becomes 325.
        val k = if (khz < 1.0 && khz > 0.0) (khz * 1000).toLong() else khz.toLong()
        // The clamp keeps three digits: a kHz of 1200 shows as ".999".
        return "%d.%03d".format(mhz.toLong(), k.coerceIn(0, 999))
    }

    override fun radios(number: (String) -> Double) = radioPanels.associateWith { p ->
        val off = number(lamp(p, "off_status")) > 0.5
        // Each lamp bit is distinct, so summing the bits of lit lamps equals OR-ing them; for
        // example, vhf_1 and am lit give 0x00100001.
        var lights = B738_LAMPS.filter { number(lamp(p, it.first)) > 0.5 }.sumOf { it.second }
        if (!off) lights = lights or 0x200  // set while the panel is not switched off
        // The per-side display selector picks the source: 0 is COM1, 1 is COM2, 2 is COM3, and any
        // other value blanks both fields.
        val freqs = when (number(lamp(p, "lcd_to_display")).toInt()) {
            0 -> Pair(khz(number("${COM}1_frequency_hz_833")), khz(number("${COM}1_standby_frequency_hz_833")))
            1 -> Pair(khz(number("${COM}2_frequency_hz_833")), khz(number("${COM}2_standby_frequency_hz_833")))
            2 -> Pair(mhzKhz(number("${COM3}act_freq_MHz"), number("${COM3}act_freq_kHz")),
                      mhzKhz(number("${COM3}stdby_freq_MHz"), number("${COM3}stdby_freq_kHz")))
            else -> Pair("", "")
        }
        RadioState(freqs.first, freqs.second, lights)
    }

    // Sides outside radioPanels get no command.
    override fun radioCommand(panel: RcpSide, button: RcpButton): String? =
        if (panel !in radioPanels) null else {
            val b = when (button) {
                RcpButton.OFF -> "off_switch"; RcpButton.VHF_L -> "vhf_1/sel_switch"
                RcpButton.VHF_C -> "vhf_2/sel_switch"; RcpButton.VHF_R -> "vhf_3/sel_switch"
                RcpButton.HF_L -> "hf_1/sel_switch"; RcpButton.AM -> "am/sel_switch"
                RcpButton.HF_R -> "hf_2/sel_switch"; RcpButton.SWAP -> "freq_txfr/sel_switch"
                RcpButton.TEST -> return null  // no command for TEST
            }
            "laminar/B738/${rtp(panel)}/$b"
        }

    // A press on the BIG knob with up=false on the left yields ".../rtp_L/freq_MHz/sel_dial_dn".
    override fun knobCommand(panel: RcpSide, knob: RcpKnob, up: Boolean): String? {
        if (panel !in radioPanels) return null
        val k = when (knob) {
            RcpKnob.BIG -> "freq_MHz"
            RcpKnob.SMALL -> "freq_khz"
            RcpKnob.HF_SENS -> return null
        }
        return "laminar/B738/${rtp(panel)}/$k/sel_dial_${if (up) "up" else "dn"}"
    }

    // --- NAV panels: NAV1 → left, NAV2 → right ------------------------------

    override val navPanels = listOf(RcpSide.LEFT, RcpSide.RIGHT)
    private val NAV = "sim/cockpit2/radios/actuators/nav"
    private fun navN(p: RcpSide) = if (p == RcpSide.RIGHT) 2 else 1
    override val navDatarefs = navPanels.flatMap { listOf("$NAV${navN(it)}_frequency_hz", "$NAV${navN(it)}_standby_frequency_hz") }

    fun nav10khz(v: Double): String {
        val k = Math.round(v)  // 11010 → 110.10
        if (k <= 0) return ""
        // Two-digit hundredths: 10800 gives "108.00".
        return "%d.%02d".format(k / 100, k % 100)
    }

    override fun navs(number: (String) -> Double) = navPanels.associateWith { p ->
        val a = nav10khz(number("$NAV${navN(p)}_frequency_hz"))
        val s = nav10khz(number("$NAV${navN(p)}_standby_frequency_hz"))
        // The flag is true only when at least one frequency is non-blank.
        if (a.isEmpty() && s.isEmpty()) NavState() else NavState(a, s, true)
    }

    // Unlike radioCommand, the panel is not checked; any side other than RIGHT maps to NAV1.
    override fun navCommand(panel: RcpSide, button: RcpButton) =
        if (button == RcpButton.SWAP) "laminar/B738/push_button/switch_freq_nav${navN(panel)}_press" else null

    override fun navKnobCommand(panel: RcpSide, knob: RcpKnob, up: Boolean): String? {
        // HF_SENS has no NAV equivalent, so no command is sent.
        val k = when (knob) { RcpKnob.BIG -> "coarse"; RcpKnob.SMALL -> "fine"; RcpKnob.HF_SENS -> return null }
        return "sim/radios/stby_nav${navN(panel)}_${k}_${if (up) "up" else "down"}"
    }
}
