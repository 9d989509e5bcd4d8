/*
 * Draws the demo FMC's VNAV descent page, descent forecast page and the first two progress pages
 * into a Built screen buffer, and binds line-select keys on each page. Each page function reads
 * the plan and flight state from the DemoFmc receiver, writes title, label and data rows, then
 * registers handlers with b.on. Handlers that change the plan call flight.modify with a change key
 * and then afterPlanChanged. progress picks a page by index, while progLine and etaDist share the
 * column layout for ident, DTG, ETA, fuel and distance fields.
 */
package com.dornetec.simcdu.core

import com.dornetec.simcdu.core.DemoFmc.Built
import kotlin.math.abs

private fun DemoFmc.vnavDes(b: Built) {
    val p = plan
    val descending = flight.phase == DemoFlight.Phase.DESCENT
    // A pending modification takes precedence, so a modified plan shows MOD even while descending.
    val am = if (isMod) "MOD " else if (descending) "ACT " else ""
    val t = "$am${p.desSpeed?.let { "${it}KT" } ?: "ECON"} DES"
    // The second argument is 16 minus the title length, clamped at zero, so "ACT ECON DES" (12
    // chars) gives 4.
    b.title(t, maxOf(0, 16 - t.length), "3/3")
    // fixIdx is the first leg with an altitude constraint that is neither a hold nor the runway;
    // -1 blanks the E/D label and the right-hand field.
    val rIdx = flight.runwayIndex(p); val fixIdx = p.legs.indexOfFirst { it.alt != null && !it.hold && !it.isRunway }
    b.label(1, " E/D AT", if (fixIdx >= 0) "AT ${p.legs[fixIdx].ident}" else "")
    // The runway altitude is right-aligned to 5 columns, and 0 is shown when it has none.
    if (rIdx != null) { val rw = p.legs[rIdx]; b.line(1, "${r("${rw.alt ?: 0}", 5)}  ${rw.ident}") }
    if (fixIdx >= 0) {
        val l = p.legs[fixIdx]
        // An AT constraint gets no suffix; other constraint types append their code after the
        // altitude.
        b.right(2, "${l.spd ?: "---"}/${DemoNav.altText(l.alt ?: 0).trim()}${if (l.altType == DemoNav.AltType.AT) "" else l.altType.code}",
            color = if (descending && !isMod) 'm' else null)
    }
    val tod = flight.topOfDescent
    b.label(2, if (p.desSpeed == null) " ECON SPD" else " SEL SPD", if (!descending && tod != null) "TO T/D" else "")
    // With no selected speed this shows the econ Mach for the cost index, followed by a fixed
    // "/290".
    b.line(2, p.desSpeed?.toString() ?: DemoNav.machText(flight.econMach(p.costIndex)) + "/290",
        color = if (isMod && "des" in p.changed) 'y' else if (descending && !isMod) 'm' else null)
    // The T/D ETA and distance appear only before descent and only when a top of descent exists.
    if (!descending && tod != null) {
        b.put(4, 12, z(tod.eta), true); b.put(4, 16, "Z", false)
        val d = roundInt(tod.dist).toString(); b.put(4, 17, "/${r(d, 4)}", true); b.put(4, 22, "NM", false)
    }
    b.label(3, " SPD TRANS"); b.line(3, "240/FL100")
    b.label(4, " SPD RESTR"); b.line(4, "---/-----")
    b.left(9, "-".repeat(24))
    b.line(5, if (p.desSpeed == null) "" else "<ECON", "FORECAST>")
    b.line(6, if (isMod) "<ERASE" else "<OFFPATH DES", if (!descending && !p.desNow) "DES NOW>" else "")
    // "ECON" clears the selected speed, and "250KT" is stored as 250. Values outside 100..500,
    // such as 99, return the range message. A successful entry returns null after the plan is
    // updated.
    b.on(2, field { s ->
        val v = s.trim().uppercase().replace("KT", "")
        if (v == "ECON") { flight.modify("des") { it.desSpeed = null }; afterPlanChanged(); null }
        else {
            val n = v.toIntOrNull()
            if (n == null || n !in 100..500) "ENTRY OUT OF RANGE"
            else { flight.modify("des") { x -> x.desSpeed = n }; afterPlanChanged(); null }
        }
    })
    // This key acts only with an empty scratchpad and only when a selected speed exists to clear.
    b.on(5) { if (scratch.isNotEmpty()) message("INVALID ENTRY") else if (p.desSpeed != null) { flight.modify("des") { it.desSpeed = null }; afterPlanChanged() } }
    b.on(11, link("desfcst"))
    // Erase does anything only while a modification is pending.
    b.on(6) { if (scratch.isNotEmpty()) message("INVALID ENTRY") else if (isMod) { flight.erase(); afterPlanChanged() } }
    // DES NOW can be armed once; after desNow is set, or once descending, the prompt and action
    // disappear.
    b.on(12) { if (scratch.isNotEmpty()) message("INVALID ENTRY") else if (!descending && !p.desNow) { flight.modify("des") { it.desNow = true }; afterPlanChanged() } }
}

