/*
 * Simulates an aircraft flying a route supplied by DemoNav, both moving it along the plan and
 * predicting the rest of the flight. tick moves the aircraft along the first leg of the active
 * plan and sequences legs as the remaining distance runs out. It also switches from cruise to
 * descent and then to landed, and resets 30 seconds after landing. Edits go through modify, which
 * stores a copy as the pending mod; execute makes that copy active and erase drops it. predict
 * walks the plan returned by getPlan in 8 nm steps and fills per-leg predictions, top of descent
 * and destination. length, course, pathAlt and targetCas are shared by tick and predict, so both
 * read the same profile.
 */
package com.dornetec.simcdu.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Simulated FMS for demo mode.
 */
class DemoFlight {
    // ---- Types --------------------------------------------------------------
    sealed interface CrzSpeed {
        data object Econ : CrzSpeed
        data object Lrc : CrzSpeed
        data class Mach(val m: Int) : CrzSpeed // Mach x1000
        data class Cas(val c: Int) : CrzSpeed
    }

    enum class Phase { CRUISE, DESCENT, LANDED }

    /**
     * Mutable plan. tick and sequence change the active plan's legs in place, so edits must work
     * on a copy made with copy().
     */
    class Plan(
        var legs: MutableList<DemoNav.Leg>,
        var crzAlt: Int = 37000,
        var costIndex: Int = 80,
        var crzSpeed: CrzSpeed = CrzSpeed.Econ,
        var desSpeed: Int? = 280,
        var offset: String = "",
        var desNow: Boolean = false,
        var directFromPPOS: Boolean = false,
        var engineOut: Boolean = false,
        var zfw: Double = 240.0, // t
        var hold: MutableMap<String, String> = mutableMapOf(),
        var changed: MutableSet<String> = mutableSetOf(),
    ) {
        /**
         * Gives the copy its own legs list (each leg via its copy()), hold map and changed set, so
         * editing the copy leaves the source's collections unchanged.
         */
        fun copy() = Plan(
            legs = legs.map { it.copy() }.toMutableList(),
            crzAlt = crzAlt,
            costIndex = costIndex,
            crzSpeed = crzSpeed,
            desSpeed = desSpeed,
            offset = offset,
            desNow = desNow,
            directFromPPOS = directFromPPOS,
            engineOut = engineOut,
            zfw = zfw,
            hold = hold.toMutableMap(),
            changed = changed.toMutableSet(),
        )
    }

    /**
     * eta uses the same clock as time, fuel is in tonnes, and speed is display text, either a CAS
     * in knots or a Mach string.
     */
    data class Prediction(
        val eta: Double,
        val fuel: Double,
        val alt: Double,
        val speed: String,
        val windDir: Double,
        val windKt: Double,
    )

    data class TopOfDescent(val eta: Double, val dist: Double)

    data class Last(val ident: String, val time: Double, val alt: Double, val fuel: Double)

    // ---- State --------------------------------------------------------------
    private var nextId = 1000

    var active: Plan
        private set
    /**
     * Pending modification. It is null when there is nothing to execute, and getPlan shows it in
     * preference to active.
     */
    var mod: Plan? = null

    // Aircraft kinematics
    var pos: DemoNav.Point
        private set
    var legFrom: DemoNav.Point
        private set
    /**
     * legLen and rem are in nautical miles because tick subtracts gs * dt / 3600, with gs in knots
     * and dt in seconds.
     */
    var legLen: Double = 0.0
        private set
    var rem: Double = 0.0
        private set
    var alt: Double = 37000.0
        private set
    var vs: Double = 0.0
        private set
    var cas: Double = 0.0
        private set
    var mach: Double = 0.844
        private set
    var tas: Double = 0.0
        private set
    var gs: Double = 0.0
        private set
    var track: Double = 0.0
        private set
    var fuel: Double = 30.7
        private set
    /**
     * Counts up by exactly the amount fuel counts down each tick.
     */
    var fuelUsed: Double = 133.1
        private set
    var time: Double = START_TIME
        private set
    var phase: Phase = Phase.CRUISE
        private set
    var landedAt: Double? = null
        private set
    /**
     * The waypoint sequenced most recently, with the time, altitude and fuel at that moment.
     */
    var last: Last = START_LAST
        private set

    // Derived, rebuilt by [predict]
    var predictions: Map<Int, Prediction> = emptyMap()
        private set
    var topOfDescent: TopOfDescent? = null
        private set
    var destination: Prediction? = null
        private set

