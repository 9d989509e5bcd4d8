/*
 * Connects the PMDG 777's three CDUs and three radio control panels to the simulator. It holds the
 * area names and ids for each CDU and for the shared data block. It turns CDU keys and RCP buttons
 * and knobs into event ids, each THIRD_PARTY_EVENT_ID_MIN plus a keycode. It decodes raw
 * annunciator and radio bytes into light and radio state. Screen decoding is handed to Pmdg737,
 * and only the keyboard layout is swapped.
 */
package com.dornetec.simcdu.helper.msfs

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.RcpSide
import com.dornetec.simcdu.helper.RadioState
import com.dornetec.simcdu.helper.UnitState

/** PMDG 777X: CDU + integrated RCP (annunciators, COM radios). */
object Pmdg777 {
    const val NAME = "PMDG 777"

    const val SCREEN_SIZE = 1009

    val CDU_AREA = mapOf(
        CduSide.LEFT to "PMDG_777X_CDU_0",
        CduSide.RIGHT to "PMDG_777X_CDU_1",
        CduSide.CENTER to "PMDG_777X_CDU_2",
    )

    val CDU_AREA_ID = mapOf(
        CduSide.LEFT to 0x4E477835,   // 'NGx5'
        CduSide.RIGHT to 0x4E477836,  // 'NGx6'
        CduSide.CENTER to 0x4E477837, // 'NGx7'
    )

    /** Data-definition ids, one per CDU area. */
    val CDU_DEFINITION = mapOf(
        CduSide.LEFT to 0x4E477838,   // 'NGx8'
        CduSide.RIGHT to 0x4E477839,  // 'NGx9'
        CduSide.CENTER to 0x4E47783A, // 'NGx:'
    )

    /** Shared cockpit data block: annunciators + RCP state. */
    const val DATA_AREA = "PMDG_777X_Data"
    const val DATA_AREA_ID = 0x504D4447     // 'PMDG'
    const val DATA_DEFINITION = 0x504D4448  // 'PMDH'
    private const val THIRD_PARTY_EVENT_ID_MIN = 0x00011000
    private const val RIGHT_CDU = 0x49
    private const val CENTER_CDU = 0x145

    val RADIO_PANELS = listOf(RcpSide.LEFT, RcpSide.CENTER, RcpSide.RIGHT)

    /**
     * Both tests must pass, and only "PMDG" ignores case, so a title such as "PMDG 737" is
     * rejected.
     */
    fun matches(title: String): Boolean = title.contains("PMDG", ignoreCase = true) && "777" in title

    /**
     * Returns null for keys this aircraft has no keycode for. FmcComm is handled first because its
     * three codes do not follow the RIGHT_CDU/CENTER_CDU offsets used for every other key.
     */
    fun event(unit: CduSide, key: CduKey): Int? {
        if (key == CduKey.FmcComm) {
            // FMC COMM button keycodes (EventID = THIRD_PARTY_EVENT_ID_MIN + key).
            val code = when (unit) {
                CduSide.LEFT -> 0xD8F
                CduSide.RIGHT -> 0x1069
                CduSide.CENTER -> 0x1A41
            }
            return THIRD_PARTY_EVENT_ID_MIN + code
        }
        val n = when (key) {
            is CduKey.Lsk -> 0x147 + key.n       // left CDU keycode; EventID = THIRD_PARTY_EVENT_ID_MIN + code
            is CduKey.Rsk -> 0x14D + key.n
            CduKey.InitRef -> 0x154
            CduKey.Rte -> 0x155
            CduKey.DepArr -> 0x156
            CduKey.Altn -> 0x157
            CduKey.Vnav -> 0x158
            CduKey.Fix -> 0x159
            CduKey.Legs -> 0x15A
            CduKey.Hold -> 0x15B
            CduKey.Prog -> 0x15C
            CduKey.Exec -> 0x15D
            CduKey.Menu -> 0x15E
            CduKey.NavRad -> 0x15F
            CduKey.PrevPage -> 0x160
            CduKey.NextPage -> 0x161
            is CduKey.Digit -> if (key.d == 0) 0x16C else 0x161 + key.d
            CduKey.Dot -> 0x16B
            CduKey.PlusMinus -> 0x16D
            is CduKey.Letter -> 0x16E + (key.c - 'A')
            CduKey.Space -> 0x188
            CduKey.Del -> 0x189
            CduKey.Slash -> 0x18A
            CduKey.Clr -> 0x18B
            // These branches return null and keep the when exhaustive. FmcComm can only reach here
            // in name, since it already returned above.
            CduKey.FmcComm, CduKey.Atc, CduKey.Clb, CduKey.Crz, CduKey.Des, CduKey.N1Limit -> return null
            CduKey.Idx, CduKey.Fpln, CduKey.Perf, CduKey.DsplMenu, CduKey.MfdAdv, CduKey.MfdData, CduKey.Dir, CduKey.Msg, CduKey.Tun -> return null
        }
        // Right/center CDU keycodes: LEFT+0x49, CENTER+0x145.
        val base = when (unit) {
            CduSide.LEFT -> 0
            CduSide.RIGHT -> RIGHT_CDU
            CduSide.CENTER -> CENTER_CDU
        }
        // For example, Exec on the right CDU gives 0x11000 + 0x15D + 0x49 = 0x111A6.
        return THIRD_PARTY_EVENT_ID_MIN + n + base
    }

