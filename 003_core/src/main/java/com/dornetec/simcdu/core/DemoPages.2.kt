package com.dornetec.simcdu.core

import kotlin.math.sqrt

/** POS INIT and the three POS REF pages. */
private fun posPages(fmc: DemoFmc, b: DemoFmc.Built, n: Int) {
    val pos = getAircraftPos(fmc)
    // This is a lambda, so it reads posBrgDist each time a page calls it. It labels the mode that
    // key 12 will switch to, so it reads BRG/DIST> while the flag is false.
    val brgDist = { if (fmc.posBrgDist) "LAT/LON>" else "BRG/DIST>" }
    // Page 0 is 1/4, page 1 is 2/4, page 2 is 3/4, and any other n falls through to 4/4.
    when (n) {
        0 -> {
            b.title("POS INIT", 6, "1/4")
            b.label(1, "", "LAST POS"); b.line(1, "", DemoNav.latLon(pos))
            b.label(2, " REF AIRPORT"); b.line(2, "----")
            b.label(3, " GATE"); b.line(3, "-----")
            b.label(4, " UTC (GPS)", "GPS POS"); b.line(4, z(fmc.flight.time) + "Z",
                DemoNav.latLon(sensor(fmc, 0.01, 0.02)))
            b.label(5, " SET HDG", "SET IRS POS"); b.line(5, "---o")
            b.dashes()
            b.line(6, "<INDEX", "ROUTE>")
            b.on(6, fmc.link("index")); b.on(12, fmc.link("rte", 1))
            // Left key 5 never stores a heading; it always posts INVALID ENTRY.
            b.on(5) { fmc.message("INVALID ENTRY") }
        }
        1 -> {
            b.title("POS REF", 6, "2/4")
            b.label(1, " FMC (GPS R)", "UPDATE"); b.line(1, DemoNav.latLon(pos), "ARM>")
            // hours since 12:57 UTC; the IRS error grows with it
            val h = (fmc.flight.time - 46620.0) / 3600
            // At time 50220 s, one hour after 46620 s, h is 1 and the label reads 0.82 + 0.15 =
            // 0.97NM.
            b.label(2, " IRS(3)    ACTUAL " + fmt("%.2fNM", 0.82 + 0.15 * h))
            b.line(2, posText(fmc, sensor(fmc, 0.05, 0.25)))
            b.label(3, " GPS       ACTUAL 0.09NM")
            b.line(3, posText(fmc, sensor(fmc, 0.01, 0.06)))
            b.label(4, " RADIO     ACTUAL 0.42NM")
            b.line(4, posText(fmc, sensor(fmc, -0.02, 0.1)))
            b.label(5, " RNP/ACTUAL", "DME DME")
            b.put(10, 0, "2.00", false); b.put(10, 4, "/0.06", true); b.put(10, 9, "NM", false)
            b.right(10, dmeStations(fmc))
            b.dashes()
            b.line(6, "<INDEX", brgDist())
            b.on(6, fmc.link("index")); b.on(12) { fmc.posBrgDist = !fmc.posBrgDist }
        }
        2 -> {
            b.title("POS REF", 6, "3/4")
            listOf(Triple("GPS L", 0.0, 0.08), Triple("GPS R", 0.01, 0.06),
                   Triple("FMC L", 0.0, 0.0), Triple("FMC R", 0.0, 0.02)).forEachIndexed { i, t ->
                b.label(i + 1, " " + t.first); b.line(i + 1, posText(fmc, sensor(fmc, t.second, t.third)))
            }
            b.line(5, "", "NAV OPTIONS>")
            b.dashes()
            b.line(6, "<INDEX", brgDist())
            b.on(11, fmc.link("navrad", 1)); b.on(6, fmc.link("index"))
            b.on(12) { fmc.posBrgDist = !fmc.posBrgDist }
        }
        else -> {
            b.title("POS REF", 6, "4/4")
            // %3d pads the rounded speed to three columns, so 85 shows as " 85KT".
            val gs = fmt("%3dKT", roundInt(fmc.flight.gs))
            listOf(Triple("IRS L", 0.3, 1.1), Triple("IRS C", 0.1, 0.0),
                   Triple("IRS R", -0.4, 0.7)).forEachIndexed { i, t ->
                b.label(i + 1, " ${t.first}", "GS"); b.line(i + 1, posText(fmc, sensor(fmc, t.second, t.third)), gs)
            }
            b.dashes()
            b.line(6, "<INDEX", brgDist())
            b.on(6, fmc.link("index")); b.on(12) { fmc.posBrgDist = !fmc.posBrgDist }
        }
    }
}