private fun DemoFmc.desForecast(b: Built) {
    b.title("DESCENT FORECAST", 4)
    b.label(1, " TRANS LVL", "TAI/ON ALT"); b.line(1, "FL050", "-----")
    b.label(2, " ALT", "WIND DIR/SPD")
    // Four fixed altitudes fill rows 4, 6, 8 and 10, and each row's wind comes from DemoNav.wind.
    listOf(28000, 19000, 11000, 3000).forEachIndexed { i, a ->
        val w = DemoNav.wind(a.toDouble())
        b.put(4 + i * 2, 0, DemoNav.altText(a).trim(), true)
        b.put(4 + i * 2, 14, fmt("%03do/%3d", roundInt(w.dir), roundInt(w.kt)), true)
        b.put(4 + i * 2, 22, "KT", false)
    }
    b.left(11, " REQUEST ---------------"); b.line(6, "<SEND", "DES>")
    b.on(6) { uplink("DES FORECAST UPLINK") }
    b.on(12, link("vnav", 2))
}

/**
 * Indexes 0 to 2 select pages 1 to 3; any other value, including a negative one, shows page 4.
 */
private fun DemoFmc.progress(b: Built, n: Int) = when (n) {
    0 -> prog1(b); 1 -> prog2(b); 2 -> prog3(b); else -> prog4(b)
}

/**
 * DTG is right-aligned to end at column 11. A magenta ident gets a white blank at column 7, and
 * the ETA and fuel are left blank without a prediction.
 */
private fun progLine(b: Built, row: Int, ident: String, dtg: Double, pr: DemoFlight.Prediction?, magenta: Boolean) {
    b.put(row, 0, ident, true, if (magenta) 'm' else null)
    if (magenta) b.put(row, 7, " ", color = 'w')
    val d = roundInt(dtg).toString(); b.put(row, 12 - d.length, d, true)
    if (pr != null) {
        b.put(row, 13, z(pr.eta), true); b.put(row, 17, "Z", false)
        b.put(row, 18, " ${fuel(pr.fuel)}", true)
    }
}

private fun DemoFmc.prog1(b: Built) {
    val p = flight.active
    val t = "$flightNo PROGRESS"; b.title(t, maxOf(0, 19 - t.length), "1/4")
    b.label(1, " TO      DTG  ETA   FUEL")
    // withIndex keeps the plan indices, so distanceTo measures to the leg's real position after
    // holds and no-distance legs are skipped.
    val legsAhead = p.legs.withIndex().filter { !it.value.hold && !it.value.noDist }
    if (!landed && legsAhead.isNotEmpty()) {
        val (i0, l0) = legsAhead[0]
        // Predictions are withheld while a modification is pending.
        progLine(b, 2, l0.ident, flight.distanceTo(p, i0), if (flight.mod != null) null else flight.predictions[l0.id], true)
        b.label(2, " NEXT")
        if (legsAhead.size > 1) { val (i1, l1) = legsAhead[1]
            progLine(b, 4, l1.ident, flight.distanceTo(p, i1), if (flight.mod != null) null else flight.predictions[l1.id], false) }
        b.label(3, " DEST")
        flight.runwayIndex(p)?.let { ri ->
            // The destination runway is shown as its airport
            progLine(b, 6, if (p.legs[ri].ident == "RW06") "EHAM" else p.legs[ri].ident, flight.distanceTo(p, ri), if (flight.mod != null) null else flight.destination, false)
        }
    } else b.line(1, "-----")
    b.label(4, if (flight.phase == DemoFlight.Phase.DESCENT) (if (p.desSpeed == null) " ECON SPD" else " SEL SPD") else when (p.crzSpeed) {
        DemoFlight.CrzSpeed.Econ -> " ECON SPD"; DemoFlight.CrzSpeed.Lrc -> " LRC SPD"; else -> " SEL SPD" })
    val spd = if (flight.phase == DemoFlight.Phase.DESCENT) roundInt(flight.cas).toString() else speedText(p.crzSpeed)
    if (!landed) { b.line(4, spd, color = 'm'); b.put(8, spd.length, " ", color = 'w') }
    val tod = flight.topOfDescent; val ri = flight.runwayIndex(p); val d = flight.destination
    // T/D shows only in cruise within 200 NM. In descent, the E/D ETA and distance replace it.
    if (!landed && flight.phase == DemoFlight.Phase.CRUISE && tod != null && tod.dist < 200) {
        b.right(7, "TO T/D"); etaDist(b, 8, tod.eta, tod.dist)
    } else if (flight.phase == DemoFlight.Phase.DESCENT && ri != null && d != null) {
        b.right(7, "TO E/D"); etaDist(b, 8, d.eta, flight.distanceTo(p, ri))
    }
    b.dashes(); b.line(6, "<POS REPORT", "POS REF>")
    b.on(6, link("posreport")); b.on(12, link("posinit", 1))
}

