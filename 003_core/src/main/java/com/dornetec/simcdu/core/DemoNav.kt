/*
 * Shared helpers for formatting, rounding and strict parsing. fmt makes %f round half-even from a
 * Double's exact binary value, and the parsers accept only plain signed decimals.
 */
package com.dornetec.simcdu.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

private val CONVERSION = Regex("%[-#+ 0,(]*\\d*(?:\\.(\\d+))?([a-zA-Z%])")

// Locale.ROOT formatter: finite Doubles bound to %f are first turned into exact BigDecimals rounded
// half-even to the requested precision (6 if none is given).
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

/*
 * Holds a fixed demo flight, its fix and airport database and the calculations a flight display
 * needs: great-circle geometry, a standard-atmosphere speed model, a wind table and text
 * formatting for positions, altitudes and times. Everything lives in one stateless object, so
 * callers can use any function in any order. The route() legs are built first, then turned into
 * the fixes lookup together with the airports and REGHI. The geometry functions work in degrees
 * and nautical miles and convert to radians inside.
 */
/**
 * Navigation model: flight plans, geodesy, winds, fix database.
 */
object DemoNav {
    const val ORIGIN = "TNCC"
    const val DESTINATION = "EHAM"
    const val FLIGHT_NUMBER = "SQ47"
    const val CO_ROUTE = "TNCCEHAM01"
    const val DEST_RUNWAY = "RW06"
    /**
     * Same position that fixes stores under the ident REGHI.
     */
    val startFrom = Point(48.0, -8.0)

    val stars = listOf("BLUF1A", "DENU3A", "HELE2A", "LAMS2A", "MOLI2A", "NORK2A", "PUTT1A", "REDF1A", "SUGO3A")
    val approaches =
        listOf("ILS 06", "ILS 18C", "ILS 18R", "ILS 22", "ILS 27", "ILS 36C", "ILS 36R", "RNV 06", "RNV 18C", "RNV 18R")

    data class Point(val lat: Double, val lon: Double)

    data class Fix(val ident: String, val pos: Point, val isAirport: Boolean = false, val elevation: Int = 0)

    /**
     * Each entry is a nested pair ((ident, position), elevation), so the map destructures the
     * outer pair and reads the ident and position from the inner one.
     */
    val airports: List<Fix> = listOf(
        "LFRB" to Point(48.4478, -4.4185) to 325, "LFRJ" to Point(48.5303, -4.1517) to 348,
        "LFRT" to Point(48.5378, -2.8544) to 453, "LFRD" to Point(48.5877, -2.0800) to 219,
        "LFRN" to Point(48.0695, -1.7348) to 124, "LFRK" to Point(49.1733, -0.4500) to 256,
        "LFRC" to Point(49.6501, -1.4703) to 459, "EGJJ" to Point(49.2079, -2.1955) to 277,
        "LFRG" to Point(49.3653, 0.1543) to 479, "LFOH" to Point(49.5339, 0.0881) to 313,
        "LFOP" to Point(49.3842, 1.1748) to 512, "LFOB" to Point(49.4544, 2.1128) to 359,
        "LFPG" to Point(49.0097, 2.5479) to 392, "LFPO" to Point(48.7233, 2.3794) to 291,
        "LFAT" to Point(50.5175, 1.6206) to 36, "LFQQ" to Point(50.5633, 3.0869) to 157,
        "EBOS" to Point(51.1989, 2.8622) to 13, "EBBR" to Point(50.9014, 4.4844) to 184,
        "EBAW" to Point(51.1894, 4.4603) to 39, "EHRD" to Point(51.9569, 4.4372) to -15,
        "EHAM" to Point(52.3086, 4.7639) to -11, "EHEH" to Point(51.4501, 5.3745) to 74,
        "EHBK" to Point(50.9117, 5.7701) to 375, "EGKK" to Point(51.1481, -0.1903) to 202,
        "EGLL" to Point(51.4700, -0.4543) to 83, "LFRS" to Point(47.1532, -1.6107) to 90,
        "TNCC" to Point(12.1889, -68.9598) to 29
    ).map { (identPos, elev) -> Fix(identPos.first, identPos.second, true, elev) }

