/*
 * Names the three radio panels, each with a one-letter code, a title and fixed integer identifiers
 * for each data group.
 */
package com.dornetec.simcdu.core

/** Radio panel side. */
enum class RcpSide(val code: String) {
    LEFT("L"), CENTER("C"), RIGHT("R");

    val title: String
        get() = when (this) {
            LEFT -> "COM 1"
            RIGHT -> "COM 2"
            CENTER -> "COM 3"
        }

    /**
     * Each identifier group runs consecutively in LEFT, CENTER, RIGHT order, as in 458, 459, 460.
     * The titles instead number LEFT, RIGHT, CENTER as COM 1, 2, 3.
     */
    val displayQs: Int
        get() = when (this) {
            LEFT -> 458
            RIGHT -> 460
            CENTER -> 459
        }

    val memoryQs: Int
        get() = when (this) {
            LEFT -> 106
            RIGHT -> 108
            CENTER -> 107
        }

    val rotaryQs: Int
        get() = when (this) {
            LEFT -> 109
            RIGHT -> 111
            CENTER -> 110
        }

    val switchesQh: Int
        get() = when (this) {
            LEFT -> 407
            RIGHT -> 409
            CENTER -> 408
        }

    val indicatorsQi: Int
        get() = when (this) {
            LEFT -> 92
            RIGHT -> 94
            CENTER -> 93
        }
}
