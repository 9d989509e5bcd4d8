package com.dornetec.simcdu.core

import kotlin.math.abs

private fun DemoFmc.rteData(b: DemoFmc.Built, n: Int) {
    val plan = plan
    val pages = pageCount("rtedata")
    // An n past the end is clamped to the last page, so with pages = 2 and n = 5 the screen shows
    // page index 1 as "2/2".
    val page = minOf(n, pages - 1)
    b.title("$actMod RTE 1 DATA", 2, "${(page + 1)}/$pages")
    b.label(1, " ETA    WPT   FUEL  WIND")
    // Each page shows five legs, so page 1 covers legs 5 to 9.
    for (li in page * 5 until page * 5 + 5) {
        if (li >= plan.legs.size) break
        // Legs fill data rows 2, 4, 6, 8 and 10; leg 7 on page 1 lands on row 2*(7-5)+2 = 6.
        var row = 2 * (li - page * 5) + 2
        var leg = plan.legs[li]
        val pr: DemoFlight.Prediction? = flight.predictions[leg.id]
        if (pr != null) {
            b.put(row, 0, "${z(pr.eta)}Z", false)
            b.put(row, 14, fuel(pr.fuel), false)
        } else b.put(row, 0, "-----", false)
        // The first leg is drawn with the 'm' colour flag unless a modification is pending.
        b.put(row, 6, leg.ident, true, if (li == 0 && !isMod) 'm' else null)
        b.put(row, 22, "W>", true)
    }
    b.left(11, "-".repeat(16))
    b.right(11, "REQUEST")
    b.line(6, "<LEGS", "SEND>")
    b.on(6, link("legs", page))
    b.on(12) { uplink("RTE DATA UPLINK") }
}

private fun DemoFmc.depArr(b: DemoFmc.Built) {
    b.title("DEP/ARR INDEX", 6)
    b.put(1, 8, "RTE 1 ($actMod)")
    b.line(1, "<DEP      TNCC", "ARR>")
    b.line(2, "          EHAM", "ARR>")
    b.left(5, "------- RTE 2 ----------")
    b.left(9, "-".repeat(24))
    b.put(11, 0, "<DEP     OTHER      ARR>", true)
    b.line(6, "<----", "---->")
    b.on(1, link("departures"))
    b.on(7, link("departures"))
    b.on(8, link("arrivals"))
}

private fun DemoFmc.departures(b: DemoFmc.Built) {
    b.title("TNCC DEPARTURES", 3)
    b.label(1, " SIDS", "RUNWAYS")
    b.line(1, "", "11")
    b.line(2, "", "29")
    b.dashes()
    b.line(6, "<INDEX")
    b.on(6, link("deparr"))
}

/**
 * There are two pages of five rows each, and on every row the STAR list and DemoNav.approaches
 * share the index si = n*5+i.
 */
private fun DemoFmc.arrivals(b: DemoFmc.Built, n: Int) {
    b.title("EHAM ARRIVALS", 3, "${(n + 1)}/2")
    b.put(1, 0, " STARS   ", false)
    b.put(1, 9, "RTE 1", true)
    b.put(1, 14, "APPROACHES", false)
    val stars = listOf("BLUF1A", "DENU1A", "HELE2A", "LAMS2A", "MOLI2A", "NORK2A", "PUTT1A", "REDF1A", "SUGO3A", "TOPP1A")
    for (i in 0 until 5) {
        var si = n * 5 + i
        if (si < stars.size) {
            b.line(i + 1, stars[si])
            // Row 2*i+2 is the data row of line i+1, so the <ACT> marker sits next to its own
            // STAR.
            if (stars[si] == "DENU1A") b.put(2 * i + 2, 7, "<ACT>")
        }
        if (si < DemoNav.approaches.size) {
            var a = DemoNav.approaches[si]
            // An approach name shorter than seven characters gets one trailing space before it is
            // right-aligned.
            b.right(2 * i + 2, "$a${if (a.length < 7) " " else ""}")
            if (a == "ILS 06") b.put(2 * i + 2, 11, "<ACT>")
        }
    }
    b.dashes()
    b.line(6, "<INDEX", "EH616 INTC>")
    b.on(6, link("deparr"))
}

/**
 * Index 0 shows climb, 1 shows cruise, and any other value shows descent.
 */
private fun DemoFmc.vnav(b: DemoFmc.Built, n: Int) = when (n) {
    0 -> vnavClb(b)
    1 -> vnavCrz(b)
    else -> vnavDes(b)
}

private fun DemoFmc.vnavClb(b: DemoFmc.Built) {
    b.title("CLB", 15, "1/3")
    b.label(1, " CRZ ALT")
    b.line(1, DemoNav.altText(plan.crzAlt))
    b.label(3, "", "TRANS ALT")
    b.line(3, "", "2500")
    b.label(4, "", "MAX ANGLE")
    b.line(4, "", "255")
    b.left(9, "-".repeat(24))
    b.line(5, "", "ENG OUT>")
}

private fun DemoFmc.speedText(s: DemoFlight.CrzSpeed): String = when (val spd = s) {
    is DemoFlight.CrzSpeed.Cas -> "${spd.c}"
    is DemoFlight.CrzSpeed.Mach -> fmt(".%03d", spd.m)
    DemoFlight.CrzSpeed.Econ -> DemoNav.machText(flight.econMach(plan.costIndex))
    DemoFlight.CrzSpeed.Lrc -> DemoNav.machText(0.855)
}

