/*
 * Builds the demo FMC's progress, position report, fix info and hold pages as extension functions
 * on DemoFmc. Each one fills a DemoFmc.Built with a title, labels, lines and cells placed at row
 * and column, then registers key handlers with b.on. The pages read flight state such as active
 * legs, predictions, clock and position, and store user entries in rtaFix, fixInfo and plan.hold.
 * The field handlers return null to accept an entry, or a message string such as NOT IN FLIGHT
 * PLAN to reject it. The hold page shows the legs page instead when the plan has no hold leg.
 */
package com.dornetec.simcdu.core

// Page builders for the demo FMC: the RTA and RNP progress pages, the position report,
// the fix info page, the abeam helper and the hold page.
private fun DemoFmc.prog3(b: DemoFmc.Built) {
    b.title("RTA PROGRESS", 6, "3/4")
    val f = rtaFix
    b.label(1, " FIX", if (f == null) "" else "RTA")
    // The RTA fix is matched by ident against the active legs; if it has dropped out of the plan,
    // l is null and the empty prompt is shown in place of the fix.
    val l = f?.let { id -> flight.active.legs.firstOrNull { it.ident == id } }
    val pr = l?.let { flight.predictions[it.id] }
    if (f != null && pr != null) {
        b.line(1, f, "----Z")
        b.label(2, "", "PRED ETA")
        b.line(2, "", z(pr.eta) + "Z")
    } else {
        b.line(1, "bbbbb", style = 'c')
    }
    b.label(5, " MAX SPD")
    b.put(10, 0, ".880", false)
    b.dashes()
    // Both an empty entry and the clear action remove the RTA fix.
    b.on(1, field(clear = { rtaFix = null; null }) { s ->
        if (s.isEmpty()) {
            rtaFix = null
            return@field null
        }
        val m = flight.active.legs.firstOrNull { it.ident == s }
        if (m == null) return@field "NOT IN FLIGHT PLAN"
        val eta = flight.predictions[m.id]?.eta ?: return@field "CHECK TIME"
        // A fix is accepted only if its predicted ETA is more than 300 past flight.clock; with
        // clock 1000, an ETA of 1250 is rejected and an ETA of 1301 is accepted.
        if (eta <= flight.clock + 300) return@field "CHECK TIME"
        rtaFix = s
        null
    })
}

private fun DemoFmc.prog4(b: DemoFmc.Built) {
    b.title("RNP PROGRESS", 6, "4/4")
    val p = flight.active
    // Course and distance for the first active leg are drawn only while legs remain and the
    // aircraft has not landed.
    if (p.legs.isNotEmpty() && !landed) {
        b.put(1, 1, fmt("%03do", flight.course(p, 0)))
        val d = "${roundInt(flight.length(p, 0))}NM"
        // Right-aligns the distance so it ends at column 13; "12NM" has length 4 and so starts at
        // column 10.
        b.put(1, 14 - d.length, d)
        legLine(b, 2, p, 0, magentaName = true, magentaConstraint = false)
    }
    b.label(2, " RNP ACTUAL VERT RNP/ANP")
    b.put(4, 0, "2.00", false)
    b.put(4, 4, "/0.06", true)
    b.put(4, 9, "NM", false)
    b.put(4, 14, "400", true)
    b.put(4, 17, "/", false)
    b.put(4, 18, "162", true)
    b.put(4, 21, "FT", false)
    b.label(3, " XTK ERROR     VTK ERROR")
    b.put(6, 0, "R 0.00", true)
    b.put(6, 6, "NM", false)
    b.left(11, "RNP--APPROACH---VERT RNP")
    b.put(12, 0, "5.00NM", false)
    b.right(12, "400FT", false)
}

