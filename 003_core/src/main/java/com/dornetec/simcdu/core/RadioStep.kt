/*
 * Parses an "MHz.sub" string, checks its band and digit count, then moves either the MHz part or
 * the sub part with floor-mod wrapping and rebuilds it zero-padded.
 */
package com.dornetec.simcdu.core

// Steps a radio frequency string by knob clicks, wrapping around: the big knob
// moves whole MHz within the band, the small knob one channel. COM takes 25 kHz
// channels and 8.33 kHz channels (.005/.010/.015 inside each 25 kHz block),
// NAV moves in 50 kHz steps. Returns null for input it cannot step.
object RadioStep {

    private val COM_MHZ = 118..136
    private val NAV_MHZ = 108..117
    private val CHANNELS_833 = listOf(0, 5, 10, 15)

    fun step(freq: String, knob: RcpKnob, clicks: Int, nav: Boolean): String? {
        if (clicks == 0) return freq
        val parts = freq.trim().split('.')
        if (parts.size != 2) return null
        val mhz = parts[0].toIntOrNull() ?: return null
        val decimals = if (nav) 2 else 3
        if (parts[1].length != decimals) return null
        val sub = parts[1].toIntOrNull() ?: return null
        val band = if (nav) NAV_MHZ else COM_MHZ
        if (mhz !in band) return null
        return when (knob) {
            // Wraps within the band: COM spans 19 values, so 136 plus one click gives 118.
            RcpKnob.BIG -> format(band.first + Math.floorMod(mhz - band.first + clicks, band.last - band.first + 1), sub, decimals)
            RcpKnob.SMALL ->
                if (nav) {
                    if (sub % 5 != 0) return null
                    // The 20 slots hold sub values 00 to 95 in steps of 5, so 95 plus one click
                    // gives 00 with MHz unchanged.
                    format(mhz, Math.floorMod(sub / 5 + clicks, 20) * 5, decimals)
                } else {
                    format(mhz, comKhz(sub, clicks) ?: return null, decimals)
                }
            RcpKnob.HF_SENS -> null
        }
    }

    private fun comKhz(khz: Int, clicks: Int): Int? {
        // On a 25 kHz value the knob moves through 40 blocks of 25, so 975 plus one click gives
        // 000.
        if (khz % 25 == 0) return Math.floorMod(khz / 25 + clicks, 40) * 25
        val slot = CHANNELS_833.indexOf(khz % 25)
        if (slot < 0) return null
        // Indexes 8.33 channels as block times four plus slot: 130 is block 5 slot 1, index 21,
        // and one click gives 22, which is 135.
        val block = Math.floorMod(khz / 25 * CHANNELS_833.size + slot + clicks, 40 * CHANNELS_833.size)
        return block / CHANNELS_833.size * 25 + CHANNELS_833[block % CHANNELS_833.size]
    }

    private fun format(mhz: Int, sub: Int, decimals: Int): String {
        return "$mhz.${sub.toString().padStart(decimals, '0')}"
    }
}