private fun DemoFmc.vnavCrz(b: DemoFmc.Built) {
    val p = plan
    val steady = flight.phase == DemoFlight.Phase.CRUISE
    val act = if (isMod) "MOD" else if (steady) "ACT" else "   "
    // This is set only in cruise phase and only when the altitude is more than 150 ft off; alt
    // 33000 with crzAlt 35000 gives "CLB".
    val climbing = if (steady) (if (abs(flight.alt - p.crzAlt) > 150) (if (flight.alt < p.crzAlt) "CLB" else "DES") else null) else null
    val prof = when (val s = p.crzSpeed) {
        is DemoFlight.CrzSpeed.Cas -> "${s.c}KT"
        is DemoFlight.CrzSpeed.Mach -> fmt(".%03dM", s.m)
        DemoFlight.CrzSpeed.Econ -> if (p.engineOut) "E/O" else "ECON"
        DemoFlight.CrzSpeed.Lrc -> if (p.engineOut) "E/O LRC" else "LRC"
    }
    val name = prof
    // When act is blank its prefix is dropped, which gives keys such as "ACT ECON CRZ" or "ECON
    // CRZ CLB".
    val key = "${if (act == "   ") "" else "$act "}$name CRZ${if (climbing != null) " $climbing" else ""}"
    // The title offset for "ACT ECON CRZ" (12 characters, not climbing) is 20-12-4 = 4, and maxOf
    // keeps it from going negative on long keys.
    b.title(key, maxOf(0, 20 - key.length - (if (climbing == null) 4 else 1)), "2/3")
    b.label(1, " CRZ ALT")
    // Uses 'y' when a pending modification has recorded "crz", and 'm' when the cruise is steady
    // and active.
    b.line(1, DemoNav.altText(p.crzAlt), null, if (isMod && p.changed.contains("crz")) 'y' else if (steady && !isMod) 'm' else null)
    var sl = if (p.crzSpeed == DemoFlight.CrzSpeed.Econ) (if (p.engineOut) " E/O SPD" else " ECON SPD") else if (p.crzSpeed == DemoFlight.CrzSpeed.Lrc) " LRC SPD" else " SEL SPD"
    b.label(2, sl, if (climbing != null) "TO ${DemoNav.altText(p.crzAlt)}" else "")
    b.line(2, speedText(p.crzSpeed), null, if (isMod && p.changed.contains("spd")) 'y' else if (steady && !isMod) 'm' else null)
    b.label(3, " EPR", "EHAM ETA/FUEL")
    if (isMod) b.put(6, 7, "W/MOD", false)
    else if (steady) b.put(6, 0, fmt("%.3f", flight.epr), true)
    val det = flight.destination
    if (det != null) {
        b.put(6, 13, z(det.eta), true); b.put(6, 17, "Z", false); b.put(6, 18, "/${fuel(det.fuel)}", true)
    }
    b.label(4, " STEP    OPT   MAX RECMD")
    val opt = flight.optAlt
    val max = flight.maxAlt
    // highest even flight level at or below both the optimum and maximum altitudes
    val rec = (45000 downTo 29000 step 2000).firstOrNull { it <= opt && it <= max } ?: p.crzAlt
    // The step size is padded with at least one space so the OPT column starts at or after column
    // 7.
    b.line(4, "${r(stepSize, 1)}${" ".repeat(maxOf(1, 7 - stepSize.length))}${DemoNav.altText(opt)} ${DemoNav.altText(max)} ${DemoNav.altText(rec)}")
    b.left(9, "-".repeat(24))
    if (p.engineOut) b.line(5, "<E/O SPD", "ALL ENG>")
    else b.line(5, if (p.crzSpeed == DemoFlight.CrzSpeed.Econ) "" else "<ECON", "ENG OUT>")
    b.line(6, if (isMod) "<ERASE" else "<RTA PROGRESS", if (p.crzSpeed == DemoFlight.CrzSpeed.Lrc) "" else "LRC>")
    b.on(1, crzAltField)
    // A leading dot means Mach digits, so ".78" gives Mach(78), while plain digits such as "280"
    // give Cas(280); anything that does not parse returns INVALID ENTRY.
    b.on(2, field { s ->
        val spd = if (s.startsWith(".")) s.drop(1).toIntOrNull()?.let { DemoFlight.CrzSpeed.Mach(it) }
        else s.toIntOrNull()?.let { DemoFlight.CrzSpeed.Cas(it) }
        if (spd == null) return@field "INVALID ENTRY"
        flight.modify("spd") { it.crzSpeed = spd }; afterPlanChanged()
        null
    })
    b.on(4, stepSizeField)
    b.on(5) {
        if (scratch.length > 0) return@on message("INVALID ENTRY")
        // A modification is made only when engine-out or a non-ECON speed has to be undone.
        if (p.engineOut || p.crzSpeed != DemoFlight.CrzSpeed.Econ) {
            flight.modify("spd") { it.engineOut = false; it.crzSpeed = DemoFlight.CrzSpeed.Econ }; afterPlanChanged()
        }
    }
    b.on(11) {
        if (scratch.length > 0) return@on message("INVALID ENTRY")
        if (p.engineOut) flight.modify("spd") { it.engineOut = false }
        else { val eo = flight.engineOutMaxAlt; flight.modify("crz") { it.engineOut = true; it.crzAlt = minOf(it.crzAlt, eo) } }
        afterPlanChanged()
    }
    b.on(6) {
        if (scratch.length > 0) message("INVALID ENTRY")
        else if (isMod) {
            flight.erase(); afterPlanChanged()
        } else go("prog", 2)
    }
    b.on(12) {
        if (scratch.length > 0) return@on message("INVALID ENTRY")
        // Selecting LRC when it is already active does nothing.
        if (p.crzSpeed != DemoFlight.CrzSpeed.Lrc) { flight.modify("spd") { it.crzSpeed = DemoFlight.CrzSpeed.Lrc }; afterPlanChanged() }
    }
}
