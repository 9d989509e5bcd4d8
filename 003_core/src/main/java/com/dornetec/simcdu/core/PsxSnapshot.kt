/*
 * Holds one snapshot of simulator state and turns the raw qs, qi and qh maps, keyed by integer
 * index, into per-side CDU screen, lights, keyboard, radio panel and brightness values. Missing
 * entries fall back to empty strings, zero or null, so a fresh default snapshot still renders.
 */
package com.dornetec.simcdu.core

data class PsxSnapshot(
    val state: ConnState = ConnState.Disconnected,
    val isDemo: Boolean = false,
    val psxVersion: String = "",
    val host: String = "",
    val qs: Map<Int, String> = emptyMap(),
    val qi: Map<Int, Int> = emptyMap(),
    val qh: Map<Int, Int> = emptyMap(),
    val lightVoltages: List<Int> = emptyList(),
    val windowBrightness: Double? = null,
    val knownPin2Prog: Int = DEFAULT_PIN2PROG,
    val sim: SimInfo = SimInfo(),
    val simulator: Simulator = Simulator.HELPER,
) {
    val hasPtt: Boolean get() = isDemo || simulator == Simulator.PSX

    /**
     * The value from qi[248] wins when present; otherwise knownPin2Prog is used.
     */
    private val pin2Prog: Int get() = qi[Psx.PIN2PROG_QI] ?: knownPin2Prog
    val isNgFmc: Boolean get() = pin2Prog and Psx.NG_FMC_BIT != 0
    fun isLcd(side: CduSide): Boolean = pin2Prog and side.lcdBit != 0

    fun screen(side: CduSide, lcd: Boolean): CduScreen {
        // Builds 15 rows; a row with no entry becomes an empty string.
        val chars = List(15) { qs[side.textQs(it)] ?: "" }
        val colours = List(15) { qs[side.colourQs(it)] ?: "" }
        return CduScreen.build(chars, colours, lcd)
    }

    fun lights(side: CduSide): CduLights = CduLights(qi[side.lightsQi] ?: 0)

    fun keyboard(side: CduSide): CduKeyboard =
        if (isDemo) CduKeyboard.B747 else sim.keyboard(side)

    fun isBlank(side: CduSide): Boolean = (qi[side.blankQi] ?: 0) != 0

    fun rcp(r: RcpSide): RcpState =
        RcpState.parse(qs[r.displayQs], qs[r.memoryQs], qi[r.indicatorsQi])

    fun brightness(side: CduSide): Double? =
        qh[side.brightnessQh]?.let { (it / CduBrightness.MAX.toDouble()).coerceIn(0.0, 1.0) }

    fun lightInputs(side: CduSide): LightInputs {
        // With fewer than 22 voltages, knob values from qh entries 8, 12 and 11 are used instead.
        if (lightVoltages.size < 22) {
            return LightInputs(knob(8), knob(12), knob(11), windowBrightness)
        }
        val v = lightVoltages
        return LightInputs(
            v[0].toDouble(),
            v[3].toDouble(),
            if (side == CduSide.LEFT) v[15].toDouble() else v[12].toDouble(),
            windowBrightness
        )
    }

    /**
     * Scales to 0..1000 without clamping, so 4713 gives 1000.0.
     */
    private fun knob(i: Int): Double = ((qh[i] ?: 0) / CduBrightness.MAX.toDouble()) * 1000

    companion object {
        /**
         * The default marks NG FMC and LCD on every side.
         */
        val DEFAULT_PIN2PROG: Int =
            Psx.NG_FMC_BIT or CduSide.entries.fold(0) { acc, s -> acc or s.lcdBit }
    }
}
