/*
 * Chooses a companion CDU side by walking a fixed preference order.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduSide

/** Picks the companion unit shown alongside a given CDU side. */
object SecondUnit {
    /** The unit's companion, or null when it has none available. */
    fun pick(units: List<CduSide>, first: CduSide): CduSide? {
        // LEFT prefers RIGHT then CENTER, and any other side tries LEFT first; for example, CENTER
        // with units [LEFT, RIGHT] gives LEFT.
        val order = when (first) {
            CduSide.LEFT -> listOf(CduSide.RIGHT, CduSide.CENTER)
            else -> listOf(CduSide.LEFT, CduSide.RIGHT, CduSide.CENTER)
        }
        // Skips the first side itself, so RIGHT never picks RIGHT, and returns null when no
        // candidate is present in units.
        return order.firstOrNull { it != first && it in units }
    }
}