    /**
     * Route legs go in first, and the !in check keeps only the first leg for a repeated ident such
     * as SPL or CH. VECTORS is never added. Airports are put last, so an airport replaces any
     * route fix with the same ident.
     */
    val fixes: Map<String, Fix> = buildMap {
        for (l in route()) if (l.ident != "VECTORS" && l.ident !in this) put(l.ident, Fix(l.ident, l.pos))
        put("REGHI", Fix("REGHI", startFrom))
        for (a in airports) put(a.ident, a)
    }

    /**
     * Returns null for any ident that is not a route fix, REGHI or an airport.
     */
    fun fix(ident: String) = fixes[ident]

    const val EARTH_NM = 3440.065
    private fun rad(d: Double) = d * PI / 180
    private fun deg(r: Double) = r * 180 / PI

    /** Great circle, nautical miles (haversine). */
    fun distance(a: Point, b: Point): Double {
        val la1 = rad(a.lat); val la2 = rad(b.lat)
        val dLa = la2 - la1; val dLo = rad(b.lon - a.lon)
        val h = sin(dLa / 2) * sin(dLa / 2) +
            cos(la1) * cos(la2) * sin(dLo / 2) * sin(dLo / 2)
        // Clamping sqrt(h) to 1.0 stops rounding error from pushing asin out of its domain and
        // returning NaN for near-antipodal points.
        return 2 * asin(min(1.0, sqrt(h))) * EARTH_NM
    }

