/*
 * Tracks highlighted keys. on records the latest press time and a press count, and off decrements
 * that count. A released key stays in items until MINIMUM_MS after its last press, and the caller
 * must schedule expire for that.
 */
package com.dornetec.simcdu.ui.cdu

import com.dornetec.simcdu.core.Pt

/**
 * Keeps small driver touches visible even when they begin and end between compose frames
 * or last only a few milliseconds.
 */
internal class TouchHighlights<T> {
    private val since = HashMap<T, Long>()
    private val down = HashMap<T, Int>()

    val items: Set<T> get() = since.keys.toSet()

    fun on(key: T) {
        since[key] = System.nanoTime()
        down[key] = (down[key] ?: 0) + 1
    }

    /** @return milliseconds until [expire] may be called, or null when handled immediately. */
    fun off(key: T): Long? {
        // Only the last release starts the countdown. For example, a key held 40 ms returns 120 ms
        // still to show.
        val remaining = (down[key] ?: 1) - 1
        if (remaining > 0) {
            down[key] = remaining
            return null
        }
        down.remove(key)
        val heldMs = (System.nanoTime() - (since[key] ?: 0L)) / 1_000_000L
        val visibleMs = MINIMUM_MS - heldMs
        if (visibleMs <= 0L) since.remove(key)
        return visibleMs.takeIf { it > 0L }
    }

    fun expire(key: T) {
        // Skipped when the key was pressed again before expiry.
        if (down[key] == null) since.remove(key)
    }

    /**
     * A pointer moved to [at] (a mouse or pen when [interaction], else a finger). Every move drops
     * the released keys whose MINIMUM_MS is over, so no highlight outlasts a lost expire call.
     * @return true when [items] changed.
     */
    @Suppress("UNUSED_PARAMETER")
    fun moved(at: Pt, interaction: Boolean): Boolean {
        val now = System.nanoTime()
        return since.entries.removeIf { (key, t) ->
            down[key] == null && (now - t) / 1_000_000L >= MINIMUM_MS
        }
    }

    companion object {
        const val MINIMUM_MS = 160L
    }
}