    init {
        active = Plan(DemoNav.route().toMutableList())
        pos = DemoNav.startFrom
        legFrom = DemoNav.startFrom
        // place needs active to be set, and predict reads the position and speeds that place sets.
        place()
        predict()
    }

    fun getPlan(): Plan = mod ?: active
    val grossWeight: Double get() = active.zfw + fuel
    val isOnGround: Boolean get() = phase == Phase.LANDED
    val activeLeg: DemoNav.Leg? get() = active.legs.firstOrNull()

    // ---- Performance model --------------------------------------------------
    val econMach: Double get() = econMach(active.costIndex)

    /**
     * Linear in cost index and clamped: CI 80 gives 0.844, CI 0 gives 0.816, and CI 200 gives
     * 0.886, which is capped to 0.870.
     */
    fun econMach(ci: Int): Double = minOf(0.870, maxOf(0.790, 0.844 + (ci - 80) * 0.00035))

    /**
     * With 240 t ZFW and 30.7 t fuel, gross weight is 270.7 and the raw value is 37900 - 0.9 * 80
     * = 37828 ft, before roundInt on hundreds and the multiply by 100.
     */
    val optAlt: Int get() = ((37900.0 + (269.8 - grossWeight) * 80) / 100).roundInt() * 100
    val maxAlt: Int
        get() = minOf(45100, ((40900.0 + (269.8 - grossWeight) * 80) / 100).roundInt() * 100)
    val engineOutMaxAlt: Int
        get() = ((35200.0 + (269.8 - grossWeight) * 100) / 100).roundInt() * 100

    /**
     * Returns tonnes per hour, because callers multiply by dt / 3600 or by hours. Climb and
     * descent use fixed rates. At 269.8 t, Mach 0.844 and 37000 ft the cruise branch gives exactly
     * 7.8.
     */
    fun fuelFlow(alt: Double, vs: Double, mach: Double, gw: Double): Double = when {
        vs > 300 -> 11.5
        vs < -300 -> if (alt < 10000) 2.6 else 1.5
        alt < 10000 -> 3.4
        else -> 7.8 * (gw / 269.8) * (mach / 0.844).pow(1.5) * (0.75 + 0.25 * alt / 37000)
    }

    val epr: Double
        get() = when (phase) {
            Phase.LANDED -> 1.0
            Phase.CRUISE -> if (vs > 300) 1.53 else 1.30 + 0.112 * (grossWeight / 269.8) * (mach / 0.844).pow(2.0) * (alt / 37000)
            Phase.DESCENT -> if (vs < -300) 1.0 else 1.18
        }

    // ---- Plan math ----------------------------------------------------------
    fun runwayIndex(p: Plan): Int? = p.legs.indexOfFirst { it.isRunway }.takeIf { it >= 0 }

    /**
     * When leg 0 is the leg being flown, it returns rem so predictions match tick's progress along
     * the leg. A first leg that is new or direct is measured straight from pos. fixedDist applies
     * only from the second leg on.
     */
    fun length(p: Plan, i: Int): Double {
        val l = p.legs[i]
        if (l.noDist) return 0.0
        if (i == 0) {
            if (p.directFromPPOS) return DemoNav.distance(pos, l.pos)
            if (l.id == active.legs.firstOrNull()?.id) return rem
            return DemoNav.distance(pos, l.pos)
        }
        l.fixedDist?.let { return it }
        return DemoNav.distance(p.legs[i - 1].pos, l.pos)
    }

    /**
     * Below 0.05 nm the from-to bearing is not usable, so the current track is used instead.
     */
    fun course(p: Plan, i: Int): Int {
        val l = p.legs[i]
        l.fixedCourse?.let { return it }
        val from: DemoNav.Point
        if (i == 0) {
            if (p.directFromPPOS) from = pos
            else if (l.id == active.legs.firstOrNull()?.id) from = legFrom
            else from = pos
        } else {
            from = p.legs[i - 1].pos
        }
        if (DemoNav.distance(from, l.pos) < 0.05) return DemoNav.magnetic(track, l.pos)
        return DemoNav.magnetic(DemoNav.course(from, l.pos), from)
    }

    /**
     * Sums legs 0 through i inclusive, measured from the aircraft. An index past the end returns
     * 0.
     */
    fun distanceTo(p: Plan, i: Int): Double {
        if (i >= p.legs.size) return 0.0
        var d = 0.0
        for (k in 0..i) d += length(p, k)
        return d
    }

    val distanceToGo: Double
        get() {
            val ri = runwayIndex(active) ?: return 0.0
            return distanceTo(active, ri)
        }