    /** Initial true course [deg], 0 = north. */
    fun course(a: Point, b: Point): Double {
        val la1 = rad(a.lat); val la2 = rad(b.lat); val dLo = rad(b.lon - a.lon)
        val y = sin(dLo) * cos(la2)
        val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dLo)
        // atan2 gives -180..180, and adding 360 before the remainder maps this to 0..360. For
        // example, -90 becomes 270.
        return (deg(atan2(y, x)) + 360) % 360
    }

    /** Great-circle interpolation (spherical). */
    fun interpolate(a: Point, b: Point, f: Double): Point {
        val d = distance(a, b) / EARTH_NM
        // Coincident points would make sin(d) zero in the weights below, so the start point is
        // returned instead.
        if (d <= 1e-9) return a
        val la1 = rad(a.lat); val lo1 = rad(a.lon); val la2 = rad(b.lat); val lo2 = rad(b.lon)
        // These are the spherical linear interpolation weights: f = 0 gives exactly a, f = 1 gives
        // b, and 0.5 gives the great-circle midpoint. The blend is done on unit vectors and then
        // turned back into latitude and longitude.
        val ca = sin((1 - f) * d) / sin(d); val cb = sin(f * d) / sin(d)
        val x = ca * cos(la1) * cos(lo1) + cb * cos(la2) * cos(lo2)
        val y = ca * cos(la1) * sin(lo1) + cb * cos(la2) * sin(lo2)
        val z = ca * sin(la1) + cb * sin(la2)
        return Point(deg(atan2(z, sqrt(x * x + y * y))), deg(atan2(y, x)))
    }

    /** Great-circle destination from point by true course [deg] and distance NM. */
    fun project(p: Point, crs: Double, dist: Double): Point {
        val d = dist / EARTH_NM
        val la1 = rad(p.lat); val lo1 = rad(p.lon); val c = rad(crs)
        val la2 = asin(sin(la1) * cos(d) + cos(la1) * sin(d) * cos(c))
        val lo2 = lo1 + atan2(sin(c) * sin(d) * cos(la1), cos(d) - sin(la1) * sin(la2))
        return Point(deg(la2), deg(lo2))
    }

    /**
     * Variation grows linearly with longitude: 0.5 at 0 degrees, -0.46 at -8, and about 1.07 at
     * 4.76.
     */
    fun variation(p: Point) = 0.5 + 0.12 * p.lon

    /**
     * Subtracts variation, rounds, then wraps the result into 1..360 so that north reads 360,
     * never 0. For example, true 0.0 at longitude 10 has variation 1.7 and gives -1.7, which
     * rounds to -2 and wraps to 358.
     */
    fun magnetic(trueCourse: Double, at: Point): Int {
        var m = (trueCourse - variation(at)).roundInt()
        while (m <= 0) m += 360
        while (m > 360) m -= 360
        return m
    }

    fun latLon(p: Point) = lat(p.lat) + " " + lon(p.lon)

    fun lat(v: Double): String {
        // Minutes are kept to one decimal. Scaling by 10 before rounding and dividing after keeps
        // a single tenth digit.
        val a = abs(v); var d = a.toInt(); var m = ((a - d) * 60 * 10).rounded() / 10
        // Rounding can reach 60 minutes. For example, 48.99999 gives 59.9994 minutes, which rounds
        // to 60.0, so the value carries into 49 degrees 0.0 minutes.
        if (m >= 60) { m = 0.0; d += 1 }
        return (if (v >= 0) "N" else "S") + fmt("%02do%04.1f", d, m)
    }

    fun lon(v: Double): String {
        // Same degree and minute split and carry as lat, but the degrees are padded to three
        // digits.
        val a = abs(v); var d = a.toInt(); var m = ((a - d) * 60 * 10).rounded() / 10
        if (m >= 60) { m = 0.0; d += 1 }
        return (if (v >= 0) "E" else "W") + fmt("%03do%04.1f", d, m)
    }

    /**
     * At or above the transition the value shows as a flight level, with +50 rounding the hundreds
     * to the nearest: 35950 ft gives FL360. Below it, plain feet are right-aligned in five
     * characters.
     */
    fun altText(ft: Int, transition: Int = 5000) =
        if (ft >= transition) fmt("FL%03d", (ft + 50) / 100)
        else ft.toString().padStart(5)

    /**
     * Mach is written as three thousandths digits after the point, so 0.78 becomes .780.
     */
    fun machText(m: Double) = fmt(".%03d", (m * 1000).roundInt())

    fun zulu(t: Double): String {
        // t is divided by 60 into whole minutes and wrapped at 1440, the minutes in a day. The
        // output is HHMM, so t = 45000 gives 750 minutes and then 1230.
        val m = (t / 60).toInt() % 1440
        return fmt("%02d%02d", m / 60, m % 60)
    }

    // ---- standard atmosphere (ISA) ----
    fun temperatureK(ft: Double) =
        if (ft < 36089) 288.15 - 0.0019812 * ft else 216.65

    /**
     * Below 36089 ft the ratio comes from the temperature lapse; above it the ratio decays
     * exponentially from 0.223361. Both branches give about 0.2234 at 36089 ft, so the curve is
     * continuous there.
     */
    fun pressureRatio(ft: Double): Double =
        if (ft < 36089) (temperatureK(ft) / 288.15).pow(5.25588)
        else 0.223361 * exp(-(ft - 36089) / 20806)

    /**
     * At 288.15 K this gives about 661.5 kt, the same constant the two conversions below divide
     * by.
     */
    fun soundKt(ft: Double) = 38.967854 * sqrt(temperatureK(ft))

    /**
     * Converts CAS to impact pressure, scales it by the pressure ratio and solves for Mach. At sea
     * level the ratio is 1, so a CAS of 661.4786 kt gives exactly Mach 1. The exponents 3.5 and
     * 0.2857 are reciprocals.
     */
    fun machFromCas(cas: Double, ft: Double): Double {
        val qc = (1 + 0.2 * (cas / 661.4786).pow(2)).pow(3.5) - 1
        return sqrt(5 * ((qc / pressureRatio(ft) + 1).pow(0.2857142857142857) - 1))
    }

    /**
     * Exact inverse of machFromCas at the same altitude, so casFromMach(machFromCas(c, h), h)
     * returns c.
     */
    fun casFromMach(m: Double, ft: Double): Double {
        val qc = pressureRatio(ft) * ((1 + 0.2 * m * m).pow(3.5) - 1)
        return 661.4786 * sqrt(5 * ((qc + 1).pow(0.2857142857142857) - 1))
    }

    // ---- winds aloft ----
    data class Wind(val dir: Double, val kt: Double)

    // [alt ft, from-dir, speed kt]
    private val winds = listOf(
        doubleArrayOf(0.0, 171.0, 5.0), doubleArrayOf(3000.0, 171.0, 5.0),
        doubleArrayOf(11000.0, 216.0, 14.0), doubleArrayOf(19000.0, 236.0, 24.0),
        doubleArrayOf(28000.0, 254.0, 35.0), doubleArrayOf(37000.0, 248.0, 41.0),
        doubleArrayOf(45000.0, 250.0, 38.0)
    )

    fun wind(ft: Double): Wind {
        /**
         * Below 0 ft or above 45000 ft no row pair matches, so lo and hi stay the first and last
         * rows. The clamp on f below then holds the wind at the nearest end of the table.
         */
        var lo = winds[0]; var hi = winds[winds.size - 1]
        for (i in 0 until winds.size - 1) {
            // Rows share their boundary altitudes, so the last matching pair wins. Both pairs give
            // the same wind at a shared altitude.
            if (ft >= winds[i][0] && ft <= winds[i + 1][0]) { lo = winds[i]; hi = winds[i + 1] }
        }
        val f = if (hi[0] > lo[0]) max(0.0, min(1.0, (ft - lo[0]) / (hi[0] - lo[0]))) else 0.0
        val a = windVec(lo); val b = windVec(hi)
        /**
         * Blending is done on components, not on direction and speed. At 7000 ft, halfway between
         * 171/5 and 216/14, this gives about 205/8.9 kt rather than 193.5/9.5.
         */
        val x = a.first + (b.first - a.first) * f; val y = a.second + (b.second - a.second) * f
        return Wind((deg(atan2(x, y)) + 360) % 360, sqrt(x * x + y * y))
    }

    /** Wind component along track, kt; positive = tailwind. */
    fun tailwind(ft: Double, track: Double): Double {
        val w = wind(ft)
        // A wind from straight ahead gives cos 0, so the result is negative. For example, wind
        // 250/41 on track 250 gives -41.
        return -w.kt * cos(rad(w.dir - track))
    }

    /** Wind component across track, kt; positive = from right. */
    fun crosswind(ft: Double, track: Double): Double {
        val w = wind(ft)
        // A wind from 90 degrees right of the track gives sin 90, so the full speed comes back as
        // a positive value.
        return w.kt * sin(rad(w.dir - track))
    }

    /**
     * Components point toward the from-direction: x is east and y is north. This is why wind()
     * recovers the direction with atan2(x, y).
     */
    private fun windVec(w: DoubleArray): Pair<Double, Double> =
        Pair(w[2] * sin(rad(w[1])), w[2] * cos(rad(w[1])))

    // ---- route ----
    enum class AltType(val code: Char) { AT(' '), ABOVE('A'), BELOW('B') }

    /**
     * Fields are mutable, but route() builds new Leg objects on every call, so changing one list
     * does not touch another list or the fixes map.
     */
    data class Leg(
        val id: Int,
        var ident: String,
        var pos: Point,
        var via: String = "",
        var spd: Int? = null,        // speed limit kt
        var alt: Int? = null,        // altitude limit ft
        var altType: AltType = AltType.AT,
        var profileAlt: Int? = null, // altitude on the vertical profile
        var termSpd: Int? = null,    // speed constraint at the end of the leg
        var fixedCourse: Int? = null,// fixed leg course
        var fixedDist: Double? = null,
        var hold: Boolean = false,
        var gp: Double? = null,      // glide path angle
        var noDist: Boolean = false,
        var isRunway: Boolean = false
    )

    /**
     * The local n() pre-increments id, so legs are numbered from 1 in list order. The legs include
     * repeats of one fix: SPL appears again as a zero-distance hold, and CH appears as the
     * outbound and inbound ends of a course reversal. The final VECTORS leg has noDist set and no
     * profile altitude.
     */
    fun route(): List<Leg> {
        var id = 0
        fun n(
            ident: String, lat: Double, lon: Double, via: String = "", spd: Int? = null,
            alt: Int? = null, altType: AltType = AltType.AT, profileAlt: Int? = null,
            termSpd: Int? = null, fixedCourse: Int? = null, fixedDist: Double? = null,
            hold: Boolean = false, gp: Double? = null, noDist: Boolean = false,
            isRunway: Boolean = false
        ) = Leg(++id, ident, Point(lat, lon), via, spd, alt, altType, profileAlt, termSpd,
            fixedCourse, fixedDist, hold, gp, noDist, isRunway)
        return listOf(
            n("BADUR", 48.71083, -2.95111, via = "UN585"),
            n("KOKOS", 48.90694, -1.67611, via = "T120"),
            n("GALBO", 48.83806, -0.25, via = "UN491"),
            n("LGL", 48.79061, 0.53028, via = "UN491"),
            n("BUSUK", 48.85528, 0.71333, via = "UT176"),
            n("EVX", 49.03169, 1.22086, via = "UT176"),
            n("PODEM", 49.26139, 1.55306, via = "UN873"),
            n("SOMIL", 49.77028, 2.305, via = "UN873"),
            n("BELDI", 49.95556, 2.58444, via = "UN873"),
            n("LUMIL", 50.41972, 2.96944, via = "UY473", profileAlt = 36600),
            n("KUTEX", 50.59778, 3.11972, via = "UY873", profileAlt = 33900),
            n("BELOB", 50.70945, 3.21444, via = "UY873", profileAlt = 32200),
            n("DENUT", 51.23612, 3.65760, spd = 280, alt = 24000, altType = AltType.BELOW, profileAlt = 24000),
            n("HSD", 51.72272, 3.85818, via = "DENU1A", profileAlt = 17900),
            n("RIVER", 51.91276, 4.13259, profileAlt = 14800),
            n("D222O", 52.14752, 4.47612, via = "APPR TRANS", profileAlt = 10900),
            n("SPL", 52.33214, 4.74988, via = "APPR TRANS", alt = 7000, altType = AltType.ABOVE, profileAlt = 7000, termSpd = 240),
            n("SPL", 52.33214, 4.74988, via = "APPR TRANS", alt = 7000, altType = AltType.ABOVE, termSpd = 240, fixedDist = 0.0, hold = true),
            n("CH", 52.22062, 4.55760, via = "APPR TRANS", alt = 3000, altType = AltType.ABOVE, profileAlt = 3000, termSpd = 209, fixedCourse = 226, fixedDist = 10.0),
            n("CH/04", 52.14928, 4.54640, via = "APPR TRANS", profileAlt = 2950, termSpd = 189, fixedCourse = 185, fixedDist = 4.0),
            n("CH", 52.22062, 4.55760, via = "APPR TRANS", alt = 2000, altType = AltType.ABOVE, profileAlt = 2000, termSpd = 169, fixedCourse = 57, fixedDist = 13.0),
            n("EH609", 52.23445, 4.59583, via = "APPR TRANS", alt = 2000, altType = AltType.ABOVE, profileAlt = 2000, termSpd = 159, fixedCourse = 58, fixedDist = 2.0),
            n("EH616", 52.25361, 4.64528, via = "ILS06", spd = 160, alt = 1310, profileAlt = 1310, termSpd = 160, fixedCourse = 57, fixedDist = 2.0, gp = 3.0),
            n("RW06", 52.28913, 4.73729, via = "ILS06", alt = 40, profileAlt = 40, termSpd = 154, fixedCourse = 57, fixedDist = 4.0, gp = 3.0, isRunway = true),
            n("VECTORS", 52.80231, 6.14869, via = "MISSED APPR", alt = 2000, fixedCourse = 57, noDist = true)
        )
    }
}
