/*
 * Validates scratchpad strings typed on the demo CDU pages and applies them. A handler either
 * writes the value straight into an `fmc` field or map (`rte2`, `navRadio`, `fixInfo`, `rtaFix`),
 * or hands a tagged edit to `fmc.flight.modify` that runs one of the `*Plan` helpers. Those
 * helpers change a `DemoFlight.Plan` in place. When legs are removed or inserted, the leg that
 * ends up right after the edit has its `via` cleared. An edit at index 0 also marks the plan as
 * direct from present position.
 */
package com.dornetec.simcdu.core

import kotlin.jvm.internal.Ref

// Entry handlers return the scratchpad error message to show, or null when the entry was accepted.
private fun rteOffsetEntry(fmc: DemoFmc, s: String): String? {
    val side = s.first()
    // The text after the side letter must parse as a whole number from 1 to 99, so "L12" gives
    // side L and 12.
    val nm = s.drop(1).toIntStrict()
    if ((side == 'L' || side == 'R') && nm in 1..99) {
        fmc.flight.modify("offset") { rteOffsetPlan(side, nm, it) }
        return null
    }
    return "INVALID ENTRY"
}

/**
 * Removes legs from `index` up to but not including `j`. For example, index 2 and j 5 drop legs 2,
 * 3 and 4, and the old leg 5 becomes leg 2 with an empty via.
 */
private fun linkToPlan(index: Int, j: Int, plan: DemoFlight.Plan) {
    plan.legs.subList(index, j).clear()
    if (index < plan.legs.size)
        plan.legs[index].via = ""
    if (index == 0)
        plan.directFromPPOS = true
}

private fun deleteSegmentPlan(endIndex: Int, plan: DemoFlight.Plan) {
    // The following leg shifts down into `endIndex`, so that position is the one whose via is
    // cleared.
    plan.legs.removeAt(endIndex)
    if (endIndex < plan.legs.size)
        plan.legs[endIndex].via = ""
}

private fun horsTimePlan(t: Double, plan: DemoFlight.Plan) {
    // Setting a time removes any distance, so the hold keeps only one way of giving its length.
    plan.hold["time"] = fmt("%.1f", t); plan.hold.remove("dist")
}

/** RTE 2 field entry: at most [kind] letters or digits; ORG/DEST must be known airports. */
private fun rte2KeyEntry(kind: Int, key: String, fmc: DemoFmc, s: String): String? {
    // `kind` is the longest entry allowed, not a field type.
    if (s.length > kind) return "INVALID ENTRY"
    if (!s.all { it.isLetter() || it.isDigit() }) return "INVALID ENTRY"
    if (key == "org" || key == "dst") {
        val fix = DemoNav.fix(s) ?: return "NOT IN DATA BASE"
        if (!fix.isAirport) return "NOT IN DATA BASE"
    }
    fmc.rte2[key] = s
    return null
}

private fun legsLeftRemovePlan(i: Int, plan: DemoFlight.Plan) {
    plan.legs.removeAt(i)
    if (i < plan.legs.size)
        plan.legs[i].via = ""
}

private fun legsLeftSubListPlan(i: Int, j: Int, plan: DemoFlight.Plan) {
    plan.legs.subList(i, j).clear()
    if (i < plan.legs.size)
        plan.legs[i].via = ""
    if (i == 0)
        plan.directFromPPOS = true
}

private fun legsLeftInsertPlan(i: Int, leg: DemoNav.Leg, plan: DemoFlight.Plan) {
    // An index past the end is clamped, so the leg is appended.
    plan.legs.add(i.coerceAtMost(plan.legs.size), leg)
    // After the insert, the old leg at `i` sits at `i + 1` and loses its via.
    if (i + 1 < plan.legs.size)
        plan.legs[i + 1].via = ""
    if (i == 0)
        plan.directFromPPOS = true
}

private fun legsRightClearPlan(i: Int, plan: DemoFlight.Plan) {
    // Clearing also resets the altitude type to AT, so a later altitude entry starts from a plain
    // constraint.
    plan.legs[i].alt = null; plan.legs[i].spd = null; plan.legs[i].altType = DemoNav.AltType.AT
}

/**
 * Only the values that are non-null are applied. When an altitude is given, `type` must also be
 * non-null, and the altitude is copied to `profileAlt` as well.
 */