    /**
     * Builds (distance before runway, altitude) anchors by walking back from the runway, starting
     * from the field at 0 nm. acc includes leg i before leg i-1's profileAlt is read, so each
     * anchor sits at that fix's distance to the runway. With no runway it returns crzAlt, so
     * neither tick nor predict starts a descent.
     */
    fun pathAlt(p: Plan, toGo: Double): Double {
        val ri = runwayIndex(p) ?: return p.crzAlt.toDouble()
        val field = p.legs[ri].alt ?: 40
        val anchors = mutableListOf<Pair<Double, Double>>(0.0 to field.toDouble())
        var acc = 0.0
        var i = ri
        while (i >= 1) {
            acc += length(p, i)
            p.legs[i - 1].profileAlt?.let { anchors += acc to it.toDouble() }
            i--
        }
        if (anchors.size > 1) anchors.sortBy { it.first }
        for (k in 0 until anchors.size - 1) {
            val (d0, a0) = anchors[k]
            val (d1, a1) = anchors[k + 1]
            if (toGo <= d1) {
                // Linear interpolation. With a field at 40 ft and an anchor of 3000 ft at 10 nm,
                // toGo 5 gives 1520. Two anchors at the same distance take the farther anchor's
                // altitude.
                return if (d1 > d0) a0 + (a1 - a0) * (toGo - d0) / (d1 - d0) else a1
            }
        }
        // Beyond last anchor: extend at ~3deg.
        val (d, a) = anchors.last()
        // 303 ft per nm past the farthest anchor. An anchor of 10000 ft at 30 nm gives 13030 ft at
        // 40 nm.
        return a + (toGo - d) * 303.0
    }

    /**
     * The Cas case converts using the aircraft's current alt, even when predict calls this for a
     * different altitude.
     */
    fun targetMach(p: Plan): Double = when (val s = p.crzSpeed) {
        is CrzSpeed.Econ -> econMach(p.costIndex)
        is CrzSpeed.Lrc -> LRC_MACH
        is CrzSpeed.Mach -> s.m / 1000.0
        is CrzSpeed.Cas -> DemoNav.machFromCas(s.c.toDouble(), alt)
    }

    /**
     * In descent it uses desSpeed (290 when null), limited by the CAS of the target Mach above
     * 10500 ft, and 240 kt below that. The result is then capped by a ramp toward the leg's
     * termSpd. For example, a previous 240, a target of 210 and fraction 0.5 give a cap of 225.
     */
    private fun targetCas(p: Plan, alt: Double, descending: Boolean, legIndex: Int, fraction: Double): Double {
        var c: Double
        if (descending) {
            val des = p.desSpeed?.toDouble() ?: ECON_DES_CAS.toDouble()
            c = if (alt > 10500) minOf(des, DemoNav.casFromMach(targetMach(p), alt)) else 240.0
        } else {
            c = if (p.crzSpeed is CrzSpeed.Cas) (p.crzSpeed as CrzSpeed.Cas).c.toDouble()
            else DemoNav.casFromMach(targetMach(p), alt)
        }
        if (legIndex < p.legs.size) {
            val t = p.legs[legIndex].termSpd
            if (t != null) {
                val prev = if (legIndex > 0) (p.legs[legIndex - 1].termSpd ?: 240).toDouble() else 240.0
                c = minOf(c, prev + (t - prev) * fraction)
            }
        }
        return c
    }

    /**
     * Places the aircraft 75 nm before the first waypoint on the line from startFrom and sets
     * speeds directly, without the slew used in tick.
     */
    private fun place() {
        val p = active
        val to = p.legs[0].pos
        legFrom = DemoNav.startFrom
        legLen = DemoNav.distance(legFrom, to)
        rem = 75.0
        pos = DemoNav.interpolate(legFrom, to, 1 - rem / legLen)
        track = DemoNav.course(pos, to)
        mach = targetMach(p)
        cas = DemoNav.casFromMach(mach, alt)
        tas = mach * DemoNav.soundKt(alt)
        gs = tas + DemoNav.tailwind(alt, track)
    }

