/*
 * Turns one received text line into a typed PsxMessage: lines without '=' are matched as whole
 * commands, and keyed lines are split at the first '=' and dispatched on the key.
 */
package com.dornetec.simcdu.core

/**
 * A single message received as one text line of the form `key=value` or a bare command.
 *
 * This only turns a raw line into a typed message; values are passed on as received.
 */
sealed interface PsxMessage {
    /** `Qsn=value` — a string value for index n. */
    data class Qs(val index: Int, val value: String) : PsxMessage

    /** `Qin=value` — an integer value for index n. */
    data class Qi(val index: Int, val value: Int) : PsxMessage

    /** `Qhn=value` — an integer value for index n. */
    data class Qh(val index: Int, val value: Int) : PsxMessage

    /** `id=value` */
    data class Id(val value: String) : PsxMessage

    /** `version=value` */
    data class Version(val value: String) : PsxMessage

    /** `loadN` — N is 1..3. */
    data class Load(val n: Int) : PsxMessage

    /** `exit` */
    data object Exit : PsxMessage

    /** Anything else, including malformed lines. */
    data object Other : PsxMessage

    companion object {
        /** Parses one received line. An empty line returns [Other]. */
        fun parse(line: String): PsxMessage {
            val eq = line.indexOf('=')
            // With no '=', only exact matches count, so "load4" or "Exit" become Other.
            if (eq < 0) return when (line) {
                "exit" -> Exit
                "load1" -> Load(1)
                "load2" -> Load(2)
                "load3" -> Load(3)
                else -> Other
            }
            val key = line.substring(0, eq)
            // Only the first '=' splits, so the value may itself contain '='.
            val value = line.substring(eq + 1)
            // Keys shorter than three characters, such as "Qs", skip the Q branch and end as Other
            // below.
            if (key.length >= 3 && key[0] == 'Q') {
                // The index is everything after the type letter, e.g. "Qi7=42" gives index 7 and
                // Qi(7, 42).
                val idx = key.substring(2).toIntOrNull() ?: return Other
                // A non-numeric value for 'i' or 'h', e.g. "Qh3=x", yields Other.
                return when (key[1]) {
                    's' -> Qs(idx, value)
                    'i' -> value.toIntOrNull()?.let { Qi(idx, it) } ?: Other
                    'h' -> value.toIntOrNull()?.let { Qh(idx, it) } ?: Other
                    else -> Other
                }
            }
            return when (key) {
                "id" -> Id(value)
                "version" -> Version(value)
                else -> Other
            }
        }
    }
}
