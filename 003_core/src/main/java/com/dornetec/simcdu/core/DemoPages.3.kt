/*
 * Builds the screen text and key actions for the demo FMC's approach reference, reference nav
 * data, alternate and route pages. Each builder writes into a Built page through title, label,
 * line and put, and registers key handlers with on. The handlers check the scratch text, then
 * either set DemoFmc state such as flapSpeed, windCorr, refNavIdent or altnSel, or edit the plan
 * through flight.modify followed by afterPlanChanged. alternates feeds both ALTN pages and divert.
 * segments condenses legs into the VIA/TO rows shown on route pages after the first.
 */
package com.dornetec.simcdu.core

import kotlin.math.abs

// Page builders for the approach, nav data, alternate, divert and route pages of the demo FMC.

// ------------------------------------------------------------------ APPROACH REF

private fun DemoFmc.approach(b: DemoFmc.Built) {
    b.title("APPROACH REF", 6)
    b.label(1, " GROSS WT   FLAPS   VREF")
    // Gross weight is the plan's zfw plus current flight fuel, shown with one decimal.
    b.put(2, 0, fmt("%.1f", plan.zfw + flight.fuel), true)
    // Flaps 25 and 30 sit on rows 2 and 4 (2 + i*2), and keys 7 and 8 copy "25/" or "30/" plus
    // that flap's vref into an empty scratch.
    listOf(25, 30).forEachIndexed { i, f ->
        val row = 2 + i * 2
        b.put(row, 13, "${f}o", true)
        b.put(row, 19, vref(f).toString(), true)
        b.put(row, 22, "KT", false)
        b.on(7 + i) {
            if (scratch.isEmpty()) scratch = "$f/${vref(f)}"
            else message("INVALID ENTRY")
        }
    }
    b.label(4, " EHAM06", "FLAP/SPEED")
    b.put(8, 0, "11283", true)
    b.put(8, 5, "FT", false)
    b.put(8, 7, "3439", true)
    b.put(8, 11, "M", false)
    b.right(8, flapSpeed ?: "--/---")
    b.label(5, "", "WIND CORR")
    // With no correction entered, a default 5KT is shown in the false style; an entered value gets
    // a leading plus, so 12 shows "+12KT".
    windCorr?.let { b.right(10, "+${it}KT", true) } ?: b.right(10, "5KT", false)
    b.dashes()
    b.line(6, "<INDEX", "THRUST LIM>")
    // The field lambda returns null when the entry is accepted, or the message to show; any text
    // containing a slash is stored unchanged.
    b.on(10, field(onDelete = { flapSpeed = null; null }) {
            s -> if ('/' in s) { flapSpeed = s; null } else "INVALID ENTRY"
    })
    // Only whole numbers parse, so "7" is accepted and "7KT" is rejected.
    b.on(11, field(onDelete = { windCorr = null; null }) {
            s ->
        val v = s.toIntOrNull()
        if (v == null) "INVALID ENTRY" else { windCorr = v; null }
    })
    b.on(6, link("index"))
    b.on(12, link("thrlim"))
}

// ------------------------------------------------------------------ REF NAV DATA

private fun DemoFmc.navData(b: DemoFmc.Built) {
    b.title("REF NAV DATA", 5)
    val id = refNavIdent
    // The lookup runs only when an ident is set, and an ident DemoNav does not know falls through
    // to the dashed layout.
    val f = id?.let { DemoNav.fix(it) }
    if (id != null && f != null) {
        b.label(1, " IDENT", "LATITUDE")
        b.line(1, id, DemoNav.lat(f.pos.lat))
        b.label(2, "", "LONGITUDE")
        b.line(2, "", DemoNav.lon(f.pos.lon))
        // Airports show elevation; other fixes show variation with E for zero or above, so -2.4
        // shows "W2o".
        if (f.isAirport) {
            b.label(3, "", "ELEVATION")
            b.right(6, "${f.elevation}FT")
        } else {
            b.label(3, " MAG VAR")
            val v = DemoNav.variation(f.pos)
            b.line(3, fmt("%s%.0fo", if (v >= 0.0) "E" else "W", abs(v)))
        }
    } else {
        b.label(1, " IDENT")
        b.line(1, "------")
    }
    b.dashes()
    b.line(6, "<INDEX", "NAV OPTIONS>")
    // Any scratch text is stored as the ident unchecked; an unknown one simply renders dashes.
    b.on(1, field(onDelete = { refNavIdent = null; null }) { s -> refNavIdent = s; null })
    b.on(6, link("index"))
    b.on(12, link("navrad", 1))
}

