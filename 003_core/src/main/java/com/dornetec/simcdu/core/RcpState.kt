/*
 * Turns raw panel data from the sim into what the radio control panel shows, and answers which
 * buttons light. parse cuts the display string into active and standby text and reads the two AM
 * flags from the memory string. isLit and the derived properties then test bits of the indicator
 * word. The TEST bit lights every lamp that goes through bit.
 */
package com.dornetec.simcdu.core

/**
 * Radio control panel state: the active and standby display text, the indicator
 * bitfield, and the left/right AM flags taken from the memory fields.
 * Pure logic — no Android dependencies.
 */
data class RcpState(
    val active: String = "",
    val standby: String = "",
    val indicators: Int = 0,
    val amLeft: Boolean = false,
    val amRight: Boolean = false,
) {
    fun isLit(b: RcpButton): Boolean = when (b) {
        RcpButton.VHF_L -> bit(VHF_L)
        RcpButton.VHF_C -> bit(VHF_C)
        RcpButton.VHF_R -> bit(VHF_R)
        RcpButton.HF_L -> bit(HF_L)
        RcpButton.HF_R -> bit(HF_R)
        // AM also lights with an HF side selected and that side's AM flag set. For example,
        // indicators 8 (HF_L) with amLeft true lights AM.
        RcpButton.AM ->
            bit(AM) ||
            ((indicators and HF_L) != 0 && amLeft) ||
            ((indicators and HF_R) != 0 && amRight)
        // These buttons have no lamp, so they stay dark even during a test.
        RcpButton.OFF, RcpButton.SWAP, RcpButton.TEST -> false
    }

    val offsideLit: Boolean get() = bit(OFFSIDE)
    val testing: Boolean get() = (indicators and TEST) != 0

    /** Outside of a test, the displays are blank when the panel is off or the blank bit is set. */
    val displaysBlank: Boolean get() = !testing && ((indicators and PANEL_ON) == 0 || (indicators and BLANK) != 0)

    /** A bit is lit when set, or when the panel is in test. */
    private fun bit(b: Int) = (indicators and b) != 0 || (indicators and TEST) != 0

    companion object {
        const val VHF_L = 1
        const val VHF_C = 2
        const val VHF_R = 4
        const val HF_L = 8
        const val HF_R = 32
        const val OFFSIDE = 64
        const val PANEL_ON = 512
        const val BLANK = 4096
        const val TEST = 8192
        const val AM = 1_048_576

        /**
         * Null inputs give empty text, indicators 0 and both AM flags false.
         */
        fun parse(display: String?, memory: String?, indicators: Int?): RcpState {
            val active = display?.take(7).orEmpty()
            // A display of "ABCDEFGHIJKLMN" gives active "ABCDEFG" and standby "HIJKLMN". A
            // display of 7 characters or fewer leaves standby empty.
            val standby = display?.drop(7)?.take(7).orEmpty()
            var amL = false
            var amR = false
            if (memory != null) {
                val f = memory.split(';')
                // With fewer than 14 fields both flags stay false. A field that is not a number
                // counts as 0.
                if (f.size >= 14) {
                    amL = (f[12].toIntOrNull() ?: 0) != 0
                    amR = (f[13].toIntOrNull() ?: 0) != 0
                }
            }
            return RcpState(active, standby, indicators ?: 0, amL, amR)
        }
    }
}