/** PERF INIT. */
private fun perfInit(fmc: DemoFmc, b: DemoFmc.Built) {
    b.title("PERF INIT", 7)
    val p = getPlan(fmc)
    b.label(1, " GR WT", "CRZ ALT")
    // Gross weight is not stored. It is always zero fuel weight plus the fuel on board, for
    // example 170.0 + 80.0 showing 250.0.
    b.line(1, fmt("%.1f", p.zfw + fmc.flight.fuel))
    // The 'y' mark appears only while a modification is pending and "crz" is in the plan's changed
    // set.
    b.right(2, DemoNav.altText(p.crzAlt), mark = if (isMod(fmc) && "crz" in p.changed) 'y' else null)
    b.label(2, " FUEL", "COST INDEX")
    b.put(4, 0, fuel(fmc.flight.fuel), true); b.put(4, 5, "KG CALC", false)
    b.right(4, "${p.costIndex}", mark = if (isMod(fmc) && "ci" in p.changed) 'y' else null)
    b.label(3, " ZFW", "MIN FUEL TEMP"); b.line(3, fmt("%.1f", p.zfw), "-37oC")
    b.label(4, " RESERVES", "CRZ CG")
    b.put(8, 0, fuel(fmc.reserves), true); b.right(8, "20.0%", false)
    b.label(5, " REQUEST", "STEP SIZE"); b.line(5, "<SEND", fmc.stepSize)
    b.dashes()
    b.line(6, "<INDEX", "THRUST LIM>")
    // gross weight entry: the zero fuel weight follows from the fuel on board
    b.on(1, fmc.field { s ->
        val gw = s.toDoubleOrNull()
        if (gw == null) "INVALID ENTRY" else { p.zfw = gw - fmc.flight.fuel; "" }
    })
    b.on(7, crzAltField(fmc))
    b.on(8, fmc.field { s ->
        val ci = s.toIntOrNull()
        if (ci == null) "INVALID ENTRY" else { p.costIndex = ci; "" }
    })
    b.on(3, fmc.field { s ->
        val zfw = s.toDoubleOrNull()
        if (zfw == null) "INVALID ENTRY" else { p.zfw = zfw; "" }
    })
    b.on(4, fmc.field { s ->
        val reserves = s.toDoubleOrNull()
        // Reserves are kept on fmc rather than on the plan.
        if (reserves == null) "INVALID ENTRY" else { fmc.reserves = reserves; "" }
    })
    b.on(11, stepSizeField(fmc))
    b.on(5) { fmc.uplink("PERF INIT UPLINK") }
    b.on(6, fmc.link("index")); b.on(12, fmc.link("thrlim"))
}

private fun stepSizeField(fmc: DemoFmc) = fmc.field { v ->
    val s = v.uppercase()
    // Only the exact strings 10 and 100 are stored; any other entry leaves the step size as it
    // was.
    if (s == "10" || s == "100") { fmc.stepSize = s; "" } else "INVALID ENTRY"
}

/** A CRZ ALT entry field (thousands of feet; accepts FL/A/F/' marks). */
private fun crzAltField(fmc: DemoFmc) = fmc.field { v ->
    val s = v.replace("FL", "").replace("A", "").replace("F", "").replace("'", "").trim()
    val alt = s.toIntOrNull()
    if (alt == null) "INVALID ENTRY" else { getPlan(fmc).crzAlt = alt * 1000; "" }
}