private fun legsRightSetPlan(spd: Ref.ObjectRef<Int?>, i: Int, alt: Ref.ObjectRef<Int?>, type: Ref.ObjectRef<DemoNav.AltType?>, plan: DemoFlight.Plan) {
    if (spd.element != null) plan.legs[i].spd = spd.element
    if (alt.element != null) {
        plan.legs[i].alt = alt.element; plan.legs[i].altType = type.element!!
        plan.legs[i].profileAlt = alt.element
    }
}

private fun vnavCrzMachPlan(mach: Int, plan: DemoFlight.Plan) {
    plan.crzSpeed = DemoFlight.CrzSpeed.Mach(mach)
}

private fun vnavCrzCasPlan(c: Int, plan: DemoFlight.Plan) {
    plan.crzSpeed = DemoFlight.CrzSpeed.Cas(c)
}

// Accepts a Mach entry (".78" or ".785", stored in thousandths) or a CAS entry.
private fun vnavCrzEntry(fmc: DemoFmc, s: String): String? {
    if (s.startsWith(".")) {
        val m = s.drop(1).toIntStrict()
        // The check on `s[1]` rejects a sign after the dot. Two digits count as hundredths: ".78"
        // gives 78, which becomes 780. Three digits are kept as they are: ".785" gives 785.
        if (m != null && m in 1..999 && s[1].isDigit()) {
            val mach = if (s.length == 3) m * 10 else m
            if (mach !in 600..900) return "INVALID ENTRY"
            fmc.flight.modify("spd") { vnavCrzMachPlan(mach, it) }
            return null
        }
    }
    // Anything that is not a valid Mach entry is tried as a CAS from 180 to 365.
    val c = s.toIntStrict()
    if (c != null && c in 180..365) {
        fmc.flight.modify("spd") { vnavCrzCasPlan(c, it) }
        return null
    }
    return "INVALID ENTRY"
}

private fun vnavCrzEconPlan(plan: DemoFlight.Plan) {
    plan.crzSpeed = DemoFlight.CrzSpeed.Econ; plan.engineOut = false
}

private fun vnavCrzEconAltPlan(fmc: DemoFmc, plan: DemoFlight.Plan) {
    plan.engineOut = false
    plan.crzSpeed = DemoFlight.CrzSpeed.Econ
    // The cruise altitude is copied back from the active plan, which undoes any altitude change in
    // this plan.
    plan.crzAlt = fmc.flight.active.crzAlt
}

private fun vnavCrzLrcPlan(eo: Int, plan: DemoFlight.Plan) {
    plan.engineOut = true
    plan.crzSpeed = DemoFlight.CrzSpeed.Lrc
    // Engine-out LRC caps the cruise altitude, so 37000 with `eo` at 25000 becomes 25000.
    plan.crzAlt = minOf(plan.crzAlt, eo)
}

private fun vnavCrzLrcOnlyPlan(plan: DemoFlight.Plan) { plan.crzSpeed = DemoFlight.CrzSpeed.Lrc }

private fun vnavDesSpeedPlan(c: Int, plan: DemoFlight.Plan) { plan.desSpeed = c }

private fun vnavDesEntry(fmc: DemoFmc, s: String): String? {
    val c = s.toIntStrict()
    if (c != null && c in 200..340) {
        fmc.flight.modify("des") { vnavDesSpeedPlan(c, it) }
        return null
    }
    return "INVALID ENTRY"
}

private fun vnavDesClearPlan(plan: DemoFlight.Plan) { plan.desSpeed = null }

private fun vnavDesNowPlan(plan: DemoFlight.Plan) { plan.desNow = true }

/** RTA fix entry: must be a waypoint of the active plan. */
private fun prog3Entry(fmc: DemoFmc, s: String): String? {
    if (!isIdent(s)) return "INVALID ENTRY"
    if (fmc.flight.active.legs.none { it.ident == s })
        // An ident that is missing from the database reports NOT IN DATA BASE. A known fix that is
        // not on the active route reports INVALID ENTRY.
        return if (DemoNav.fix(s) == null) "NOT IN DATA BASE" else "INVALID ENTRY"
    fmc.rtaFix = s
    return null
}