private fun etaDist(b: Built, row: Int, eta: Double, dist: Double) {
    // Under 10 NM one decimal is shown and negatives become 0.0, so 7.46 gives "7.5"; 123.6 gives
    // "124".
    val d = if (dist < 10) fmt("%.1f", maxOf(0.0, dist)) else roundInt(dist).toString()
    b.put(row, 12, z(eta), true); b.put(row, 16, "Z", false)
    b.put(row, 17, "/${r(d, 4)}", true); b.put(row, 22, "NM", false)
}

private fun DemoFmc.prog2(b: Built) {
    val t = "$flightNo PROGRESS"; b.title(t, maxOf(0, 19 - t.length), "2/4")
    val alt = flight.alt
    val tail = DemoNav.tailwind(alt, flight.track); val cross = DemoNav.crosswind(alt, flight.track)
    val w = DemoNav.wind(alt)
    b.label(1, if (tail >= 0) " T/WIND   WIND    X/WIND" else " H/WIND   WIND    X/WIND")
    if (!landed) {
        b.put(2, 0, r(roundInt(abs(tail)).toString(), 3), true); b.put(2, 3, "KT", false)
        // A direction that rounds to 0 or 360 is shown as 360.
        val dir = roundInt(w.dir); b.put(2, 8, fmt("%03do/%3d", if (dir % 360 == 0) 360 else dir, roundInt(w.kt)), true)
        b.put(2, 18, (if (cross >= 0) "R" else "L") + r(roundInt(abs(cross)).toString(), 3), true); b.put(2, 22, "KT", false)
    }
    b.label(2, " XTK ERROR     VTK ERROR"); b.put(4, 0, "R 0.00", true); b.put(4, 6, "NM", false)
    if (flight.phase == DemoFlight.Phase.DESCENT) {
        // Vertical deviation is the current altitude minus the path altitude at the current
        // distance to go; 12350 against 12000 shows "+350".
        val vtk = roundInt(flight.alt - flight.pathAlt(flight.active, flight.distanceToGo))
        val s = (if (vtk >= 0) "+" else "-") + "${abs(vtk)}"
        b.put(4, 22 - s.length, s, true); b.put(4, 22, "FT", false)
    }
    b.label(3, " TAS    FUEL USED    SAT")
    b.put(6, 0, r(roundInt(flight.tas).toString(), 3), true); b.put(6, 3, "KT   TOT ", false)
    b.put(6, 12, fmt("%5.1f", flight.fuelUsed), true)
    // Kelvin is converted to Celsius by subtracting 273.16 before rounding.
    val sat = roundInt(DemoNav.temperatureK(alt) - 273.16)
    b.put(6, 23 - sat.toString().length - 1, "${sat}o", true); b.put(6, 23, "C", false)
    b.label(4, "   1     2      3     4 ")
    // The used fuel is split evenly across the four engine columns.
    val e = flight.fuelUsed / 4
    b.line(4, " " + fmt("%4.1f  %4.1f   %4.1f  %4.1f", e, e, e, e))
    b.put(10, 0, "<USE", true); b.put(10, 4, "    FUEL QTY", false)
    b.label(6, " TOTALIZER    CALCULATED")
    // The totalizer is shown 0.1 above the calculated quantity.
    b.line(6, fuel(flight.fuel + 0.1), fuel(flight.fuel))
    b.put(12, 13, "<SEL>")
    b.on(5) { message("INVALID ENTRY") }
}
