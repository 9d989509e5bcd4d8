/*
 * Synthesises the key click sounds from decaying sines and filtered noise bursts; no sample files.
 * Each `ClickStyle` has a press sound and, for most styles, a release sound. A variant detunes and
 * stretches the parts a little and reseeds the noise, so repeated presses do not sound identical.
 * The same arguments always give the same samples.
 */
package com.dornetec.simcdu.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Key click and wheel-detent sounds as mono float samples in -1..1 at a given sample rate. The
 * player scales them by the click volume and converts them to 16-bit PCM.
 */
object KeySoundSynth {
    /**
     * The press sound of [style], or its release sound when [up]. A style without a release sound
     * (TICK, BEEP, POP) gives an empty array for [up].
     */
    fun render(style: ClickStyle, up: Boolean, variant: Int, rate: Int): FloatArray {
        val v = Voice(rate, Random(style.ordinal * 1000 + variant * 2 + if (up) 1 else 0))
        val peak = when (style) {
            // A firm plastic key with a short clack and a low body thump.
            ClickStyle.COCKPIT -> if (!up) {
                v.noise(3.0, 1.0, 1500.0, 6000.0); v.tone(2400.0, 4.0, 0.5); v.tone(160.0, 18.0, 0.8, at = 1.0); 0.9
            } else {
                v.noise(2.0, 0.7, 2000.0, 7000.0); v.tone(2900.0, 3.0, 0.4); v.tone(220.0, 10.0, 0.4, at = 0.5); 0.5
            }
            // A clicky switch: a sharp click, then the bottom-out a few milliseconds later.
            ClickStyle.MECHANICAL -> if (!up) {
                v.noise(1.2, 1.0, 3000.0, 12000.0); v.tone(3300.0, 8.0, 0.6)
                v.noise(4.0, 0.6, 300.0, 2500.0, at = 6.0); v.tone(190.0, 20.0, 0.7, at = 6.0); 1.0
            } else {
                v.noise(1.0, 0.8, 3000.0, 12000.0); v.tone(3600.0, 6.0, 0.5); v.tone(240.0, 12.0, 0.4, at = 4.0); 0.6
            }
            // Dull and soft: low-passed noise over a low tone.
            ClickStyle.DOME -> if (!up) {
                v.noise(8.0, 0.8, 100.0, 1200.0); v.tone(260.0, 22.0, 0.8); 0.8
            } else {
                v.noise(5.0, 0.5, 150.0, 1500.0); v.tone(330.0, 12.0, 0.5); 0.35
            }
            ClickStyle.CLACK -> if (!up) {
                v.noise(6.0, 1.0, 400.0, 4000.0); v.tone(900.0, 14.0, 0.7); v.tone(140.0, 25.0, 0.5); 1.0
            } else {
                v.noise(4.0, 0.6, 600.0, 5000.0); v.tone(1100.0, 8.0, 0.4); 0.45
            }
            ClickStyle.CLICK -> if (!up) {
                v.tone(2000.0, 5.0, 1.0); v.noise(0.8, 0.6, 2000.0, 10000.0); 0.9
            } else {
                v.tone(2600.0, 3.0, 0.6); v.noise(0.5, 0.4, 2000.0, 10000.0); 0.45
            }
            ClickStyle.TICK -> if (!up) {
                v.tone(5200.0, 2.5, 1.0); v.noise(0.6, 0.5, 4000.0, 16000.0); 0.7
            } else return FloatArray(0)
            ClickStyle.BEEP -> if (!up) {
                v.beep(1000.0, 40.0, 1.0); 0.5
            } else return FloatArray(0)
            // A sine falling quickly in pitch.
            ClickStyle.POP -> if (!up) {
                v.tone(700.0, 14.0, 1.0, toHz = 180.0); 0.9
            } else return FloatArray(0)
        }
        return v.finish(peak)
    }

    /** One wheel-notch tick: a very short bright ratchet click. */
    fun renderDetent(variant: Int, rate: Int): FloatArray {
        val v = Voice(rate, Random(DETENT_SEED + variant))
        v.noise(0.8, 1.0, 2500.0, 12000.0)
        v.tone(3000.0, 2.5, 0.6)
        v.tone(1200.0, 4.0, 0.3, at = 0.3)
        return v.finish(0.6)
    }