/** THRUST LIM page: thrust rating + EPR limit. */
private fun thrustLim(fmc: DemoFmc, b: DemoFmc.Built) {
    b.title("THRUST LIM", 7)
    val eprFor = mapOf("GA" to "1.68", "CON" to "1.62", "CRZ" to "1.53",
        "CLB" to "1.53", "CLB 1" to "1.49", "CLB 2" to "1.45")
    b.label(1, "", "${fmc.thrustSel} EPR")
    // A selection missing from the map shows an empty EPR line.
    b.line(1, "", eprFor[fmc.thrustSel] ?: "")
    listOf("GA", "CON", "CRZ").forEachIndexed { i, lab ->
        b.line(i + 2, "<$lab")
        // Column 6 places the <SEL> marker just after the left label, such as "<CON".
        if (lab == fmc.thrustSel) b.put(2 * (i + 2), 6, "<SEL>")
        b.on(i + 2) { fmc.thrustSel = lab }
    }
    listOf("CLB", "CLB 1", "CLB 2").forEachIndexed { i, lab ->
        b.right(2 * (i + 2), "$lab>")
        // The start column depends on the label length: CLB 1 (5 characters) starts at 24 − 5 − 7
        // = 12, and CLB starts at 14. This keeps the marker clear of the right-side label.
        if (lab == fmc.thrustSel) b.put(2 * (i + 2), 24 - lab.length - 7, "<SEL>")
        b.on(i + 8) { fmc.thrustSel = lab }
    }
    b.dashes()
    b.line(6, "<INDEX", "APPROACH>")
    b.on(6, fmc.link("index")); b.on(12, fmc.link("approach"))
}

/** TAKEOFF REF, pages 1/2 and 2/2. */
private fun takeoff(fmc: DemoFmc, b: DemoFmc.Built, n: Int) {
    // Any n other than 0 shows page 2/2.
    if (n == 0) {
        b.title("TAKEOFF REF", 6, "1/2")
        b.label(1, " FLAPS        REF     V1"); b.line(1, "20o")
        b.label(2, " THRUST", "VR")
        b.label(3, " CG", "V2")
        b.label(4, " RWY/POS    GR WT   TOGW")
        b.line(4, "", fmt("%.1f  ---.-", getPlan(fmc).zfw + fmc.flight.fuel))
        b.label(5, " REQUEST", "REF SPDS")
        b.line(5, "<SEND")
        b.put(10, 16, "OFF", false); b.put(10, 19, "lr", false)
        // The trailing 'g' and 'w' arguments colour ON and the caret differently from OFF.
        b.put(10, 21, "ON", true, 'g'); b.put(10, 23, ">", true, 'w')
        b.dashes()
        b.line(6, "<INDEX", "THRUST LIM>")
        b.on(6, fmc.link("index")); b.on(12, fmc.link("thrlim"))
    } else {
        b.title("TAKEOFF REF", 6, "2/2")
        b.label(1, "", "EO ACCEL HT"); b.put(2, 19, "400", true); b.put(2, 22, "FT", false)
        b.label(2, " REF OAT", "ACCEL HT"); b.line(2, "---")
        b.put(4, 18, "1000", true); b.put(4, 22, "FT", false)
        b.label(3, " WIND", "THR REDUCTION")
        b.put(6, 11, "CLB", false); b.put(6, 17, "FLAPS 5", false)
        b.label(4, " RWY WIND")
        b.label(5, " SLOPE/COND", "LIM TOGW")
        b.put(10, 0, "U0.0/DRY", false)
        b.dashes()
        b.line(6, "<INDEX")
        b.on(6, fmc.link("index"))
    }
}

// reference speed, scaled with the square root of the gross weight
private fun vref(fmc: DemoFmc, flaps: Int): Int {
    val gw = getPlan(fmc).zfw + fmc.flight.fuel
    // At a gross weight of 269.8 the square-root factor is 1, giving 149, or 155 with flaps 25. At
    // 242.8 the factor is about 0.949, so 149 × 0.949 ≈ 141.4, which rounds to 141.
    return roundInt((if (flaps == 25) 155.0 else 149.0) * sqrt(gw / 269.8))
}
