/*
 * Keeps two NAV frequencies per RCP side, created on first access. SWAP exchanges them, and knob
 * rotation tunes only the second, wrapping within fixed bands.
 */
package com.dornetec.simcdu.core

/**
 * Per-panel demo NAV radios. Frequencies are stored as an integer number of **10 kHz units**
 * (110.50 MHz -> 11050). SWAP exchanges the two frequencies of a side; BIG/SMALL tune the second one.
 */
internal class DemoNavRadio {
    // Two frequencies per side in 10 kHz units; defaults 110.50 and 113.90.
    private val freqs = HashMap<RcpSide, IntArray>()
    private fun of(p: RcpSide) = freqs.getOrPut(p) { intArrayOf(11050, 11390) }

    fun state(p: RcpSide): NavState {
        val f = of(p)
        return NavState(freqText(f[0]), freqText(f[1]), true)
    }

    fun press(b: RcpButton, p: RcpSide) {
        if (b != RcpButton.SWAP) return
        val f = of(p); val t = f[0]; f[0] = f[1]; f[1] = t
    }

    fun rotate(k: RcpKnob, clicks: Int, p: RcpSide) {
        val f = of(p)
        // Example: 11390 splits into mhz 113 and kk 90.
        var mhz = f[1] / 100
        var kk = f[1] % 100
        when (k) {
            // MHz wraps over 108..117, so 117 plus one click gives 108.
            RcpKnob.BIG -> mhz = 108 + Math.floorMod(mhz - 108 + clicks, 10)
            // Steps 50 kHz over 0..95 without carrying into MHz, so 95 plus one click gives 0.
            RcpKnob.SMALL -> kk = Math.floorMod(kk / 5 + clicks, 20) * 5
            RcpKnob.HF_SENS -> return
        }
        f[1] = mhz * 100 + kk
    }

    companion object {
        /**
         * 10 kHz units -> "MHz.kk"; non-positive values give an empty string.
         * %02d keeps the leading zero, so 11005 gives "110.05".
         */
        fun freqText(tenKhz: Int): String =
            if (tenKhz <= 0) "" else "%d.%02d".format(tenKhz / 100, tenKhz % 100)
    }
}
