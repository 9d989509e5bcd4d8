/*
 * Estimates sunlight for a place and UTC instant in two independent ways. elevationDegrees gives
 * the solar elevation angle from days since J2000.0. windowBrightness splits the instant into UTC
 * day-of-year and seconds of day and hands them to daylightLevel. daylightLevel finds the day's sunrise and sunset
 * through sunAt and cosHour, then ramps a 0..1000 level by the distance to whichever event is
 * nearer.
 */
package com.dornetec.simcdu.core

import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

internal object SunLight {
    fun elevationDegrees(utcMillis: Double, latDeg: Double, lonDeg: Double): Double {
        val rad = PI / 180
        // Julian date of the instant minus 2451545.0, giving fractional days since J2000.0 noon,
        // which every angle series below is linear in.
        val n = utcMillis / 86400000.0 + 2440587.5 - 2451545.0
        // Kotlin % keeps the dividend's sign, so negative remainders are lifted into [0, 360);
        // wrap below does the same for Float.
        fun norm(x: Double): Double {
            val r = x % 360
            return if (r < 0.0) r + 360 else r
        }
        val meanLon = norm(280.460 + 0.9856474 * n)
        val g = norm(357.528 + 0.9856003 * n) * rad
        val lambda = (meanLon + 1.915 * sin(g) + 0.020 * sin(2 * g)) * rad
        val eps = (23.439 - 4.0e-7 * n) * rad
        val dec = asin(sin(eps) * sin(lambda))
        val ra = atan2(cos(eps) * sin(lambda), cos(lambda))
        val gmst = norm(280.46061837 + 360.98564736629 * n)
        val hourAngle = (gmst + lonDeg) * rad - ra
        val lat = latDeg * rad
        return asin(sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(hourAngle)) / rad
    }

    fun windowBrightness(utcMillis: Double, latDeg: Double, lonDeg: Double): Double {
        val d = Instant.ofEpochMilli(utcMillis.toLong()).atZone(ZoneOffset.UTC)
        // Milliseconds under a second are dropped, since daylightLevel only takes whole seconds of day.
        val daySeconds = d.hour * 3600 + d.minute * 60 + d.second

        return daylightLevel(latDeg.toFloat(), lonDeg.toFloat(), d.dayOfYear, daySeconds).toDouble()
    }

    /** Difference a - b in seconds of day, taken across midnight when that is shorter. */
    private fun wrappedDiff(a0: Int, b0: Int): Int {
        var a = a0
        var b = b0
        // Example: a=100, b=86000 differ by more than half a day, so a becomes 86500 and the
        // result is 500 rather than -85900.
        if (abs(a - b) > 43200) {
            if (a < b) a += 24 * 3600 else b += 24 * 3600
        }

        return a - b
    }

