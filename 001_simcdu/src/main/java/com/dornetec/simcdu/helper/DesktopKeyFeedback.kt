/*
 * Plays synthesized click sounds for key presses and scroll-wheel notches on the desktop. `key`
 * and `detent` pick a prerendered buffer, or build a summed one, and hand it to the inner `Mixer`
 * with a slot number. `Mixer` stores it under a lock and starts a writer thread if none is
 * running. That thread sums every active slot chunk by chunk, converts the result to 16-bit
 * little-endian PCM and writes it to the audio line until the slots are empty and the idle window
 * has passed.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.ClickStyle
import com.dornetec.simcdu.core.ClickVolume
import com.dornetec.simcdu.core.KeySoundSynth
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.random.Random

/**
 * Desktop keyboard clicks. Sounds are produced by [KeySoundSynth] and mixed into one
 * [SourceDataLine] by a dedicated high-priority daemon thread that is started when a sound
 * plays and exits after [IDLE_NS] without sounds. The line is fed in short chunks.
 *
 * A separate **detent** pool plays the wheel-notch tick ([KeySoundSynth.renderDetent]) with
 * random variation. Bursts are capped at [MAX_DETENTS].
 *
 * `enabled` / `style` / `level` are read on each call, so flipping the setting takes effect
 * immediately. Key sounds render lazily on the first keystroke and again only when the style
 * changes.
 */