    // ---- Physics tick -------------------------------------------------------
    fun tick(dt: Double) {
        time += dt
        if (phase == Phase.LANDED) {
            val la = landedAt
            if (la != null && time - la > 30) reset()
            return
        }

        val p = active
        val d = distanceToGo
        val path = pathAlt(p, d)
        val crz = p.crzAlt.toDouble()
        // Descent starts when the path falls more than 50 ft below cruise, or when desNow is set
        // and the aircraft is more than 100 ft above the path. After that, phase keeps it in
        // descent.
        val descending = phase == Phase.DESCENT || path < crz - 50 || (p.desNow && alt > path + 100)
        if (descending && phase == Phase.CRUISE) phase = Phase.DESCENT

        val target = if (phase == Phase.DESCENT) minOf(alt, path) else crz
        val maxDn = if (phase == Phase.DESCENT) (if (p.desNow && alt > path + 100) 1250 else 4000) else 1500
        val maxUp = if (phase == Phase.DESCENT || abs(alt - crz) <= 50) 2000 else 1500
        // Rates are in ft/min, scaled to dt. For example, dt = 1 s with maxDn 4000 allows at most
        // about 66.7 ft down per tick.
        val dh = maxOf(-maxDn * dt / 60, minOf(maxUp * dt / 60, target - alt))
        vs = dh / dt * 60
        alt += dh

        val frac = if (legLen > 0.01) 1 - rem / legLen else 1.0
        val tc = targetCas(p, alt, phase == Phase.DESCENT, 0, frac)
        // CAS slews at most 1.5 kt/s down and 1 kt/s up toward the target.
        cas += maxOf(-1.5 * dt, minOf(1.0 * dt, tc - cas))
        mach = DemoNav.machFromCas(cas, alt)
        tas = mach * DemoNav.soundKt(alt)

        val leg0 = p.legs.firstOrNull()
        if (leg0 == null) {
            phase = Phase.LANDED
            landedAt = time
            return
        }
        track = if (DemoNav.distance(pos, leg0.pos) > 0.2) DemoNav.course(pos, leg0.pos) else track
        gs = maxOf(100.0, tas + DemoNav.tailwind(alt, track))
        var move = gs * dt / 3600
        fuel -= fuelFlow(alt, vs, mach, grossWeight) * dt / 3600
        fuelUsed += fuelFlow(alt, vs, mach, grossWeight) * dt / 3600

        // One tick can cross several fixes. Each sequenced leg uses up its remaining distance, and
        // the loop stops when sequence reports a landing.
        while (move >= rem) {
            move -= rem
            if (!sequence()) return
        }
        rem -= move
        val l = p.legs.firstOrNull() ?: return
        // Position is interpolated from where the leg started, and the fraction is clamped to
        // 0..1.
        pos = if (legLen > 0.01) {
            DemoNav.interpolate(legFrom, l.pos, max(0.0, min(1.0, 1 - rem / legLen)))
        } else l.pos
    }

    /**
     * Removes the flown leg from active and, when mod starts with the same id, from mod too, so a
     * pending edit stays aligned with the aircraft. Landing happens on a runway leg, when the next
     * leg has no distance, or when the route runs out.
     */
    private fun sequence(): Boolean {
        val done = active.legs.firstOrNull() ?: return false
        last = Last(done.ident, time, alt, fuel)
        pos = done.pos
        active.legs.removeAt(0)
        active.directFromPPOS = false
        mod?.let { m ->
            if (m.legs.firstOrNull()?.id == done.id) m.legs.removeAt(0)
        }
        val noNext = active.legs.firstOrNull()?.noDist ?: false
        if (done.isRunway || noNext || active.legs.isEmpty()) {
            phase = Phase.LANDED
            landedAt = time
            alt = (done.alt ?: 0).toDouble()
            gs = 0.0; tas = 0.0; cas = 0.0; vs = 0.0
            return false
        }
        startLeg(done.pos)
        return true
    }

    /**
     * Legs shorter than 0.01 nm become zero length. With rem at 0, tick's while loop then
     * sequences them in the same tick.
     */
    private fun startLeg(from: DemoNav.Point) {
        val leg = active.legs.firstOrNull() ?: return
        legFrom = from
        legLen = leg.fixedDist ?: DemoNav.distance(from, leg.pos)
        if (legLen < 0.01) legLen = 0.0
        rem = legLen
    }

    // ---- Lifecycle ----------------------------------------------------------
    fun reset() {
        active = Plan(DemoNav.route().toMutableList())
        mod = null
        alt = 37000.0
        vs = 0.0
        fuel = 30.7
        fuelUsed = 133.1
        time = START_TIME
        phase = Phase.CRUISE
        landedAt = null
        last = START_LAST
        place()
        predict()
    }