private fun DemoFmc.posReport(b: DemoFmc.Built) {
    b.title("$flightNo POS REPORT", 6)
    val p = flight.active
    b.label(1, " LAST", "ATA")
    b.line(1, flight.last.ident, z(flight.last.time) + "Z")
    b.label(2, " ALT", "SPD")
    // Rounds altitude to the nearest hundred before formatting: 35049 / 100 = 350.49, which rounds
    // to 350 and gives 35000.
    val alt = DemoNav.altText(roundInt(flight.alt / 100) * 100).trim()
    // Shows CAS in descent, and otherwise Mach as two digits, so 0.784 becomes ".78".
    val spd = if (flight.phase == DemoFlight.Phase.DESCENT) "${roundInt(flight.cas)}"
              else fmt(".%02d", roundInt(flight.mach * 100))
    b.line(2, alt, spd)
    // Hold legs and noDist legs are skipped, so TO and NEXT name real route points.
    val ahead = p.legs.filter { !it.hold && !it.noDist }
    b.label(3, " TO", "ETA")
    ahead.firstOrNull()?.let { b.line(3, it.ident, flight.predictions[it.id]?.let { pr -> z(pr.eta) + "Z" } ?: "") }
    b.label(4, " NEXT", "DEST ETA")
    if (ahead.size > 1) b.line(4, ahead[1].ident, flight.destination?.let { z(it.eta) + "Z" } ?: "")
    b.label(5, " TEMP     WIND      FUEL")
    val temp = roundInt(DemoNav.temperatureK(flight.alt) - 273.16)
    val w = DemoNav.wind(flight.alt)
    b.line(5, "${temp}oC  " + fmt("%03do/%3dKT", roundInt(w.dir), roundInt(w.kt)), fuel(flight.fuel))
    b.left(11, " COMPANY ----------- ATC")
    b.line(6, "<SEND", "SEND>")
    b.on(6) { uplink("POS REPORT SENT", 1.0) }
    b.on(12) { uplink("POS REPORT SENT", 1.0) }
}

private fun DemoFmc.fixInfoPage(b: DemoFmc.Built, n: Int) {
    b.title("FIX INFO", 6, "${n + 1}/4")
    b.label(1, " FIX", "BRG/DIS FR")
    // The slot index is clamped to 0..3, while the title still shows n + 1.
    val k = n.coerceIn(0, 3)
    val id = fixInfo[k]
    val f = id?.let { DemoNav.fix(it) }
    if (id != null && f != null) {
        b.line(1, id)
        val p = aircraftPos
        val brg = DemoNav.magnetic(DemoNav.course(f.pos, p), f.pos)
        val d = DemoNav.distance(f.pos, p)
        // Distances under 100 NM show one decimal, and larger ones show a rounded whole number.
        b.right(2, fmt("%03do/%sNM", brg, if (d < 100) fmt("%.1f", d) else "${roundInt(d)}"))
        b.label(2, " BRG/DIS  ETA  DTG   ALT")
        val ab = abeam(f.pos)
        if (ab != null) {
            b.put(4, 0, fmt("%03do/%3d", ab.brg, ab.dist), false)
            ab.pred?.let { pr ->
                b.put(4, 9, z(pr.eta), false)
                b.put(4, 14, fmt("%4d", roundInt(ab.dtg)), false)
                b.put(4, 19, DemoNav.altText(roundInt(pr.alt / 100) * 100), false)
            }
        }
        b.label(6, "", "PRED ETA-ALT")
        b.line(6, "<ERASE FIX", "-----")
        // ERASE works only with an empty scratchpad; any scratchpad text shows INVALID ENTRY
        // instead.
        b.on(6) { if (scratch.isEmpty()) fixInfo[k] = null else message("INVALID ENTRY") }
    } else {
        b.line(1, "bbbbb", style = 'c')
        b.label(2, " BRG/DIS  ETA  DTG   ALT")
        b.label(6, "", "PRED ETA-ALT")
        b.line(6, "", "-----")
    }
    b.on(1, field(clear = { fixInfo[k] = null; null }) { s ->
        if (s.isEmpty()) {
            fixInfo[k] = null
            return@field null
        }
        if (DemoNav.fix(s) == null) return@field "NO DATA"
        fixInfo[k] = s
        null
    })
}

