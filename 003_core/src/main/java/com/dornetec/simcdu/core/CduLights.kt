/*
 * Wraps the annunciator bits in an inline value class so that lights can be tested by name.
 */
package com.dornetec.simcdu.core

/**
 * CDU annunciator bitmask. Each bit has a name in the companion; call sites
 * read [CduLights.isOn] rather than doing raw bit arithmetic.
 */
@JvmInline
value class CduLights(val bits: Int) {
    /**
     * The infix and binds tighter than ==, so this masks first; bits 9 contains MSG (8) since 9
     * and 8 = 8.
     */
    operator fun contains(l: CduLights) = bits and l.bits == l.bits
    /** Lit when its own bit is set or the MDT bit is set. */
    fun isOn(l: CduLights) = contains(l) || contains(MDT)

    companion object {
        val EXEC = CduLights(1); val DSPY = CduLights(2); val FAIL = CduLights(4)
        val MSG = CduLights(8); val OFST = CduLights(16)
        // When this bit is set, isOn reports every light as lit.
        val MDT = CduLights(8192)
    }
}