// ------------------------------------------------------------------ ALTN

fun DemoFmc.alternates(): List<Alternate> {
    val p = aircraftPos
    // The last runway leg's ident is excluded from the candidate airports, along with EHAM and
    // TNCC.
    val dest = plan.legs.lastOrNull { it.isRunway }?.ident
    return DemoNav.airports
        .filter { it.ident != "EHAM" && it.ident != "TNCC" && it.ident != dest }
        .map { a ->
            val d = DemoNav.distance(p, a.pos)
            // Flight time is distance/440 plus 0.15 h, and fuel burns 6.5 per hour plus 0.6: at
            // 220 distance that is 0.65 h, adding 2340 s and subtracting 4.825.
            val hours = d / 440 + 0.15
            Alternate(a.ident, d, flight.time + hours * 3600, flight.fuel - hours * 6.5 - 0.6)
        }
        .sortedBy { it.dist }
        .take(4)
}

private fun DemoFmc.altn(b: DemoFmc.Built, n: Int) {
    val list = alternates()
    // Clamps the stored selection to the list, giving 0 for an empty list; the isEmpty checks
    // below then avoid indexing it.
    val sel = minOf(altnSel, maxOf(0, list.size - 1))
    if (n == 0) {
        b.title("ALTN", 7, "1/2")
        b.label(1, "           ETA   FUEL")
        list.forEachIndexed { i, a ->
            val row = 2 + i * 2
            b.put(row, 0, a.ident + (if (i == sel) "< A >" else "     ") +
                " " + z(a.eta) + "Z " + fuel(a.fuel), false)
            b.put(row, 23, ">", true)
            // Keys 1 to 4 only select an alternate; keys 7 to 10 select it and open page 2.
            b.on(i + 1) {
                if (scratch.isEmpty()) altnSel = i else message("INVALID ENTRY")
            }
            b.on(i + 7) {
                if (scratch.isEmpty()) { altnSel = i; go("altn", 1) }
                else message("INVALID ENTRY")
            }
        }
        b.label(5, " REQUEST", "ALTN INHIBIT")
        b.line(5, "<SEND", "----/----")
        b.label(6, " WXR REQUEST", if (list.isEmpty()) "" else list[sel].ident)
        b.line(6, "<SEND", "DIVERT NOW>")
        b.on(5) { uplink("ALTN LIST UPLINK") }
        b.on(12) { divert(if (list.isEmpty()) null else list[sel].ident) }
    } else {
        val a = if (list.isEmpty()) null else list[sel]
        val ident = a?.ident ?: "----"
        b.title("$ident ALTN", 5, "2/2")
        b.label(1, " VIA", "ALTN")
        b.line(1, "DIRECT", a?.ident ?: "----")
        b.label(2, " CRZ ALT", "SPD")
        // Altitude is distance*100 truncated to thousands, at least 10000 and at most the plan's
        // cruise altitude: 183.4 gives 18340, which becomes 18000.
        b.line(2, DemoNav.altText(minOf(plan.crzAlt,
            maxOf(10000, ((a?.dist ?: 0.0) * 100).toInt() / 1000 * 1000))), ".780")
        b.label(3, " DIST    ETA        FUEL")
        if (a != null) b.line(3, fmt("%4d", a.dist.roundInt()) + "    ${z(a.eta)}Z",
            fuel(a.fuel))
        b.dashes()
        b.line(6, "<ALTN LIST", "DIVERT NOW>")
        b.on(6, link("altn"))
        b.on(12) { divert(a?.ident) }
    }
}

private fun DemoFmc.divert(ident: String?) {
    // Text in the scratch blocks the divert; a null or unknown ident makes it return without any
    // message.
    if (scratch.isNotEmpty()) { message("INVALID ENTRY"); return }
    ident ?: return
    val f = DemoNav.fix(ident) ?: return
    flight.modify("divert") {
        // Removes legs from the end back to the last runway leg, or removes every leg if there is
        // none.
        for (j in it.legs.indices.reversed()) {
            if (!it.legs[j].isRunway) it.legs.removeAt(j) else break
        }
        val name = "RW0${('A'..'Z').random()}"
        it.legs.add(DemoNav.Leg(ident, f.pos, ""))
        // Elevation is rounded down to a multiple of 5 with a floor of 400, so 1234 gives "1230A"
        // and -11 gives "400A".
        it.legs.add(DemoNav.Leg(name, null, "", alt = "${maxOf(400, f.elevation / 5 * 5)}A", speed = "160A"))
        it.approach = false
        it.destination = ident
        it.dest = f.pos
        it.landingRunway = name
    }
    afterPlanChanged()
    go("legs")
}