    /** Reads the CDU like the 737 and reports the 777 keyboard layout. */
    fun unit(data: ByteArray, offset: Int = 0, lights: CduLights = CduLights(0)): UnitState =
        Pmdg737.unit(data, offset, lights).copy(keyboard = CduKeyboard.B777)

    /**
     * This LEFT/RIGHT/CENTER order picks the column inside each three-byte annunciator group in
     * lights.
     */
    private fun index(unit: CduSide) = when (unit) { CduSide.LEFT -> 0; CduSide.RIGHT -> 1; CduSide.CENTER -> 2 }

    /**
     * annun holds five lights times three sides, which is ANNUN_SIZE. For example, MSG (i=3) on
     * CENTER (k=2) reads byte 11. A missing byte counts as off.
     */
    fun lights(annun: ByteArray, unit: CduSide): CduLights {
        val k = index(unit)
        // Each light has 3 flags, in LEFT/RIGHT/CENTER order.
        val bits = listOf(CduLights.EXEC, CduLights.DSPY, CduLights.FAIL, CduLights.MSG, CduLights.OFST)
            .foldIndexed(0) { i, acc, l -> if ((annun.getOrNull(3 * i + k) ?: 0.toByte()) != 0.toByte()) acc or l.bits else acc }
        return CduLights(bits)
    }

    private fun panelIndex(p: RcpSide) = when (p) {
        RcpSide.LEFT -> 0
        RcpSide.RIGHT -> 1
        RcpSide.CENTER -> 2
    }

    /**
     * Bytes 0 to 2 hold each panel's selection code, bytes 6 to 8 its off flag, and bytes 9 to 11
     * add bit 0x100000 to the selection. com holds an active/standby pair per source.
     */
    fun radios(data: ByteArray, com: DoubleArray): Map<RcpSide, RadioState> {
        // Turns a selection code into a lamp bit. Code 4 and unknown codes give 0.
        val lamp = mapOf(0 to 1, 1 to 2, 2 to 4, 3 to 8, 5 to 32)
        val off = RADIO_PANELS.associateWith { radioByte(data, 6 + panelIndex(it)) != 0 }
        val sel = RADIO_PANELS.associateWith { p ->
            if (off[p] == true) 0 else (lamp[radioByte(data, panelIndex(p))] ?: 0) or (if (radioByte(data, 9 + panelIndex(p)) != 0) 0x100000 else 0)
        }
        // Each panel's own VHF bit, checked against the low three bits of any panel's selection.
        val own = mapOf(RcpSide.LEFT to 1, RcpSide.RIGHT to 4, RcpSide.CENTER to 2)
        return RADIO_PANELS.associateWith { p ->
            if (off[p] == true) return@associateWith RadioState()
            val s = sel.getValue(p)
            // The panel has a VHF bit set that is not its own.
            val tunesOther = s and 7 != 0 && s and own.getValue(p) == 0
            // Another panel has selected this panel's own VHF.
            val tunedByOther = RADIO_PANELS.any { q -> q != p && sel.getValue(q) and own.getValue(p) != 0 }
            // 0x200 is always set, and 0x40 is added when the panel tunes another panel or is
            // tuned by one. For example, LEFT with code 2 gives s=4 and mask 0x244.
            val mask = s or 0x200 or (if (tunesOther || tunedByOther) 0x40 else 0)
            // Bit 1 wins over bit 4, and bit 4 wins over bit 2. So s=4 reads com[2] and com[3].
            val src = if (s and 1 != 0) 0 else if (s and 4 != 0) 1 else if (s and 2 != 0) 2 else -1
            // If there is no source or com is too short, the frequencies are empty but the mask is
            // still reported.
            if (src < 0 || com.size < 2 * src + 2) RadioState("", "", mask) else RadioState(Pmdg737.khz(com[2 * src]), Pmdg737.khz(com[2 * src + 1]), mask)
        }
    }