/** Fix info entry: must be a known navigation database fix. */
private fun fixInfoPageEntry(fmc: DemoFmc, k: Int, s: String): String? {
    if (!isIdent(s)) return "INVALID ENTRY"
    if (DemoNav.fix(s) == null) return "NOT IN DATA BASE"
    fmc.fixInfo[k] = s
    return null
}

private fun holdInbdPlan(crs: Int, dir: String, plan: DemoFlight.Plan) {
    plan.hold["inbd"] = fmt("%03do/", crs) + dir
}

// Inbound course entry, optionally followed by "/L" for a left turn.
private fun holdInbdEntry(fmc: DemoFmc, s: String): String? {
    val parts = s.split("/")
    val crs = parts[0].toIntStrict()
    if (crs != null && crs in 1..360) {
        // Only "L" after the slash gives a left turn. "270/L" gives L TURN, while "270" or "270/X"
        // gives R TURN.
        val dir = if (parts.size > 1 && parts[1] == "L") "L TURN" else "R TURN"
        fmc.flight.modify("hold") { holdInbdPlan(crs, dir, it) }
        return null
    }
    return "INVALID ENTRY"
}

private fun holdTimeEntry(fmc: DemoFmc, s: String): String? {
    val t = s.toNumberOrNull()
    // The time must be above 0 and at most 5.0.
    if (t == null || t <= 0.0 || t > 5.0) return "INVALID ENTRY"
    fmc.flight.modify("hold") { horsTimePlan(t, it) }
    return null
}

private fun holdDistPlan(d: Double, plan: DemoFlight.Plan) {
    // A distance replaces the time with dashes, the mirror of the time entry.
    plan.hold["dist"] = fmt("%.1f", d); plan.hold["time"] = "----"
}

private fun holdDistEntry(fmc: DemoFmc, s: String): String? {
    val d = s.toNumberOrNull()
    if (d == null || d <= 0.0 || d >= 100.0) return "INVALID ENTRY"
    fmc.flight.modify("hold") { holdDistPlan(d, it) }
    return null
}

// VOR entry: a known VOR ident or a frequency.
private fun navRadVorEntry(fmc: DemoFmc, side: String, s: String): String? {
    // A matching VOR ident is checked first. Otherwise the entry must be a frequency from 108.00
    // to 117.95, stored with two decimals.
    if (VORS.any { it.ident == s }) {
        fmc.navRadio["vor$side"] = s
        return null
    }
    val f = s.toNumberOrNull()
    if (f == null || f < 108.0 || f > 117.95) return "INVALID ENTRY"
    fmc.navRadio["vor$side"] = fmt("%.2f", f)
    return null
}

private fun navRadAdfEntry(fmc: DemoFmc, key: String, s: String): String? {
    val f = s.toNumberOrNull()
    if (f == null || f < 190.0 || f > 1750.0) return "INVALID ENTRY"
    fmc.navRadio[key] = fmt("%.1f", f)
    return null
}

// ILS entry: frequency, optionally followed by "/course"; the course defaults to 057.
private fun navRadIlsEntry(fmc: DemoFmc, s: String): String? {
    // Empty pieces are dropped, so "110.3/245" gives 110.30 with course 245, and "110.3" uses
    // course 057.
    val parts = s.split("/").filter { it.isNotEmpty() }
    val f = parts.firstOrNull()?.toNumberOrNull()
    if (f == null || f < 108.1 || f > 111.95) return "INVALID ENTRY"
    // A course that will not parse becomes -1, which the range check rejects.
    val crs = if (parts.size > 1) parts[1].toIntStrict() ?: -1 else 57
    if (crs !in 0..360) return "INVALID ENTRY"
    fmc.navRadio["ils"] = fmt("%.2f/%03d", f, crs)
    return null
}

private fun navRadFreqEntry(fmc: DemoFmc, key: String, s: String): String? {
    val f = s.toNumberOrNull()
    if (f == null || f < 108.0 || f > 1750.0) return "INVALID ENTRY"
    // Values below 200 are stored with two decimals and others with one, so 113.4 becomes "113.40"
    // and 350 becomes "350.0".
    fmc.navRadio[key] = if (f < 200.0) fmt("%.2f", f) else fmt("%.1f", f)
    return null
}