    /**
     * One sound being built: the parts are summed into [buf]. The variant's random draw detunes
     * every part by up to ±4 % and stretches or shortens every decay by up to 12 %.
     */
    private class Voice(val rate: Int, val rnd: Random) {
        val buf = FloatArray(rate * MAX_MS / 1000)
        private val pitch = 1.0 + rnd.nextDouble(-0.04, 0.04)
        private val stretch = 1.0 + rnd.nextDouble(-0.12, 0.12)
        // A short rise so no part starts with a step.
        private val attack = rate * ATTACK_MS / 1000

        private fun index(ms: Double) = min(buf.size, (ms * rate / 1000).toInt())

        /** Time constant of a decay, in samples. */
        private fun tau(ms: Double) = ms * stretch * rate / 1000

        /** A sine of [hz] decaying with time constant [ms], gliding to [toHz] as it decays. */
        fun tone(hz: Double, ms: Double, amp: Double, at: Double = 0.0, toHz: Double = hz) {
            val start = index(at)
            val tau = tau(ms)
            val len = min(buf.size - start, (tau * TAIL).toInt())
            var phase = 0.0
            for (i in 0 until len) {
                val decay = exp(-i / tau)
                phase += 2 * PI * (toHz + (hz - toHz) * decay) * pitch / rate
                buf[start + i] += (amp * decay * min(1.0, i / attack) * sin(phase)).toFloat()
            }
        }

        /** A noise burst band-limited to [loHz]..[hiHz] by one-pole filters, decaying in [ms]. */
        fun noise(ms: Double, amp: Double, loHz: Double, hiHz: Double, at: Double = 0.0) {
            val start = index(at)
            val tau = tau(ms)
            val len = min(buf.size - start, (tau * TAIL).toInt())
            val aLo = 1 - exp(-2 * PI * loHz / rate)
            val aHi = 1 - exp(-2 * PI * hiHz / rate)
            var low = 0.0   // follows the noise below loHz, taken away for the high-pass
            var hi1 = 0.0   // two low-pass stages at hiHz
            var hi2 = 0.0
            for (i in 0 until len) {
                val x = rnd.nextDouble(-1.0, 1.0)
                low += aLo * (x - low)
                hi1 += aHi * (x - low - hi1)
                hi2 += aHi * (hi1 - hi2)
                buf[start + i] += (amp * exp(-i / tau) * min(1.0, i / attack) * hi2).toFloat()
            }
        }

        /** A steady sine of [ms] with short ramps at both ends. */
        fun beep(hz: Double, ms: Double, amp: Double) {
            val len = index(ms)
            val ramp = rate * BEEP_RAMP_MS / 1000
            for (i in 0 until len) {
                val env = min(1.0, min(i, len - 1 - i) / ramp)
                buf[i] += (amp * env * sin(2 * PI * hz * pitch * i / rate)).toFloat()
            }
        }

        /**
         * Scales the sum to [peak], cuts the tail once it stays below [END_LEVEL] of the peak and
         * fades the last millisecond out.
         */
        fun finish(peak: Double): FloatArray {
            val max = buf.maxOf { abs(it) }
            if (max == 0f) return FloatArray(0)
            var end = buf.size
            while (end > 0 && abs(buf[end - 1]) < max * END_LEVEL) end--
            val gain = (peak / max).toFloat()
            val fade = min(end, rate / 1000)
            return FloatArray(end) { i ->
                val f = if (i >= end - fade) (end - i).toFloat() / fade else 1f
                buf[i] * gain * f
            }
        }
    }

    /** Longest sound, in milliseconds. */
    private const val MAX_MS = 200
    /** Decaying parts are cut after this many time constants (e^-7 ≈ 0.1 %). */
    private const val TAIL = 7
    private const val ATTACK_MS = 0.3
    private const val BEEP_RAMP_MS = 3.0
    private const val END_LEVEL = 0.002f
    private const val DETENT_SEED = 9000
}