    /**
     * If the first leg changed or a direct was requested, the new first leg is re-anchored from
     * the current position. Raising crzAlt more than 500 ft above the aircraft during descent
     * returns it to cruise.
     */
    fun execute() {
        val m = mod ?: return
        val newFirst = m.legs.firstOrNull()?.id != active.legs.firstOrNull()?.id || m.directFromPPOS
        m.changed = mutableSetOf()
        if (m.crzAlt != active.crzAlt && phase == Phase.DESCENT && m.crzAlt > alt + 500) {
            phase = Phase.CRUISE
        }
        active = m
        active.directFromPPOS = false
        mod = null
        if (newFirst) {
            active.legs.firstOrNull()?.let { l ->
                legFrom = pos
                legLen = DemoNav.distance(pos, l.pos)
                rem = legLen
            }
        }
        if (active.desNow && phase == Phase.CRUISE) phase = Phase.DESCENT
        predict()
    }

    fun erase() { mod = null }

    /**
     * Builds on the existing mod if there is one, so several edits accumulate before execute.
     * field is recorded in changed, and execute clears that set.
     */
    fun modify(field: String, change: (Plan) -> Unit) {
        val base = mod ?: active
        val next = base.copy()
        change(next)
        next.changed.add(field)
        mod = next
    }

    /**
     * Ids are issued from 1001 upward.
     */
    fun newId(): Int = ++nextId

    // ---- Predictions --------------------------------------------------------
    fun predict() {
        val p = getPlan()
        val out = hashMapOf<Int, Prediction>()
        predictions = out
        topOfDescent = null
        destination = null
        if (phase == Phase.LANDED || p.legs.isEmpty()) return

        val ri = runwayIndex(p) ?: (p.legs.size - 1)
        var t = time
        var f = fuel
        var a = alt
        var desc = phase == Phase.DESCENT
        var total = 0.0
        // total is the distance to the runway, or to the last leg when there is no runway. It
        // drops by each step, so toGoEnd is the distance remaining after that step.
        for (k in 0..ri) total += length(p, k)
        val crz = p.crzAlt.toDouble()

        for (i in p.legs.indices) {
            val len = length(p, i)
            val crs = DemoNav.course(if (i == 0) pos else p.legs[i - 1].pos, p.legs[i].pos)
            var done = 0.0
            val step = 8.0
            var cas = targetCas(p, a, desc, i, 0.0)
            // Steps at most 8 nm at a time, so a 20 nm leg is flown as 8, 8 and 4.
            while (done < len - 0.001) {
                val s = min(step, len - done)
                val toGoEnd = max(0.0, total - s)
                val path = pathAlt(p, toGoEnd)
                if (!desc && (path < crz - 50 || p.desNow) && i <= ri) {
                    desc = true
                    // Stored as the along-track distance from the aircraft: the distance to the
                    // start of this leg plus the part of the leg already flown.
                    topOfDescent = TopOfDescent(t, distanceTo(p, i) - len + done)
                }
                val target = if (desc) minOf(a, path) else crz
                cas = targetCas(p, a, desc, i, (done + s) / max(len, 0.01))
                val m = DemoNav.machFromCas(cas, a)
                val g = max(120.0, m * DemoNav.soundKt(a) + DemoNav.tailwind(a, crs))
                val hours = s / g
                val climb = 1500 * hours * 60
                val dn = (if (p.desNow && a > path + 100) 1250 else 4000) * hours * 60
                val nextAlt = if (desc) maxOf(target, a - dn)
                else if (target > a) minOf(target, a + climb)
                else maxOf(target, a - 1500 * hours * 60)
                val v = (nextAlt - a) / max(hours * 60, 1e-6)
                // Burn uses the gross weight predicted from the remaining fuel, not the current
                // grossWeight.
                f -= fuelFlow(a, v, m, p.zfw + f) * hours
                t += hours * 3600
                a = nextAlt
                done += s
                total -= s
            }
            val w = DemoNav.wind(a)
            val ts = p.legs[i].termSpd
            val cs = p.crzSpeed
            val speed = when {
                // Below 10500 ft in descent, a leg's speed restriction caps the shown CAS.
                ts != null && desc && a < 10500 -> minOf(ts, cas.roundInt()).toString()
                desc -> cas.roundInt().toString()
                cs is CrzSpeed.Cas -> cs.c.toString()
                else -> DemoNav.machText(targetMach(p))
            }
            out[p.legs[i].id] = Prediction(t, f, a, speed, w.dir, w.kt)
            if (i == ri) destination = out[p.legs[i].id]
        }
        // Once the aircraft is already descending, no top of descent is reported.
        if (phase == Phase.DESCENT) topOfDescent = null
    }

    fun distanceToTopOfDescent(): Double? = topOfDescent?.dist

    companion object {
        const val START_TIME = 46620.0
        const val LRC_MACH = 0.855
        const val ECON_DES_CAS = 290
        private val START_LAST = Last("REGHI", 45360.0, 37000.0, fuel = 33.8)
    }
}
