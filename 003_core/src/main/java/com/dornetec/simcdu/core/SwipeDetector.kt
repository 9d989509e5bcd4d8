/*
 * Reduces a touch path to one of four directions using only its first and last points; the points
 * between are ignored.
 */
package com.dornetec.simcdu.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Classifies a touch drag by the direction from its first to its last point.
 */
internal object SwipeDetector {
    enum class Dir { LEFT, RIGHT, UP, DOWN }

    /**
     * Classify a drag from [points] (the touch path, first..last). `null` for an empty path, one
     * shorter than [minLen], or one too diagonal. Dominantly horizontal -> [Dir.LEFT]/[Dir.RIGHT];
     * dominantly vertical -> [Dir.UP] (y decreasing) / [Dir.DOWN] (y increasing).
     */
    fun direction(points: List<Pt>, minLen: Double = 55.0): Dir? {
        val a = points.firstOrNull() ?: return null
        val b = points.last()
        val dx = b.x - a.x
        val dy = b.y - a.y
        val ax = abs(dx)
        val ay = abs(dy)
        // The larger axis must be at least 1.6 times the smaller, so dx 100 with dy 70 is rejected
        // because 100 < 112.
        if (max(ax, ay) < minLen || max(ax, ay) < 1.6 * min(ax, ay)) return null
        return if (ax > ay) (if (dx < 0) Dir.LEFT else Dir.RIGHT)
        else (if (dy < 0) Dir.UP else Dir.DOWN)
    }
}
