/*
 * Shared helpers for formatting, rounding and strict parsing. fmt makes %f round half-even from a
 * Double's exact binary value, and the parsers accept only plain signed decimals.
 */
package com.dornetec.simcdu.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

// Locale.ROOT formatter: finite Doubles bound to %f are first turned into exact BigDecimals rounded
// half-even to the requested precision (6 if none is given).
private val CONVERSION = Regex("%[-#+ 0,(]*\\d*(?:\\.(\\d+))?([a-zA-Z%])")

internal fun fmt(pattern: String, vararg args: Any?): String {
    val coerced = arrayOfNulls<Any>(args.size)
    var i = 0
    for (m in CONVERSION.findAll(pattern)) {
        // A %% conversion takes no argument, so it is skipped without advancing i.
        if (m.groupValues[2] == "%") continue
        if (i >= args.size) break
        val a = args[i]
        // Example: 2.675 is stored as 2.67499999…, so with %.2f the exact BigDecimal gives 2.67.
        coerced[i] = if (m.groupValues[2] == "f" && a is Double && a.isFinite())
            BigDecimal(a).setScale(m.groupValues[1].ifEmpty { "6" }.toInt(), RoundingMode.HALF_EVEN)
        else a
        i++
    }
    // Arguments beyond the matched conversions pass through unchanged.
    while (i < args.size) { coerced[i] = args[i]; i++ }
    return String.format(Locale.ROOT, pattern, *coerced)
}

// Half-away-from-zero rounding without a boxed BigDecimal.
internal fun Double.rounded(): Double {
    val a = abs(this)
    // Example: -2.5 gives a 2.5 and floor 2; the 0.5 fraction rounds up to 3, and the result is
    // -3.
    val r = floor(a).let { if (a - it >= 0.5) it + 1 else it }
    return if (this < 0) -r else r
}

internal fun Double.roundInt(): Int = rounded().toInt()

/**
 * Exponent, NaN or padded forms fail the regex and return null before conversion.
 */
internal fun String.toNumberOrNull(): Double? =
    if (this.matches(Regex("[+-]?(\\d+\\.?\\d*|\\.\\d+)"))) toDoubleOrNull() else null

internal fun String.toIntStrict(): Int? =
    if (this.matches(Regex("[+-]?\\d+"))) toIntOrNull() else null
