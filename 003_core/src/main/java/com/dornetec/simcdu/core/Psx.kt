/*
 * Defines a default port, fixed index constants, the wanted Qs, Qi and Qh index sets, and a
 * host:port parser.
 */
package com.dornetec.simcdu.core

object Psx {
    const val DEFAULT_PORT = 10747
    const val TALK_QH = 410
    const val TALK_RT = 26
    const val PIN2PROG_QI = 248
    const val NG_FMC_BIT = 8192

    /** Qs variables: every CDU line's text and colour, plus each RCP's display and memory. */
    val wantedQs: Set<Int> = buildSet {
        for (side in CduSide.entries) {
            // Each of 15 lines per side adds its textQs and colourQs index, and the set drops any
            // duplicates.
            for (i in 0 until 15) {
                add(side.textQs(i))
                add(side.colourQs(i))
            }
        }
        for (r in RcpSide.entries) {
            add(r.displayQs)
            add(r.memoryQs)
        }
    }

    /**
     * Set union appends each RCP's indicatorsQi index to the fixed ones.
     */
    val wantedQi: Set<Int> =
        setOf(86, 87, 88, 89, 90, 91, PIN2PROG_QI) + RcpSide.entries.map { it.indicatorsQi }

    val wantedQh: Set<Int> = setOf(404, 405, 406, 8, 11, 12)

    /**
     * Splits "host:port". The port is only taken when the text has exactly one colon and the
     * value is in 1..65535; otherwise the whole trimmed text is returned with a null port.
     */
    fun splitEndpoint(s: String): Pair<String, Int?> {
        val t = s.trim()
        val c = t.lastIndexOf(':')
        // Requiring the first and last colon to coincide rejects multi-colon text, so "::1" comes
        // back whole with a null port.
        if (c >= 0 && t.indexOf(':') == c) {
            val n = t.substring(c + 1).trim().toIntOrNull()
            if (n != null && n in 1..65535) {
                return t.substring(0, c).trim() to n
            }
        }
        return t to null
    }
}
