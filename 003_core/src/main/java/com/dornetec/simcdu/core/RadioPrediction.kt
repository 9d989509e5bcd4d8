/*
 * Keeps one predicted standby string per panel and NAV/COM choice until it expires, so quick
 * clicks build on the prediction instead of the older simulator value.
 */
package com.dornetec.simcdu.core

/**
 * Optimistic radio-knob prediction. A knob turn is applied locally with [RadioStep] and the resulting standby
 * value is shown for [holdMs] before falling back to the value reported by the simulator.
 */
class RadioPrediction(
    private val holdMs: Long = 400,                       // how long a predicted standby value is shown
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private class Turn(val standby: String, val until: Long)
    // Every public method is synchronized because they all share this map.
    private val turns = HashMap<Pair<RcpSide, Boolean>, Turn>()

    val hold: Long get() = holdMs

    @Synchronized
    fun turn(panel: RcpSide, nav: Boolean, knob: RcpKnob, clicks: Int, simStandby: String) {
        val key = panel to nav
        // Stepping from the shown value lets quick turns add up, so two clicks move two steps.
        val current = shown(panel, nav, simStandby)
        val applied = RadioStep.step(current, knob, clicks, nav)
        // When the step gives null, the prediction is dropped and the simulator value shows again.
        if (applied == null) {
            turns.remove(key)
        } else {
            turns[key] = Turn(applied, now() + holdMs)
        }
    }

    @Synchronized
    fun shown(panel: RcpSide, nav: Boolean, simStandby: String): String {
        val t = turns[panel to nav] ?: return simStandby
        if (now() >= t.until) { turns.remove(panel to nav); return simStandby }
        return t.standby
    }

    @Synchronized
    fun holding(): Boolean { val t = now(); turns.values.removeAll { it.until <= t }; return turns.isNotEmpty() }
}