// ------------------------------------------------------------------ RTE helpers

/** Route segments: greedy merge of consecutive legs with equal "via". */
fun segments(p: DemoFlight.Plan): List<Segment> {
    val out = mutableListOf<Segment>()
    for ((i, l) in p.legs.withIndex()) {
        if (l.hold) continue
        val via = l.via.ifEmpty { "DIRECT" }
        val last = out.lastOrNull()
        // DIRECT legs always start a new segment. A repeated via replaces the last entry, so the
        // entry keeps the latest leg's ident and index: UL1, UL1, DIRECT become UL1 to the second
        // leg, then DIRECT.
        if (last == null || last.via != via || via == "DIRECT") {
            out.add(Segment(via, l.ident, i))
        } else {
            out[out.size - 1] = Segment(via, l.ident, i)
        }
    }
    return out
}

private fun DemoFmc.rte(b: DemoFmc.Built, n: Int) {
    val p = plan
    val count = pageCount("rte")
    b.title(actMod + " RTE 1", 2, "${n + 1}/$count")
    if (n == 0) {
        b.label(1, " ORIGIN", "DEST")
        val rw = p.legs.lastOrNull { it.isRunway }?.ident
        // When the last runway leg is RW06, EHAM is shown; otherwise the runway ident is shown, or
        // dashes if there is none.
        b.line(1, "TNCC", if (rw == "RW06") "EHAM" else rw ?: "----")
        b.label(2, "", "FLT NO")
        b.line(2, "", flightNo)
        b.label(3, " REQUEST", "CO ROUTE")
        b.line(3, "<SEND", "TNCCEHAM01")
        b.label(4, " REPORT")
        b.line(4, "<SEND", "RTE COPY>")
        b.left(9, "-".repeat(24))
        b.line(5, "<PRINT", "ALTN>")
        b.label(6, "", "OFFSET")
        b.on(8, field { "INVALID ENTRY" })
        b.on(7) { if (scratch.isNotEmpty()) message("INVALID ENTRY") }
        b.on(3) { uplink("RTE 1 UPLINK READY") }
        b.on(11, link("altn"))
    } else {
        val segs = segments(p)
        b.label(1, " VIA", "TO")
        for (row in 0..4) {
            // Each page after the first holds five segments starting at (n-1)*5. The first slot
            // after the last segment gets dashes.
            val k = (n - 1) * 5 + row
            if (k < segs.size) {
                val s = segs[k]
                val tocol = row + 1
                b.line(tocol, s.via, s.to)
                // Only deletion does anything here, removing by the segment's stored leg index;
                // any typed entry is rejected.
                b.on(tocol + 6, field(onDelete = { deleteSegment(s.index) }) {
                    "INVALID ENTRY"
                })
            } else if (k == segs.size) {
                b.line(row + 1, "-----", "-----")
            }
        }
        b.left(11, "-".repeat(17))
        b.right(11, "OFFSET")
    }
    val offset = p.offset.ifEmpty { "---" }
    // The offset is shown yellow only while a modification is pending that touched it.
    b.right(12, offset, color = if ((isMod && "offset" in p.changed)) 'y' else null)
    b.line(6, if (isMod) "<ERASE" else "<RTE 2")
    // With a modification pending, key 6 erases it; otherwise it opens RTE 2.
    b.on(6) {
        if (scratch.isNotEmpty()) message("INVALID ENTRY")
        else if (isMod) { flight.erase(); afterPlanChanged() }
        else go("rte2")
    }
    b.on(12, field(onDelete = {
        if (plan.offset.isEmpty()) "INVALID DELETE" else {
            flight.modify("offset") { it.offset = "" }; null
        }
    }) { s ->
            val nm = s.toDoubleOrNull()
            if (nm == null) "INVALID ENTRY"
            else {
                flight.modify("offset") {
                    // Rounds to a tenth; positive values get L, all others R, so 2.46 gives "L2.5"
                    // and -3 gives "R3.0".
                    val rounded = (kotlin.math.round(nm * 10) / 10)
                    it.offset = (if (rounded > 0) "L" else "R") + fmt("%.1f", abs(rounded))
                }
                null
            }
        })
}