// Samples every leg in 21 steps to find the route point closest to the fix.
private fun DemoFmc.abeam(fix: DemoNav.Point): Abeam? {
    val p = flight.active
    if (p.legs.isEmpty() || landed) return null
    var bestI = -1
    var bestD = 0.0
    var bestPt = fix
    var bestDtg = 0.0
    // Sampling starts at the aircraft position, so the first leg runs from the aircraft to the
    // first waypoint.
    var from = flight.pos
    var dtg = 0.0
    p.legs.forEachIndexed { i, l ->
        if (l.noDist) return@forEachIndexed
        val len = flight.length(p, i)
        // s * 0.05 runs from 0 to 1 inclusive; distance-to-go at a sample is estimated linearly,
        // for example dtg 40 plus a 20 NM leg at s = 10 gives 50.
        for (s in 0..20) {
            val pt = DemoNav.interpolate(from, l.pos, s * 0.05)
            val d = DemoNav.distance(pt, fix)
            // The bestI < 0 check makes sure the very first sample is taken as the initial best.
            if (bestI < 0 || d < bestD) {
                bestD = d; bestI = i; bestPt = pt; bestDtg = dtg + len * (s * 0.05)
            }
        }
        dtg += len
        from = l.pos
    }
    if (bestI < 0) return null
    // Bearing is measured from the fix toward the closest route point and converted to magnetic at
    // the fix.
    val brg = DemoNav.magnetic(DemoNav.course(fix, bestPt), fix)
    return Abeam(brg, roundInt(bestD), bestDtg, flight.predictions[p.legs[bestI].id])
}

private fun DemoFmc.hold(b: DemoFmc.Built) {
    val p = plan
    // With no hold leg in the plan, the page builds the legs page instead.
    val hi = p.legs.indexOfFirst { it.hold }
    if (hi < 0) {
        legs(b, 0)
        return
    }
    val l = p.legs[hi]
    b.title("${actMod} RTE 1 HOLD", 2, "1/1")
    b.label(1, " FIX", "SPD/TGT ALT")
    b.line(1, l.ident)
    b.put(2, 14, "240", false)
    b.put(2, 17, "/", false)
    // A hold leg with no altitude shows 7000.
    b.put(2, 18, DemoNav.altText(l.alt ?: 7000) + l.altType.code, true)
    b.label(2, " QUAD/RADIAL", "FIX ETA")
    b.line(2, "--/---", flight.predictions[l.id]?.let { z(it.eta) + "Z" } ?: "----Z")
    // Row 4 in large font except the last column
    for (x in 0 until 24) {
        b.cells[4][x].big = x < 23
    }
    b.label(3, " INBD CRS/DIR", "EFC TIME")
    // The inbound course is shown with the 'y' style only in a modification where "hold" is in
    // p.changed.
    b.line(3, p.hold["inbd"] ?: "226o/R TURN", "", if (isMod && "hold" in p.changed) 'y' else null)
    b.label(4, " LEG TIME", "HOLD AVAIL")
    val t = p.hold["time"] ?: "1.0"
    b.put(8, 0, t, true)
    b.put(8, t.length, "MIN", false)
    b.label(5, " LEG DIST", "BEST SPEED")
    val d = p.hold["dist"]
    if (d != null) {
        b.put(10, 0, d, true)
        b.put(10, d.length, "NM", false)
    } else {
        b.put(10, 0, "--.-", true)
        b.put(10, 4, "NM", false)
    }
    b.put(10, 19, "264", true)
    b.put(10, 22, "KT", false)
    b.dashes()
    b.line(6, if (isMod) "<ERASE" else "<NEXT HOLD")
    b.on(3, field(edit = { plan.hold["inbd"] = it; null }))
    b.on(4, field(edit = { plan.hold["time"] = it; null }))
    b.on(5, field(edit = { plan.hold["dist"] = it; null }))
    // In a modification this erases the pending change and re-runs afterPlanChanged; otherwise it
    // opens the legs page.
    b.on(6) {
        if (scratch.isNotEmpty()) {
            message("INVALID ENTRY")
            return@on
        }
        if (isMod) {
            flight.erase()
            afterPlanChanged()
        } else {
            go("legs")
        }
    }
}
