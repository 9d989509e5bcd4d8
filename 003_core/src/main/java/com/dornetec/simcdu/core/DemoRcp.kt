/*
 * Simulates three radio control panels locally. press, release and rotate change per-side Panel
 * state: the selected bank, the active and standby frequencies in kHz, HF sensitivity and AM
 * flags. Every change ends in publish, which sends a display string, a semicolon-joined memory
 * string and an LED bitfield through the injected callbacks. Timed effects (power off after
 * holding OFF, hiding the sensitivity readout) run as coroutines in the optional scope and call
 * onUpdate after publishing. Without a scope these effects never fire, and stop cancels any
 * pending ones.
 */
package com.dornetec.simcdu.core

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lokal simulierte RCPs (links, Mitte, rechts): Button-Flanken per [press]/[release],
 * Drehknöpfe per [rotate]; jedes Panel veröffentlicht Anzeige, Speicher und LED-Bits.
 */
class DemoRcp(
    private val publishQs: (Int, String) -> Unit,
    private val publishQi: (Int, Int) -> Unit,
    private val scope: CoroutineScope? = null,
    internal val onUpdate: () -> Unit = {},
) {
    // Each side owns its own radio map, so swapping or tuning on one panel leaves the others
    // unchanged; index 0 of sens and am belongs to HF_L, index 1 to HF_R.
    private class Panel(val radios: MutableMap<RcpButton, Radio>, var selected: RcpButton) {
        var on = true
        val sens = intArrayOf(85, 85)        // HF links / HF rechts
        val am = booleanArrayOf(false, false) // HF links / HF rechts
        var showSens = false
    }
    // Frequencies are integer kHz, e.g. 126850 shows as 126.850 and 8891 as 8.891.
    private data class Radio(var active: Int, var standby: Int)

    private fun initialRadios(l: Pair<Int, Int>, c: Pair<Int, Int>, r: Pair<Int, Int>) = mutableMapOf(
        RcpButton.VHF_L to Radio(l.first, l.second),
        RcpButton.VHF_C to Radio(c.first, c.second),
        RcpButton.VHF_R to Radio(r.first, r.second),
        RcpButton.HF_L to Radio(18700, 22786),
        RcpButton.HF_R to Radio(11336, 8891)
    )

    private val panels: Map<RcpSide, Panel> = mapOf(
        RcpSide.LEFT to Panel(initialRadios(126850 to 119525, 131550 to 130025, 121500 to 123450), RcpButton.VHF_L),
        RcpSide.CENTER to Panel(initialRadios(126850 to 119525, 131550 to 130025, 121500 to 123450), RcpButton.VHF_C),
        RcpSide.RIGHT to Panel(initialRadios(126850 to 119525, 131550 to 130025, 121500 to 132175), RcpButton.VHF_R)
    )

    // At most one pending job per side: a new job cancels the previous one before replacing it.
    private val offTimer = HashMap<RcpSide, Job>()
    private val sensTimer = HashMap<RcpSide, Job>()

    /** Startbild aller Panels. */
    fun start() = RcpSide.entries.forEach { publish(it) }

    fun stop() { offTimer.values.forEach { it.cancel() }; sensTimer.values.forEach { it.cancel() } }

    /** ButtonPressed-Edge: Schaltpanel-Logik des RCP. */
    fun press(b: RcpButton, side: RcpSide) {
        val p = panels[side] ?: return
        if (b == RcpButton.OFF) {                 // 2 s halten = aus; aus gedrückt = sofort an
            if (!p.on) { p.on = true; publish(side); return }
            // Cancelling first means a second press restarts the full 2 s count.
            offTimer[side]?.cancel()
            scope?.let { s -> offTimer[side] = s.launch { delay(2000); p.on = false; publish(side); onUpdate() } }
            return
        }
        // A panel that is off ignores every button except OFF.
        if (!p.on) return
        when (b) {
            RcpButton.SWAP -> p.radios[p.selected]?.let { val a = it.active; it.active = it.standby; it.standby = a }
            RcpButton.AM -> when (p.selected) {
                RcpButton.HF_L -> p.am[0] = !p.am[0]
                RcpButton.HF_R -> p.am[1] = !p.am[1]
                else -> {}
            }
            // TEST changes no state but still clears the sensitivity readout and republishes.
            RcpButton.TEST -> {}
            else -> p.selected = b
        }
        p.showSens = false
        publish(side)
    }

    /** OFF losgelassen vor 2 s: Ausschalten abgebrochen. */
    fun release(b: RcpButton, side: RcpSide) { if (b == RcpButton.OFF) offTimer.remove(side)?.cancel() }

    fun rotate(k: RcpKnob, n: Int, side: RcpSide) {
        val p = panels[side] ?: return
        // n is a signed step count, so negative values tune downward.
        if (!p.on || n == 0) return
        val hf = p.selected == RcpButton.HF_L || p.selected == RcpButton.HF_R
        when (k) {
            RcpKnob.HF_SENS -> {
                if (!hf) return   // no-op auf VHF
                val i = if (p.selected == RcpButton.HF_L) 0 else 1
                // Clamped, not wrapped: 98 + 5 gives 100.
                p.sens[i] = (p.sens[i] + n).coerceIn(0, 100)
                p.showSens = true
                sensTimer[side]?.cancel()
                scope?.let { s -> sensTimer[side] = s.launch { delay(3000); p.showSens = false; publish(side); onUpdate() } }
            }
            RcpKnob.BIG, RcpKnob.SMALL -> {
                val r = p.radios[p.selected] ?: return
                // Only standby is tuned; the split gives e.g. 121500 → mhz 121, khz 500.
                val mhz = r.standby / 1000; val khz = r.standby % 1000
                r.standby = if (hf) {
                    // HF: MHz wraps within 2..29, and the small knob steps single kHz within
                    // 0..999, e.g. 29 + 1 → 2.
                    if (k == RcpKnob.BIG) wrap(mhz + n, 2, 29) * 1000 + khz
                    else mhz * 1000 + wrap(khz + n, 0, 999)
                } else {
                    // VHF: MHz wraps within 118..136, and the small knob moves in 25 kHz channels,
                    // e.g. khz 500 → 500/25 = 20, + 1 → 21 × 25 = 525, giving 121525.
                    if (k == RcpKnob.BIG) wrap(mhz + n, 118, 136) * 1000 + khz
                    else mhz * 1000 + wrap(khz / 25 + n, 0, 39) * 25
                }
                p.showSens = false
            }
        }
        publish(side)
    }

    // The second modulo keeps the result in range for negative input, since Kotlin % keeps the
    // sign: wrap(117, 118, 136) → n = 19, (−1 % 19 + 19) % 19 = 18 → 136.
    private fun wrap(v: Int, lo: Int, hi: Int): Int { val n = hi - lo + 1; return lo + (((v - lo) % n) + n) % n }

    // Pads with NUL to a fixed 7 characters: "126.850" stays as is, while HF "8.891" gains two
    // NULs.
    private fun format(khz: Int, hf: Boolean): String =
        (if (hf) "%d.%03d".format(Locale.ROOT, khz / 1000, khz % 1000) else "%03d.%03d".format(Locale.ROOT, khz / 1000, khz % 1000)).padEnd(7, '\u0000')

    // MARK: - Publishing

    internal fun publish(side: RcpSide) {
        val p = panels[side] ?: return
        val hf = p.selected == RcpButton.HF_L || p.selected == RcpButton.HF_R
        // A missing bank falls back to showing zeros.
        val r = p.radios[p.selected] ?: Radio(0, 0)
        // With showSens on an HF bank, standby shows e.g. "SEN 85" padded to 7 characters.
        val stby = if (hf && p.showSens)
            ("SEN " + p.sens[if (p.selected == RcpButton.HF_L) 0 else 1]).padEnd(7, '\u0000')
        else format(r.standby, hf)
        publishQs(side.displayQs, format(r.active, hf) + stby + ";")

        val order = listOf(RcpButton.VHF_L, RcpButton.VHF_C, RcpButton.VHF_R, RcpButton.HF_L, RcpButton.HF_R)
        // Always ten values in fixed bank order, with zeros for a missing bank.
        val flat = order.flatMap { b -> p.radios[b].let { listOf(it?.active ?: 0, it?.standby ?: 0) } }
        val mem = flat.map { it.toString() } + listOf(
            p.sens[0].toString(), p.sens[1].toString(), if (p.am[0]) "1" else "0", if (p.am[1]) "1" else "0"
        )
        // Layout: ten frequencies, sens L, sens R, AM L, AM R, each followed by ';'.
        publishQs(side.memoryQs, mem.joinToString(";") + ";")

        // LED-Bitfeld: 0x200 Panel an, Bit der gewählten Bank,
        // 0x40 fremde Bank gewählt; 0x800/0x400/0x80 bleiben dunkel.
        var bits = 0
        // When the panel is off, bits stays 0, so every LED is dark.
        if (p.on) {
            bits = bits or RcpState.PANEL_ON
            val i = when (p.selected) {
                RcpButton.VHF_L -> 0; RcpButton.VHF_C -> 1; RcpButton.VHF_R -> 2
                // HF_R uses bit 5; bit 4 is never set.
                RcpButton.HF_L -> 3; RcpButton.HF_R -> 5
                else -> -1
            }
            if (i >= 0) bits = bits or (1 shl i)
            val own = when (side) {
                RcpSide.LEFT -> setOf(RcpButton.VHF_L, RcpButton.HF_L)
                RcpSide.RIGHT -> setOf(RcpButton.VHF_R, RcpButton.HF_R)
                RcpSide.CENTER -> setOf(RcpButton.VHF_C)
            }
            // Selecting another side's bank adds 0x40; e.g. left selecting VHF_C gives 0x200 | 0x2
            // | 0x40 = 0x242.
            if (p.selected !in own) bits = bits or RcpState.OFFSIDE
        }
        publishQi(side.indicatorsQi, bits)
    }
}