    /** Daylight level 0..1000 for the given place and time of day (UTC). */
    fun daylightLevel(lat: Float, lon: Float, dayOfYear: Int, daySeconds: Int): Float {
        val r = (PI / 180.0).toFloat()

        var latitude = lat
        val n: Float = dayOfYear + daySeconds.toFloat() / 86400
        val lngHour: Float = lon / 15

        var t: Float
        var h: Float

        // The rising estimate is taken at 06:00 local mean time, with longitude turned into hours
        // at 15° each; sunset below uses 18:00.
        val rise = sunAt(r, n + (6 - lngHour) / 24)
        // cosH is -tan(dec)·tan(lat), the cosine of the hour angle where the sun crosses the
        // geometric horizon.
        var cosH = cosHour(r, rise.sinDec, rise.cosDec, latitude)
        var polarCorrection = 0f
        val summerHalf = !(n < 79.0f || n > 266.0f)
        // Near polar day or night the correction grows with |cosH|, e.g. cosH 0.8 gives 500, and
        // its sign depends on whether n lies between days 79 and 266.
        if (cosH > 0.6f) {
            val f = clamp1000((cosH - 0.6f) * 2500)
            polarCorrection = if (summerHalf) f else -f
        } else if (cosH < -0.6f) {
            val f = clamp1000((cosH + 0.6f) * -2500)
            polarCorrection = if (summerHalf) f else -f
        }
        // Keeps cos(latitude) away from zero for the sunset cosHour call.
        if (latitude > 89.9999f) {
            latitude = 89.9999f
        } else if (latitude < -89.9999f) {
            latitude = -89.9999f
        }
        // Outside [-1, 1] the sun never crosses the horizon that day: 0 when it stays below, 1000
        // when it stays above.
        if (cosH > +1f) return 0f
        if (cosH < -1f) return 1000f

        h = (360 - ((acos(cosH) / r))) / 15f
        t = h + rise.ra - 0.06571f * rise.t - 6.622f

        // Adding 24 and taking % again lands in [0, 24), e.g. -3 becomes 21.
        var ut: Float = (t - lngHour) % 24
        ut += 24f
        ut %= 24.0f
        val sunriseSec: Int = (ut * 3600.0f).toInt()

        val set = sunAt(r, n + (18 - lngHour) / 24)
        cosH = cosHour(r, set.sinDec, set.cosDec, latitude)

        // Stays 0, midnight, when the sunset hour angle is undefined.
        var sunsetSec = 0
        if (!(cosH < -1 || cosH > 1)) {
            h = (acos(cosH) / r) / 15f
            t = h + set.ra - 0.06571f * set.t - 6.622f
            ut = (t - lngHour) % 24
            ut += 24f
            ut %= 24.0f
            sunsetSec = (ut * 3600.0f).toInt()
        }


        // sinceDawn counts seconds since 45 minutes before sunrise and untilSunset seconds left until sunset, each
        // taken across midnight when shorter.
        var sinceDawn: Float = -wrappedDiff(sunriseSec, daySeconds + 45 * 60).toFloat()

        var untilSunset: Float = wrappedDiff(sunsetSec, daySeconds).toFloat()

        // The nearer event decides; dividing by 3 ramps 0..1000 over 3000 s, e.g. 600 s before
        // sunset gives 200, and the polar correction is added in the north, subtracted in the
        // south.
        if (abs(sinceDawn) < abs(untilSunset)) {
            sinceDawn = sinceDawn / 3f
            sinceDawn = clamp1000(sinceDawn)
            sinceDawn = if (latitude < 0) sinceDawn - polarCorrection else sinceDawn + polarCorrection
            return clamp1000(sinceDawn)
        } else {
            untilSunset = untilSunset / 3f
            untilSunset = clamp1000(untilSunset)
            untilSunset = if (latitude < 0) untilSunset - polarCorrection else untilSunset + polarCorrection
            return clamp1000(untilSunset)
        }
    }

    /**
     * ra is in hours, the declination is kept as sine and cosine, and t is the day number sunAt
     * was evaluated at.
     */
    private class Sun(
        val ra: Float,
        val sinDec: Float,
        val cosDec: Float,
        val t: Float
    )

    private fun clamp1000(f: Float): Float {
        return min(1000.0f, max(0f, f))
    }

    private fun cosHour(r: Float, sinDec: Float, cosDec: Float, lat: Float): Float {
        return (-sinDec) * sin(lat * r) / ((cosDec * cos(lat * r)))
    }

    private fun wrap(x: Float): Float {
        var v = x % 360f
        v += 360f
        return v % 360f
    }

    private fun sunAt(r: Float, t: Float): Sun {
        var ra: Float
        var sinDec: Float
        var cosDec: Float
        var m: Float = (0.9856f * t - 3.289f)

        val lo = wrap(m + 1.916f * sin(m * r) + 0.020f * sin(2 * m * r) + 282.634f)

        ra = wrap(atan(0.91764f * tan(lo * r)) / r)
        sinDec = 0.39782f * sin(lo * r)
        cosDec = cos(asin(sinDec))

        // atan only returns ±90°, so ra is moved into lo's quadrant: lo 200° gives about 18.5°,
        // offset 180°, ra 198.5°, then 13.23 h.
        val quadL = ((lo / 90).toInt() * 90f)
        val quadRA = ((ra / 90).toInt() * 90f)
        ra += quadL - quadRA
        ra /= 15f

        return Sun(ra, sinDec, cosDec, t)
    }
}