    /**
     * TEST has no event on any panel, so it is the only button that returns null.
     */
    fun radioEvent(p: RcpSide, b: RcpButton): Int? {
        val code = when (p) {
            RcpSide.LEFT -> when (b) {
                RcpButton.AM -> 0x216; RcpButton.VHF_L -> 0x211; RcpButton.VHF_C -> 0x212
                RcpButton.VHF_R -> 0x213; RcpButton.HF_L -> 0x215; RcpButton.HF_R -> 0x217
                RcpButton.OFF -> 0x214; RcpButton.SWAP -> 0x20E; RcpButton.TEST -> return null
            }
            RcpSide.RIGHT -> when (b) {
                RcpButton.AM -> 0x319; RcpButton.VHF_L -> 0x31E; RcpButton.VHF_C -> 0x31D
                RcpButton.VHF_R -> 0x31C; RcpButton.HF_L -> 0x31A; RcpButton.HF_R -> 0x318
                RcpButton.OFF -> 0x31B; RcpButton.SWAP -> 0x321; RcpButton.TEST -> return null
            }
            RcpSide.CENTER -> when (b) {
                RcpButton.AM -> 0x25D; RcpButton.VHF_L -> 0x258; RcpButton.VHF_C -> 0x259
                RcpButton.VHF_R -> 0x25A; RcpButton.HF_L -> 0x25C; RcpButton.HF_R -> 0x25E
                RcpButton.OFF -> 0x25B; RcpButton.SWAP -> 0x255; RcpButton.TEST -> return null
            }
        }
        return THIRD_PARTY_EVENT_ID_MIN + code
    }

    /**
     * Every knob has a code on every panel, so this never returns null.
     */
    fun knobEvent(p: RcpSide, k: RcpKnob): Int {
        val code = when (p) {
            RcpSide.LEFT -> when (k) { RcpKnob.BIG -> 0x20F; RcpKnob.SMALL -> 0x210; RcpKnob.HF_SENS -> 0x20D }
            RcpSide.RIGHT -> when (k) { RcpKnob.BIG -> 0x320; RcpKnob.SMALL -> 0x31F; RcpKnob.HF_SENS -> 0x322 }
            RcpSide.CENTER -> when (k) { RcpKnob.BIG -> 0x256; RcpKnob.SMALL -> 0x257; RcpKnob.HF_SENS -> 0x254 }
        }
        return THIRD_PARTY_EVENT_ID_MIN + code
    }

    /**
     * Reads the byte as unsigned (0 to 255), and an index out of range reads as 0.
     */
    private fun radioByte(data: ByteArray, i: Int): Int = data.getOrNull(i)?.toInt()?.and(0xFF) ?: 0

    const val ANNUN_OFFSET = 397
    const val ANNUN_SIZE = 15
    /**
     * Twelve bytes cover indices 0 to 11, the ones radios reads.
     */
    const val RADIO_OFFSET = 0x1B3
    const val RADIO_SIZE = 12
    const val RADIO_DEFINITION = 0x504D4450  // 'PMDP'
}