class DesktopKeyFeedback(
    private val enabled: () -> Boolean,
    private val style: () -> ClickStyle,
    private val level: () -> Int,
) {
    /**
     * The style the current buffers were rendered for. It is compared by identity, so a different
     * but equal style object triggers a re-render.
     */
    private var builtFor: ClickStyle? = null

    // Several down + up variants, picked at random.
    @Volatile private var downBuffers: List<FloatArray> = emptyList()
    @Volatile private var upBuffers: List<FloatArray> = emptyList()
    // Wheel-detent pool, rendered lazily on first use.
    private val detentSounds by lazy { List(DETENT_VOICES) { KeySoundSynth.renderDetent(it, RATE) } }
    private var lastDown = -1
    private var lastDetent = -1
    // Continuous detent slot: distinct per fire so fast spinning overlaps instead of truncating.
    private var nextDetentSlot = 0

    private val mixer = Mixer()

    /**
     * Re-renders both variant lists only when the style object changes: physical styles get 4
     * variants and others get 1. Empty renders are dropped, so a style can end up with no buffers,
     * and then `key` plays nothing. `lastDown` is reset because its index referred to the previous
     * list.
     */
    private fun ensureBuffers(s: ClickStyle) {
        if (builtFor === s) return
        builtFor = s
        val variants = if (s.isPhysical) 4 else 1
        downBuffers = (0 until variants).map { KeySoundSynth.render(s, false, it, RATE) }
            .filter { it.isNotEmpty() }
        upBuffers = (0 until variants).map { KeySoundSynth.render(s, true, it, RATE) }
            .filter { it.isNotEmpty() }
        lastDown = -1
    }

    fun key(down: Boolean) {
        if (!enabled()) return
        ensureBuffers(style())
        if (down) {
            val bufs = downBuffers
            if (bufs.isEmpty()) return
            var i = Random.nextInt(bufs.size)
            // A repeat is bumped rather than redrawn. For example, with 4 buffers, `lastDown` 3
            // and a draw of 3, `i` becomes (3+1)%4 = 0.
            if (bufs.size > 1 && i == lastDown) i = (i + 1) % bufs.size  // no immediate repeat
            lastDown = i
            mixer.play(bufs[i], 0)
        } else {
            // Key-up: a random up variant in slot 1.
            upBuffers.takeIf { it.isNotEmpty() }?.let { mixer.play(it.random(), 1) }
        }
    }

    /**
     * One or more wheel-notch detent ticks, summed into a single buffer and played through the
     * mixer in a rotating detent slot, so consecutive calls overlap instead of cutting each
     * other off. Capped at [MAX_DETENTS]; shares the keyboard volume.
     */
    fun detent(count: Int) {
        if (!enabled()) return
        // A count of zero or less still plays one tick, and counts above 4 play 4.
        val n = count.coerceIn(1, MAX_DETENTS)
        // Build one sum buffer: each detent is a random variation (not repeating the previous
        // one) at a small fixed offset.
        val gap = DETENT_SPACING_MS * RATE / 1000
        val sounds = detentSounds
        // For n = 3 this is 2*480 plus the longest tick's length, so the last tick, starting at
        // sample 960, fits even if it is the longest.
        val len = gap * (n - 1) + sounds.maxOf { it.size }
        val buf = FloatArray(len)
        for (k in 0 until n) {
            var v = Random.nextInt(sounds.size)
            if (v == lastDetent) v = (v + 1) % sounds.size
            lastDetent = v
            val s = sounds[v]
            val off = k * gap
            // Overlapping ticks are added without scaling, and clipping happens only at conversion
            // in `Mixer.run`.
            for (j in s.indices) buf[off + j] += s[j]  // unity gain
        }
        // Uses slots 2 to 5. For example, `nextDetentSlot` 3 plays in slot 5, and the next call
        // wraps to slot 2.
        mixer.play(buf, 2 + nextDetentSlot)
        nextDetentSlot = (nextDetentSlot + 1) % DETENT_VOICES
    }

    // Plays a key-down click with the current settings.
    fun preview() = key(true)

    /** Mixes up to [VOICES] slots into one line on a writer thread that only runs while
     *  sounds were played recently, exits when idle, and restarts on demand. */
    private inner class Mixer {
        private val lock = Object()
        private var running = false
        private val sound = arrayOfNulls<FloatArray>(VOICES)
        private val pos = IntArray(VOICES)
        private val gain = FloatArray(VOICES)
        private var lastSoundAt = 0L

        fun play(buf: FloatArray, slot: Int) {
            // The gain is taken from `level()` when play is called, so a volume change does not
            // alter a sound already playing.
            val g = ClickVolume.gain(level())
            synchronized(lock) {
                sound[slot] = buf  // a new sound replaces the one in its slot; different slots overlap
                pos[slot] = 0
                gain[slot] = g
                lastSoundAt = System.nanoTime()
                lock.notifyAll()
                // Only one writer thread runs at a time. `running` is checked and set under the
                // lock here, and the thread clears it under the same lock just before it exits. A
                // play call therefore either lands before that final check and keeps the thread
                // alive, or sees `false` and starts a new thread.
                if (!running) {
                    running = true
                    Thread({ run() }, "key-clicks").apply { isDaemon = true; priority = Thread.MAX_PRIORITY }.start()
                }
            }
        }

        private fun run() {
            // 48 kHz, 16-bit, mono, signed, little-endian.
            val format = AudioFormat(RATE.toFloat(), 16, 1, true, false)
            val line: SourceDataLine = try {
                // The line buffer is CHUNK*8 = 1920 bytes, which is 960 frames or 20 ms.
                AudioSystem.getSourceDataLine(format).apply { open(format, CHUNK * 8); start() }
            } catch (e: Exception) {
                // No audio line available: drop the pending sounds and reset `running`,
                // so a later click tries again.
                System.err.println("No audio output for the key clicks: ${e.message}")
                synchronized(lock) { running = false; sound.fill(null) }
                return
            }
            val mix = FloatArray(CHUNK)
            val bytes = ByteArray(CHUNK * 2)
            try {
                while (true) {
                    synchronized(lock) {
                        // The thread exits only when every slot is empty and more than `IDLE_NS`
                        // has passed since the last play. Until then it keeps writing silent
                        // chunks, and the blocking write paces the loop at real time.
                        if (sound.all { it == null }) {
                            if (System.nanoTime() - lastSoundAt > IDLE_NS) { running = false; return }
                        }
                        mix.fill(0f)
                        for (s in 0 until VOICES) {
                            val b = sound[s] ?: continue
                            val g = gain[s]
                            var p = pos[s]
                            var i = 0
                            // Copies up to `CHUNK` samples from the slot's position, scaled by
                            // that slot's gain.
                            while (i < CHUNK && p < b.size) { mix[i] += b[p] * g; i++; p++ }
                            // A finished sound frees its slot, and an unfinished one resumes from
                            // `p` in the next chunk.
                            if (p >= b.size) sound[s] = null else pos[s] = p
                        }
                    }
                    for (i in 0 until CHUNK) {
                        // Clamps, then scales to 16 bits. For example, 0.5 becomes 16383.
                        val v = (mix[i].coerceIn(-1f, 1f) * 32767).toInt()
                        // The low byte comes first, then the high byte, matching the little-endian
                        // format.
                        bytes[i * 2] = v.toByte()
                        bytes[i * 2 + 1] = (v shr 8).toByte()
                    }
                    // The write happens outside the lock, so `play` is not held up while the line
                    // blocks.
                    line.write(bytes, 0, bytes.size)
                }
            } catch (e: Exception) {
                // The line failed while writing: as when it can't be opened, the pending sounds
                // are dropped and `running` is reset, so a later click starts a new thread.
                synchronized(lock) { running = false; sound.fill(null) }
            } finally {
                // Lets the buffered audio play out before closing. This runs on the idle exit and
                // when the write throws.
                line.drain()
                line.close()
            }
        }
    }

    private companion object {
        const val RATE = 48000
        /**
         * 240 samples is 5 ms at `RATE`.
         */
        const val CHUNK = 240
        // Slots 0/1: key down/up; 2..5: the detent round-robin.
        const val DETENT_VOICES = 4
        /**
         * This must be at least 2 + `DETENT_VOICES`, because detent slots reach index 5.
         */
        const val VOICES = 6
        // Offset between the detents of one burst.
        const val DETENT_SPACING_MS = 10
        const val MAX_DETENTS = 4
        // The mixer thread exits after this long without sounds.
        const val IDLE_NS = 5_000_000_000L
    }
}
