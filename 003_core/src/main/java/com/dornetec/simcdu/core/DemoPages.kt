/*
 * Builds the text pages of a demo CDU. build looks up a page by its PageRef name and calls a
 * matching function, which fills a DemoFmc.Built with a title, labels, lines and line-select
 * handlers. pageCount gives how many sub-pages each name has. The page functions read shared
 * DemoFmc state, such as the flight, ctlPnlOn, units and cur, and their handlers change that state
 * or move to another page through go and link. The helpers here parse scratchpad altitudes and
 * work out the aircraft and sensor positions.
 */
package com.dornetec.simcdu.core

import com.dornetec.simcdu.core.DemoFmc.Built
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sqrt

/**
 * VOR stations, each with an identifier, a frequency string and a position.
 */
private val VORS: List<Vor> = listOf(
    Vor("DIN", "114.30", DemoNav.Point(48.585, -2.080)),
    Vor("LGL", "115.00", DemoNav.Point( 48.79061,  0.53028)),
    Vor("EVX", "112.40", DemoNav.Point(49.03169, 1.22086)),
    Vor("SPL", "108.40", DemoNav.Point(52.33214, 4.74988)),
)

private fun zuluText(t: Double) = DemoNav.zulu(t)
/**
 * Negative fuel shows as zero, so -3.2 becomes "  0.0" at width 5.
 */
private fun fuel(t: Double) = fmt("%5.1f", maxOf(0.0, t))
// Left-pad to width.
private fun padLeft(s: String, w: Int) = s.padStart(w)

// Round to a fixed number of decimals.
private fun Double.roundTo(places: Int): Double {
    // Scales by 10^places, rounds, then divides back, so 3.14159 with places 2 is rounded as
    // 314.159.
    var f = 1.0; repeat(places) { f *= 10 }
    return (this * f).rounded() / f
}

private fun DemoFmc.isMod() = flight.mod != null
private val DemoFmc.actMod get() = if (isMod()) "MOD" else "ACT"
private val DemoFmc.plan: DemoFlight.Plan get() = flight.getPlan()
private val DemoFmc.landed get() = flight.phase == DemoFlight.Phase.LANDED

// Parse a scratchpad altitude into feet: "FLnnn" is a flight level, up to three digits are
// hundreds of feet, four or five digits are feet. Returns null when it isn't an altitude.
fun parseAlt(s: String): Int? = when {
    // Only exactly three digits after FL are accepted, so "FL350" gives 35000 and "FL35" gives
    // null.
    s.startsWith("FL") -> s.drop(2).let { t -> if (t.length != 3) null else t.toIntStrict()?.times(100) }
    // Inputs that are empty or longer than five characters are rejected before parsing. Otherwise
    // "350" gives 35000 and "12000" stays 12000, while negatives give null.
    s.isEmpty() || s.length > 5 -> null
    else -> s.toIntStrict()?.let { v -> if (v < 0) null else if (s.length <= 3) v * 100 else v }
}

// Letters/digits/'/', between 1 and 7 characters and the very first must be a letter.
private fun isIdent(s: String) = s.length in 1..7 && s.all { it.isLetter() || it.isDigit() || it == '/' } && s.first().isLetter()

/**
 * Leg-based pages show five rows each, with one row more than the entries, rounded up. For
 * example, 12 legs give (13+4)/5 = 3 pages. RTE adds one page before these. Names not listed here
 * have a single page.
 */
fun DemoFmc.pageCount(name: String): Int = when (name) {
    "rte" -> 1 + maxOf(1, (segments(plan).size + 1 + 4) / 5)
    "legs", "rtedata" -> maxOf(1, (plan.legs.size + 1 + 4) / 5)
    "altn" -> 2
    "rte2" -> 2
    "arrivals" -> 2
    "prog" -> 4
    "fix" -> 4
    "posinit" -> 4
    "navrad" -> 2
    "vnav" -> 3
    "takeoff" -> 2
    else -> 1
}

/**
 * A name that isn't recognised still returns a page, titled DEMO, with no handlers.
 */
fun DemoFmc.build(p: DemoFmc.PageRef): DemoFmc.Built {
    val b = DemoFmc.Built()
    when (p.name) {
        "menu" -> menu(b)
        "index" -> index(b)
        "ident" -> ident(b)
        "posinit" -> posPages(this, b, p.n)
        "atc" -> atc(b)
        "acars" -> acars(b)
        "rte" -> rte(b, p.n)
        "legs" -> legs(b, p.n)
        "rtedata" -> rteData(b, p.n)
        "rte2" -> rte2(b, p.n)
        "rte2legs" -> rte2Legs(b)
        "departures" -> departures(b)
        "deparr" -> depArr(b)
        "arrivals" -> arrivals(b, p.n)
        "fix" -> fixInfoPage(b, p.n)
        "navrad" -> navRad(b, p.n)
        "navdata" -> navData(b)
        "prog" -> progress(b, p.n)
        "perf" -> perfInit(this, b)
        "approach" -> approach(b)
        "thrlim" -> thrustLim(this, b)
        "takeoff" -> takeoff(this, b, p.n)
        "altn" -> altn(b, p.n)
        "vnav" -> vnav(b, p.n)
        "desfcst" -> desForecast(b)
        "posreport" -> posReport(b)
        "fmccomm" -> fmcComm(b)
        "hold" -> hold(b)
        else -> b.title("DEMO", 10)
    }
    return b
}

// ── MENU ──────────────────────────────────────────────────────────
private fun DemoFmc.menu(b: DemoFmc.Built) {
    b.title("MENU", 10)
    b.label(1, "", "EFIS CP"); b.line(1, "<FMC    <ACT>")
    b.label(2, "", "EICAS CP"); b.line(2, "<ACARS")
    // The current control panel state is drawn large and green, and the other state is white.
    // When ctlPnlOn is false, OFF is highlighted.
    b.label(3, "", "CTL PNL"); b.put(6, 16, "OFF", big = !ctlPnlOn, c = if (ctlPnlOn) 'w' else 'g'); b.put(6, 19, "lr", false, 'w')
    b.put(6, 21, "ON", big = ctlPnlOn, c = if (ctlPnlOn) 'g' else 'w'); b.put(6, 23, ">", true, 'w')
    b.on(1) { go(units.getValue(cur).lastFmcPage ?: DemoFmc.PageRef("index")) }   // FMC = this CDU's last FMC page
    b.on(2, link("acars"))
    // Keys 1 to 6 are the left line-select keys and 7 to 12 the right ones, as the INDEX wiring
    // shows, so 9 (3R) sits beside CTL PNL.
    b.on(9) { ctlPnlOn = !ctlPnlOn }
}

// ── ACARS ─────────────────────────────────────────────────────────
//   Only the ATIS request (1R) does anything: it triggers an ATIS uplink.
private fun DemoFmc.acars(b: DemoFmc.Built) {
    b.title("ACARS INFLT INDEX", 3)
    b.label(1, "", "ATIS"); b.line(1, "", "REQUEST>")
    b.line(2, "", "TELEX>")
    b.line(3, "<OOOI STATUS"); b.label(5, " MAINT"); b.line(5, "<REPORT")
    b.label(6, " DATA", "RECEIVED"); b.line(6, "<FREQUENCY", "MESSAGES>")
    b.on(7) { uplink("ATIS UPLINK") }
}

// ── ATC ───────────────────────────────────────────────────────────
private fun atc(b: DemoFmc.Built) {
    b.title("ATC INDEX", 7)
    b.line(1, "<EMERGENCY", "POS REPORT>"); b.line(2, "<REQUEST", "WHEN CAN WE>")
    b.line(3, "<REPORT", "FREE TEXT>"); b.line(4, "<LOG", "CLEARANCE>")
    b.line(5, "<LOGON/STATUS", "VOICE>"); b.dashes(); b.line(6, "<PRINT LOG")
}

// ── INDEX (INIT/REF) ──────────────────────────────────────────────
private fun DemoFmc.index(b: DemoFmc.Built) {
    b.title("INIT/REF INDEX", 4)
    b.line(1, "<IDENT", "NAV DATA>")
    b.line(2, "<POS", "ALTN>")
    b.line(3, "<PERF", "FMC COMM>")
    b.line(4, "<THRUST LIM")
    b.line(5, "<TAKEOFF")
    b.line(6, "<APPROACH")
    b.on(1, link("ident")); b.on(2, link("posinit", 1))
    b.on(3, link("perf")); b.on(4, link("thrlim"))
    b.on(5, link("takeoff")); b.on(6, link("approach"))
    b.on(7, link("navdata")); b.on(8, link("altn")); b.on(9, link("fmccomm"))
}

private fun DemoFmc.ident(b: DemoFmc.Built) {
    b.title("IDENT", 9)
    b.label(1, " MODEL", "ENGINES"); b.line(1, "747-400F", "PW4056")
    b.label(2, " NAV DATA", "ACTIVE"); b.line(2, "SQ11404001 APR03MAY01/14")
    b.line(3, "", "MAR06APR03/14")
    b.label(4, " OP PROGRAM"); b.line(4, "AWN-P0X-195")
    b.label(5, " OPC", "DRAG/FF"); b.line(5, "AWN-C0X-195", "+0.0/+0.0")
    b.dashes(); b.line(6, "<INDEX", "POS INIT>")
    // 6R opens POS INIT without a page number, while INDEX asks for page 1.
    b.on(6, link("index")); b.on(12, link("posinit"))
}

// A sensor position dn NM north and de NM east of the aircraft position.
private fun DemoFmc.sensor(dn: Double, de: Double): DemoNav.Point {
    val p = aircraftPos
    // One degree of latitude is 60 NM, and a degree of longitude shrinks by cos(lat). At 60°N, de
    // = 1 NM moves 1/30°.
    return DemoNav.Point(p.lat + dn / 60, p.lon + de / (60 * cos(p.lat * PI / 180)))
}

// An active lateral offset ('L' or another side letter followed by NM) moves the position
// abeam the track; without a valid offset it is the flight position.
val DemoFmc.aircraftPos: DemoNav.Point
    get() {
        // The offset string's first character gives the side and the rest gives the distance. For
        // example, "L2.5" projects 2.5 NM at track - 90°.
        val o = flight.active.offset
        val side = o.firstOrNull();
        if (side != null) {
            // If the part after the side letter isn't numeric, the offset is ignored.
            val nm = o.drop(1).toNumberOrNull() ?: return flight.pos
            // Any side letter other than 'L' projects to the right of the track.
            return DemoNav.project(flight.pos, flight.track + if (side == 'L') -90 else 90, nm)
        }
        return flight.pos
    }

// Position as lat/lon, or as magnetic bearing/distance from the aircraft when selected.
private fun DemoFmc.posText(p: DemoNav.Point): String {
    if (!posBrgDist) return DemoNav.latLon(p)
    val ref = aircraftPos
    val d = DemoNav.distance(ref, p)
    val brg = DemoNav.magnetic(DemoNav.course(ref, p), ref)
    // The bearing is padded to three digits. For example, 45° at 12.3 NM shows "045o/12.30NM".
    return fmt("%03do/%5.2fNM", brg, d)
}

// DME stations in use, chosen by the aircraft's longitude.
private fun DemoFmc.dmeStations(): String {
    val lon = aircraftPos.lon
    // Each band's upper bound belongs to the next band, so a longitude of exactly 1.0 selects "CMB
    // NIK".
    return when {
        lon < -1.2 -> "BZH DIN"
        lon < 1.0 -> "LGL EVX"
        lon < 3.4 -> "CMB NIK"
        else -> "SPY PAM"
    }
}

/** POS INIT and the three POS REF pages. */
private fun posPages(fmc: DemoFmc, b: DemoFmc.Built, n: Int) {
    val pos = fmc.aircraftPos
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
            b.label(4, " UTC (GPS)", "GPS POS"); b.line(4, zuluText(fmc.flight.time) + "Z",
                DemoNav.latLon(fmc.sensor(0.01, 0.02)))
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
            val h = (fmc.flight.time - DemoFlight.START_TIME) / 3600
            // At time 50220 s, one hour after 46620 s, h is 1 and the label reads 0.82 + 0.15 =
            // 0.97NM.
            b.label(2, " IRS(3)    ACTUAL " + fmt("%.2fNM", 0.82 + 0.15 * h))
            b.line(2, fmc.posText(fmc.sensor(0.05, 0.25)))
            b.label(3, " GPS       ACTUAL 0.09NM")
            b.line(3, fmc.posText(fmc.sensor(0.01, 0.06)))
            b.label(4, " RADIO     ACTUAL 0.42NM")
            b.line(4, fmc.posText(fmc.sensor(-0.02, 0.1)))
            b.label(5, " RNP/ACTUAL", "DME DME")
            b.put(10, 0, "2.00", false); b.put(10, 4, "/0.06", true); b.put(10, 9, "NM", false)
            b.right(10, fmc.dmeStations())
            b.dashes()
            b.line(6, "<INDEX", brgDist())
            b.on(6, fmc.link("index")); b.on(12) { fmc.posBrgDist = !fmc.posBrgDist }
        }
        2 -> {
            b.title("POS REF", 6, "3/4")
            listOf(Triple("GPS L", 0.0, 0.08), Triple("GPS R", 0.01, 0.06),
                   Triple("FMC L", 0.0, 0.0), Triple("FMC R", 0.0, 0.02)).forEachIndexed { i, t ->
                b.label(i + 1, " " + t.first); b.line(i + 1, fmc.posText(fmc.sensor(t.second, t.third)))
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
            val gs = fmt("%3dKT", fmc.flight.gs.roundInt())
            listOf(Triple("IRS L", 0.3, 1.1), Triple("IRS C", 0.1, 0.0),
                   Triple("IRS R", -0.4, 0.7)).forEachIndexed { i, t ->
                b.label(i + 1, " ${t.first}", "GS"); b.line(i + 1, fmc.posText(fmc.sensor(t.second, t.third)), gs)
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
    val p = fmc.plan
    b.label(1, " GR WT", "CRZ ALT")
    // Gross weight is not stored. It is always zero fuel weight plus the fuel on board, for
    // example 170.0 + 80.0 showing 250.0.
    b.line(1, fmt("%.1f", p.zfw + fmc.flight.fuel))
    // The 'y' mark appears only while a modification is pending and "crz" is in the plan's changed
    // set.
    b.right(2, DemoNav.altText(p.crzAlt), c = if (fmc.isMod() && "crz" in p.changed) 'y' else null)
    b.label(2, " FUEL", "COST INDEX")
    b.put(4, 0, fuel(fmc.flight.fuel), true); b.put(4, 5, "KG CALC", false)
    b.right(4, "${p.costIndex}", c = if (fmc.isMod() && "ci" in p.changed) 'y' else null)
    b.label(3, " ZFW", "MIN FUEL TEMP"); b.line(3, fmt("%.1f", p.zfw), "-37oC")
    b.label(4, " RESERVES", "CRZ CG")
    b.put(8, 0, fuel(fmc.reserves), true); b.right(8, "20.0%", false)
    b.label(5, " REQUEST", "STEP SIZE"); b.line(5, "<SEND", fmc.stepSize)
    b.dashes()
    b.line(6, "<INDEX", "THRUST LIM>")
    // gross weight entry: the zero fuel weight follows from the fuel on board
    b.on(1, fmc.field { s ->
        val gw = s.toDoubleOrNull()
        if (gw == null) "INVALID ENTRY" else { p.zfw = gw - fmc.flight.fuel; null }
    })
    b.on(7, crzAltField(fmc))
    b.on(8, fmc.field { s ->
        val ci = s.toIntOrNull()
        if (ci == null) "INVALID ENTRY" else { p.costIndex = ci; null }
    })
    b.on(3, fmc.field { s ->
        val zfw = s.toDoubleOrNull()
        if (zfw == null) "INVALID ENTRY" else { p.zfw = zfw; null }
    })
    b.on(4, fmc.field { s ->
        val reserves = s.toDoubleOrNull()
        // Reserves are kept on fmc rather than on the plan.
        if (reserves == null) "INVALID ENTRY" else { fmc.reserves = reserves; null }
    })
    b.on(11, stepSizeField(fmc))
    b.on(5) { fmc.uplink("PERF INIT UPLINK") }
    b.on(6, fmc.link("index")); b.on(12, fmc.link("thrlim"))
}

private fun stepSizeField(fmc: DemoFmc) = fmc.field { v ->
    val s = v.uppercase()
    // Only the exact strings 10 and 100 are stored; any other entry leaves the step size as it
    // was.
    if (s == "10" || s == "100") { fmc.stepSize = s; null } else "INVALID ENTRY"
}

/** A CRZ ALT entry field (thousands of feet, or a flight level after FL; accepts A/F/' marks). */
private fun crzAltField(fmc: DemoFmc) = fmc.field { v ->
    val s = v.replace("FL", "").replace("A", "").replace("F", "").replace("'", "").trim()
    val alt = s.toIntOrNull()
    if (alt == null) "INVALID ENTRY" else { fmc.plan.crzAlt = alt * (if (v.startsWith("FL")) 100 else 1000); null }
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
        b.line(4, "", fmt("%.1f  ---.-", fmc.plan.zfw + fmc.flight.fuel))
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
    val gw = fmc.plan.zfw + fmc.flight.fuel
    // At a gross weight of 269.8 the square-root factor is 1, giving 149, or 155 with flaps 25. At
    // 242.8 the factor is about 0.949, so 149 × 0.949 ≈ 141.4, which rounds to 141.
    return ((if (flaps == 25) 155.0 else 149.0) * sqrt(gw / 269.8)).roundInt()
}

/*
 * Builds the screen text and key actions for the demo FMC's approach reference, reference nav
 * data, alternate and route pages. Each builder writes into a Built page through title, label,
 * line and put, and registers key handlers with on. The handlers check the scratch text, then
 * either set DemoFmc state such as flapSpeed, windCorr, refNavIdent or altnSel, or edit the plan
 * through flight.modify followed by afterPlanChanged. alternates feeds both ALTN pages and divert.
 * segments condenses legs into the VIA/TO rows shown on route pages after the first.
 */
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
        b.put(row, 19, vref(this, f).toString(), true)
        b.put(row, 22, "KT", false)
        b.on(7 + i) {
            if (scratch.isEmpty()) scratch = "$f/${vref(this, f)}"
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
    b.on(10, field(delete = { flapSpeed = null; null }) {
            s -> if ('/' in s) { flapSpeed = s; null } else "INVALID ENTRY"
    })
    // Only whole numbers parse, so "7" is accepted and "7KT" is rejected.
    b.on(11, field(delete = { windCorr = null; null }) {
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
    b.on(1, field(delete = { refNavIdent = null; null }) { s -> refNavIdent = s; null })
    b.on(6, link("index"))
    b.on(12, link("navrad", 1))
}

// ------------------------------------------------------------------ NAV RADIO

/**
 * Page 0 is NAV RADIO: VOR L/R, ADF L/R, ILS and the two preselect frequencies, entered through
 * the navRad*Entry handlers; DEL removes an entry. Page 1 is NAV OPTIONS, whose four keys switch
 * the navOptions sensors.
 */
private fun DemoFmc.navRad(b: DemoFmc.Built, n: Int) {
    if (n == 0) {
        b.title("NAV RADIO", 7, "1/2")
        b.label(1, " VOR L", "VOR R")
        b.line(1, vorText("L"), vorText("R"))
        b.label(2, " CRS", "CRS")
        b.line(2, "---", "---")
        b.label(3, " ADF L", "ADF R")
        b.line(3, navRadio["adfL"] ?: "-----", navRadio["adfR"] ?: "-----")
        b.label(4, " ILS")
        b.line(4, navRadio["ils"] ?: "PARK")
        b.left(11, "------- PRESELECT ------")
        b.line(6, navRadio["preL"] ?: "------", navRadio["preR"] ?: "------")
        b.on(1, field(delete = { navRadio.remove("vorL"); null }) { navRadVorEntry(this, "L", it) })
        b.on(7, field(delete = { navRadio.remove("vorR"); null }) { navRadVorEntry(this, "R", it) })
        b.on(3, field(delete = { navRadio.remove("adfL"); null }) { navRadAdfEntry(this, "adfL", it) })
        b.on(9, field(delete = { navRadio.remove("adfR"); null }) { navRadAdfEntry(this, "adfR", it) })
        b.on(4, field(delete = { navRadio.remove("ils"); null }) { navRadIlsEntry(this, it) })
        b.on(6, field(delete = { navRadio.remove("preL"); null }) { navRadFreqEntry(this, "preL", it) })
        b.on(12, field(delete = { navRadio.remove("preR"); null }) { navRadFreqEntry(this, "preR", it) })
    } else {
        b.title("NAV OPTIONS", 6, "2/2")
        listOf("DME-DME", "VOR/DME", "LOC", "GPS").forEachIndexed { i, name ->
            val on = navOptions[i]
            val row = 2 * (i + 1)
            b.label(i + 1, " $name")
            // Drawn like CTL PNL on MENU: the current state large and green.
            b.put(row, 0, "<", true, 'w')
            b.put(row, 1, "OFF", big = !on, c = if (on) 'w' else 'g'); b.put(row, 4, "lr", false, 'w')
            b.put(row, 6, "ON", big = on, c = if (on) 'g' else 'w')
            b.on(i + 1) { if (scratch.isEmpty()) navOptions[i] = !navOptions[i] else message("INVALID ENTRY") }
        }
        b.dashes()
        b.line(6, "<INDEX", "POS REF>")
        b.on(6, link("index")); b.on(12, link("posinit", 2))
    }
}

// A VOR as the left or right side shows it: the entered ident or frequency is manual (M);
// without an entry the VOR nearest the aircraft is auto-tuned (A).
private fun DemoFmc.vorText(side: String): String {
    val set = navRadio["vor$side"]
    val vor = if (set == null) VORS.minByOrNull { DemoNav.distance(aircraftPos, it.pos) }
              else VORS.firstOrNull { it.ident == set || it.freq == set }
    val freq = vor?.freq ?: set ?: "---.--"
    val mode = if (set == null) "A" else "M"
    val ident = vor?.ident ?: ""
    return if (side == "L") "$freq$mode $ident".trimEnd() else "$ident $mode$freq".trimStart()
}

// ------------------------------------------------------------------ FMC COMM

private fun DemoFmc.fmcComm(b: DemoFmc.Built) {
    b.title("FMC COMM", 8)
    b.line(1, "<RTE 1", "POS REPORT>")
    b.line(2, "<ALTN")
    b.line(3, "<PERF")
    b.line(4, "<TAKEOFF")
    b.line(5, "<DES FORECAST")
    b.label(6, "", "DATA LINK")
    b.line(6, "<INDEX", "READY")
    b.on(1, link("rte", 1)); b.on(2, link("altn")); b.on(3, link("perf"))
    b.on(4, link("takeoff")); b.on(5, link("desfcst"))
    b.on(6, link("index")); b.on(7, link("posreport"))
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
                " " + zuluText(a.eta) + "Z " + fuel(a.fuel), false)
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
        if (a != null) b.line(3, fmt("%4d", a.dist.roundInt()) + "    ${zuluText(a.eta)}Z",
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
        it.legs.add(DemoNav.Leg(flight.newId(), ident, f.pos, ""))
        // Elevation is rounded down to a multiple of 5 with a floor of 400, so 1234 gives "1230A"
        // and -11 gives "400A".
        it.legs.add(DemoNav.Leg(flight.newId(), name, f.pos, "", alt = maxOf(400, f.elevation / 5 * 5),
            altType = DemoNav.AltType.ABOVE, spd = 160, isRunway = true))
        // The new runway becomes the landing runway, and the destination follows from it.
        it.legs.forEach { l -> l.isRunway = l.ident == name }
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
                val lineNo = row + 1
                b.line(lineNo, s.via, s.to)
                // Only deletion does anything here, removing by the segment's stored leg index;
                // any typed entry is rejected.
                b.on(lineNo + 6, field(delete = { deleteSegment(s.index) }) {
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
    b.right(12, offset, c = if ((isMod() && "offset" in p.changed)) 'y' else null)
    b.line(6, if (isMod()) "<ERASE" else "<RTE 2")
    // With a modification pending, key 6 erases it; otherwise it opens RTE 2.
    b.on(6) {
        if (scratch.isNotEmpty()) message("INVALID ENTRY")
        else if (isMod()) { flight.erase(); afterPlanChanged() }
        else go("rte2")
    }
    b.on(12, field(delete = {
        if (plan.offset.isEmpty()) "INVALID DELETE" else {
            flight.modify("offset") { it.offset = "" }; null
        }
    }) { s ->
            val nm = s.toDoubleOrNull()
            // Text that is not a number is read as a side letter and whole miles, such as "L12".
            if (nm == null) rteOffsetEntry(this, s)
            else {
                flight.modify("offset") {
                    // Rounds to a tenth; positive values get L, all others R, so 2.46 gives "L2.5"
                    // and -3 gives "R3.0".
                    val rounded = nm.roundTo(1)
                    rteOffsetPlan(if (rounded > 0) 'L' else 'R', abs(rounded), it)
                }
                null
            }
        })
}

/*
 * Builds the RTE 2, RTE 1 LEGS and RTE 2 LEGS pages of the demo FMC and handles the line-select
 * keys that edit the route from the scratchpad. Each page function writes title, labels and text
 * into a Built at row and column positions and binds handlers with b.on, using keys 1-6 on the
 * left and 7-12 on the right. Route edits rebuild the leg list inside flight.modify("route"), then
 * clear the scratchpad and call afterPlanChanged. Rejected entries only raise a message or return
 * its text and leave the plan untouched. While a modification is pending (isMod), LEGS offers
 * ERASE and drops the magenta highlights.
 */
/**
 * Returns null on success or the error text. The first leg at or after index with this ident moves
 * to index, and the legs between are dropped. For example, legs A,B,C,D with index 1 and ident D
 * give A,D.
 */
private fun DemoFmc.linkTo(ident: String, index: Int): String? {
    if (!isIdent(ident)) return "INVALID ENTRY"
    val p = plan
    val j = p.legs.indices.firstOrNull { it >= index && p.legs[it].ident == ident }
    if (j != null) {
        flight.modify("route") { linkToPlan(index, j, it) }
        return null
    } else {
        // An ident missing from the plan is either absent from the navigation data or not a usable
        // entry.
        return if (DemoNav.fix(ident) == null) "NOT IN DATA BASE" else "INVALID ENTRY"
    }
}

private fun DemoFmc.deleteSegment(endIndex: Int): String? {
    val p = plan
    // The first leg, runway legs and legs without distance cannot be removed. An index past the
    // end is also rejected, so deleteSegmentPlan never goes out of range.
    if (endIndex <= 0 || endIndex >= p.legs.size || p.legs[endIndex].isRunway || p.legs[endIndex].noDist) {
        return "INVALID DELETE"
    }
    flight.modify("route") { deleteSegmentPlan(endIndex, it) }
    return null
}

private fun DemoFmc.rte2(b: DemoFmc.Built, n: Int) {
    b.title("RTE 2", 6, "${n + 1}/2")
    if (n == 0) {
        b.label(1, " ORIGIN", "DEST")
        // Absent values show their placeholder text, and origin and destination placeholders get
        // the 'c' colour.
        b.line(1, rte2["org"] ?: "bbbb", rte2["dst"] ?: "bbbb", if (rte2["org"] == null) 'c' else null, if (rte2["dst"] == null) 'c' else null)
        b.label(2, " RUNWAY", "FLT NO")
        b.line(2, rte2["rwy"] ?: "-----", rte2["fn"] ?: "--------")
        b.label(3, " REQUEST", "CO ROUTE")
        b.line(3, "<SEND", rte2["co"] ?: "----------")

        // key, stored field name and maximum entry length
        for ((k, key, maxLength) in listOf(Triple(1, "org", 4), Triple(7, "dst", 4), Triple(2, "rwy", 5), Triple(8, "fn", 8), Triple(9, "co", 10))) {
            // Deleting a field removes its key, so the placeholder shows again. rte2KeyEntry checks
            // and stores any other entry.
            b.on(k, field(delete = { rte2.remove(key); null }) { s -> rte2KeyEntry(maxLength, key, this, s) })
        }
    } else {
        b.label(1, " VIA", "TO")
        b.line(1, "-----", "-----")
    }
    b.dashes()
    b.line(6, "<RTE 1", "ACTIVATE>")
    b.on(6, link("rte", 1))
    // ACTIVATE is not implemented and always answers INVALID ENTRY.
    b.on(12) { message("INVALID ENTRY") }
}

private fun DemoFmc.legs(b: DemoFmc.Built, n: Int) {
    val p = plan
    val count = pageCount("legs")
    // Clamps the page number so a stale page stays valid after the route gets shorter.
    val page = min(n, count - 1)
    b.title("$actMod RTE 1 LEGS", 2, "${page + 1}/$count")
    val target = if (isMod()) {
        null
    } else {
        // Only when no modification is pending, the first non-hold leg with an altitude constraint
        // gets its constraint shown in magenta.
        p.legs.indexOfFirst { it.alt != null && !it.hold }.takeIf { it >= 0 }
    }
    for (row in 0 until 5) {
        val i = page * 5 + row
        val lr = 2 * row + 1
        val dr = lr + 1
        if (i < p.legs.size) {
            val l = p.legs[i]
            if (l.hold) {
                b.left(lr, " HOLD AT")
            } else {
                b.put(lr, 1, fmt("%03do", flight.course(p, i)))
                if (!l.noDist) {
                    val d = "${flight.length(p, i).roundInt()}NM"
                    // Right-aligns the distance so that it ends before column 14.
                    b.put(lr, 14 - d.length, d)
                }
                l.gp?.let { b.put(lr, 16, fmt("GP %.2fo", it)) }
            }
            legLine(b, dr, p, i, i == 0 && !isMod(), target != null && i == target)
            b.on(row + 1) { legsLeft(i) }
            b.on(row + 7) { legsRight(i) }
        } else if (i == p.legs.size) {
            b.left(dr, "-----")
            b.on(row + 1) { legsLeft(i) }
        }
    }
    b.dashes()
    b.line(6, if (isMod()) "<ERASE" else "<RTE 2", "RTE DATA>")
    b.on(6) {
        // These keys act only on an empty scratchpad, so pending text is never discarded.
        if (scratch.isNotEmpty()) {
            message("INVALID ENTRY")
        } else if (isMod()) {
            flight.erase()
            afterPlanChanged()
        } else {
            go("rte2legs")
        }
    }
    b.on(12, link("rtedata", page))
}

private fun DemoFmc.legLine(b: DemoFmc.Built, row: Int, p: DemoFlight.Plan, i: Int, magentaName: Boolean, magentaConstraint: Boolean) {
    val l = p.legs[i]
    b.put(row, 0, l.ident, true, if (magentaName) 'm' else null)
    val pred = flight.predictions[l.id]
    // A speed constraint comes first. Legs without distance always show dashes, and other legs
    // show the predicted speed when there is one.
    val spd = l.spd?.toString() ?: if (l.noDist) "---" else (pred?.speed ?: "---")
    // Right-aligns the speed to end at column 17, where the slash sits, with the altitude starting
    // at column 18.
    b.put(row, 17 - spd.length, spd, l.spd != null, if (magentaConstraint && l.spd != null) 'm' else null)
    b.put(row, 17, "/", false, 'w')
    val a = l.alt
    if (a != null) {
        // An AT constraint shows no suffix letter, while above and below constraints append their
        // type code.
        b.put(row, 18, DemoNav.altText(a) + if (l.altType == DemoNav.AltType.AT) "" else l.altType.code.toString(), true, if (magentaConstraint) 'm' else null)
    } else if (pred != null) {
        // Predicted altitudes are rounded to 100 ft at or above 5000 and to 10 ft below. For
        // example, 12,340 shows as 12,300.
        val rounded = if (pred.alt >= 5000) (pred.alt / 100).roundInt() * 100 else (pred.alt / 10).roundInt() * 10
        b.put(row, 18, DemoNav.altText(rounded), false)
    } else {
        b.put(row, 18, "-----", false)
    }
}

private fun DemoFmc.legsLeft(i: Int) {
    val p = plan
    when {
        scratch.isEmpty() -> {
            // An empty scratchpad copies the leg's ident. Pressing on the blank append row does
            // nothing.
            if (i < p.legs.size) scratch = p.legs[i].ident
        }
        scratch == "DELETE" -> {
            // Deleting a leg has the same checks and edit as deleting a route segment.
            deleteSegment(i)?.let { message(it); return }
            scratch = ""
            afterPlanChanged()
        }
        else -> {
            if (!isIdent(scratch)) { message("INVALID ENTRY"); return }

            // Indices come from the snapshot p taken before the edit. A match at or after i links
            // directly to that waypoint and drops the legs in between.
            val j = p.legs.indices.firstOrNull { it >= i && p.legs[it].ident == scratch }
            val f = DemoNav.fix(scratch)

            if (j != null) {
                linkTo(scratch, i)
            } else if (p.legs.take(i).any { it.ident == scratch }) {
                message("INVALID ENTRY"); return
            } else if (f == null) {
                message("NOT IN DATA BASE"); return
            } else {
                // A new waypoint gets a fresh id and is inserted at i, moving the selected leg and
                // all later legs down one place.
                val leg = DemoNav.Leg(flight.newId(), scratch, f.pos)
                flight.modify("route") { legsLeftInsertPlan(i, leg, it) }
            }
            scratch = ""
            afterPlanChanged()
        }
    }
}

private fun DemoFmc.legsRight(i: Int) {
    val p = plan
    if (i >= p.legs.size) {
        if (scratch.isNotEmpty()) message("INVALID ENTRY")
        return
    }
    val l = p.legs[i]
    when {
        scratch.isEmpty() -> {
            val spd = l.spd?.toString() ?: (flight.predictions[l.id]?.speed ?: "")
            // Predicted altitudes are truncated, not rounded, to hundreds here. For example,
            // 12,380 is copied as 12300.
            val alt = l.alt?.let { DemoNav.altText(it).trim() + if (l.altType == DemoNav.AltType.AT) "" else l.altType.code.toString() } ?: flight.predictions[l.id]?.let { DemoNav.altText((it.alt / 100).toInt() * 100).trim() } ?: ""
            scratch = "$spd/$alt"
        }
        scratch == "DELETE" -> {
            // DELETE clears both the speed and altitude constraints, so the leg needs at least one
            // of them.
            if ((l.alt == null && l.spd == null) || l.isRunway) { message("INVALID DELETE"); return }
            flight.modify("route") { legsRightClearPlan(i, it) }
            scratch = ""
            afterPlanChanged()
        }
        else -> {
            if (l.isRunway || l.noDist || l.hold) { message("INVALID ENTRY"); return }
            val ss = scratch.split("/")
            var spd: Int? = null
            var alt: Int? = null
            var type = DemoNav.AltType.AT
            // With one slash, either side may be empty. A speed from 100 to 400 may stand alone
            // only if the leg already has an altitude constraint. Entering "/" leaves both values
            // null and changes nothing.
            if (ss.size == 2) {
                if (ss[0].isNotEmpty()) {
                    val v = ss[0].toIntStrict()
                    if (v == null) { message("INVALID ENTRY"); return }
                    if (v !in 100..400) { message("INVALID ENTRY"); return }; spd = v
                }
                if (ss[1].isNotEmpty()) {
                    val a = parseAltConstraint(ss[1]) ?: run { message("INVALID ENTRY"); return }
                    alt = a.first; type = a.second
                }
                if (spd != null && alt == null && l.alt == null) { message("INVALID ENTRY"); return }
            } else {
                // Text without a slash is read as an altitude alone. Text with two or more slashes
                // is always rejected.
                val a = if (ss.size == 1) parseAltConstraint(ss[0]) else null
                if (a == null) { message("INVALID ENTRY"); return }
                alt = a.first; type = a.second
            }
            // Whatever was parsed is written: the speed, the altitude with its type, or both.
            flight.modify("route") { legsRightSetPlan(spd, i, alt, type, it) }
            scratch = ""
            afterPlanChanged()
        }
    }
}

private fun parseAltConstraint(s: String): Pair<Int, DemoNav.AltType>? {
    var s = s
    var type = DemoNav.AltType.AT
    // A trailing A or B sets an above or below constraint and is removed before the number is
    // parsed. For example, "250A" passes "250" to parseAlt with ABOVE.
    when (s.lastOrNull()) {
        'A' -> { type = DemoNav.AltType.ABOVE; s = s.dropLast(1) }
        'B' -> { type = DemoNav.AltType.BELOW; s = s.dropLast(1) }
    }
    val a = parseAlt(s) ?: return null
    // Altitudes above 45,000 are rejected, as is text that parseAlt cannot read.
    if (a > 45_000) return null
    return Pair(a, type)
}

/** Placeholder RTE 2 LEGS page. */
private fun DemoFmc.rte2Legs(b: DemoFmc.Built) {
    b.title("RTE 2 LEGS", 5)
    b.line(1, "-----")
    b.dashes()
    b.line(6, "<RTE 1", "RTE DATA>")
    // Key 12 has no handler here, so RTE DATA does nothing.
    b.on(6, link("legs"))
}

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
            b.put(row, 0, "${zuluText(pr.eta)}Z", false)
            b.put(row, 14, fuel(pr.fuel), false)
        } else b.put(row, 0, "-----", false)
        // The first leg is drawn with the 'm' colour flag unless a modification is pending.
        b.put(row, 6, leg.ident, true, if (li == 0 && !isMod()) 'm' else null)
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
    DemoFlight.CrzSpeed.Lrc -> DemoNav.machText(DemoFlight.LRC_MACH)
}

private fun DemoFmc.vnavCrz(b: DemoFmc.Built) {
    val p = plan
    val steady = flight.phase == DemoFlight.Phase.CRUISE
    val act = if (isMod()) "MOD" else if (steady) "ACT" else "   "
    // This is set only in cruise phase and only when the altitude is more than 150 ft off; alt
    // 33000 with crzAlt 35000 gives "CLB".
    val climbing = if (steady) (if (abs(flight.alt - p.crzAlt) > 150) (if (flight.alt < p.crzAlt) "CLB" else "DES") else null) else null
    val prof = when (val s = p.crzSpeed) {
        is DemoFlight.CrzSpeed.Cas -> "${s.c}KT"
        is DemoFlight.CrzSpeed.Mach -> fmt(".%03dM", s.m)
        DemoFlight.CrzSpeed.Econ -> if (p.engineOut) "E/O" else "ECON"
        DemoFlight.CrzSpeed.Lrc -> if (p.engineOut) "E/O LRC" else "LRC"
    }
    // When act is blank its prefix is dropped, which gives keys such as "ACT ECON CRZ" or "ECON
    // CRZ CLB".
    val key = "${if (act == "   ") "" else "$act "}$prof CRZ${if (climbing != null) " $climbing" else ""}"
    // The title offset for "ACT ECON CRZ" (12 characters, not climbing) is 20-12-4 = 4, and maxOf
    // keeps it from going negative on long keys.
    b.title(key, maxOf(0, 20 - key.length - (if (climbing == null) 4 else 1)), "2/3")
    b.label(1, " CRZ ALT")
    // Uses 'y' when a pending modification has recorded "crz", and 'm' when the cruise is steady
    // and active.
    b.line(1, DemoNav.altText(p.crzAlt), "", if (isMod() && p.changed.contains("crz")) 'y' else if (steady && !isMod()) 'm' else null)
    var sl = if (p.crzSpeed == DemoFlight.CrzSpeed.Econ) (if (p.engineOut) " E/O SPD" else " ECON SPD") else if (p.crzSpeed == DemoFlight.CrzSpeed.Lrc) " LRC SPD" else " SEL SPD"
    b.label(2, sl, if (climbing != null) "TO ${DemoNav.altText(p.crzAlt)}" else "")
    b.line(2, speedText(p.crzSpeed), "", if (isMod() && p.changed.contains("spd")) 'y' else if (steady && !isMod()) 'm' else null)
    b.label(3, " EPR", "EHAM ETA/FUEL")
    if (isMod()) b.put(6, 7, "W/MOD", false)
    else if (steady) b.put(6, 0, fmt("%.3f", flight.epr), true)
    val det = flight.destination
    if (det != null) {
        b.put(6, 13, zuluText(det.eta), true); b.put(6, 17, "Z", false); b.put(6, 18, "/${fuel(det.fuel)}", true)
    }
    b.label(4, " STEP    OPT   MAX RECMD")
    val opt = flight.optAlt
    val max = flight.maxAlt
    // highest even flight level at or below both the optimum and maximum altitudes
    val rec = (45000 downTo 29000 step 2000).firstOrNull { it <= opt && it <= max } ?: p.crzAlt
    // The step size is padded with at least one space so the OPT column starts at or after column
    // 7.
    b.line(4, "${padLeft(stepSize, 1)}${" ".repeat(maxOf(1, 7 - stepSize.length))}${DemoNav.altText(opt)} ${DemoNav.altText(max)} ${DemoNav.altText(rec)}")
    b.left(9, "-".repeat(24))
    if (p.engineOut) b.line(5, "<E/O SPD", "ALL ENG>")
    else b.line(5, if (p.crzSpeed == DemoFlight.CrzSpeed.Econ) "" else "<ECON", "ENG OUT>")
    b.line(6, if (isMod()) "<ERASE" else "<RTA PROGRESS", if (p.crzSpeed == DemoFlight.CrzSpeed.Lrc) "" else "LRC>")
    b.on(1, crzAltField(this))
    // A leading dot means Mach digits, so ".78" gives Mach(780), while plain digits such as "280"
    // give Cas(280); anything that does not parse returns INVALID ENTRY.
    b.on(2, field { s -> vnavCrzEntry(this, s) })
    b.on(4, stepSizeField(this))
    b.on(5) {
        if (scratch.length > 0) return@on message("INVALID ENTRY")
        // A modification is made only when engine-out or a non-ECON speed has to be undone.
        if (p.engineOut || p.crzSpeed != DemoFlight.CrzSpeed.Econ) {
            flight.modify("spd") { vnavCrzEconPlan(it) }; afterPlanChanged()
        }
    }
    b.on(11) {
        if (scratch.length > 0) return@on message("INVALID ENTRY")
        // ALL ENG goes back to ECON at the active cruise altitude; ENG OUT flies LRC, capped at
        // the engine-out maximum altitude.
        if (p.engineOut) flight.modify("spd") { vnavCrzEconAltPlan(this, it) }
        else { val eo = flight.engineOutMaxAlt; flight.modify("crz") { vnavCrzLrcPlan(eo, it) } }
        afterPlanChanged()
    }
    b.on(6) {
        if (scratch.length > 0) message("INVALID ENTRY")
        else if (isMod()) {
            flight.erase(); afterPlanChanged()
        } else go("prog", 2)
    }
    b.on(12) {
        if (scratch.length > 0) return@on message("INVALID ENTRY")
        // Selecting LRC when it is already active does nothing.
        if (p.crzSpeed != DemoFlight.CrzSpeed.Lrc) { flight.modify("spd") { vnavCrzLrcOnlyPlan(it) }; afterPlanChanged() }
    }
}

/*
 * Draws the demo FMC's VNAV descent page, descent forecast page and the first two progress pages
 * into a Built screen buffer, and binds line-select keys on each page. Each page function reads
 * the plan and flight state from the DemoFmc receiver, writes title, label and data rows, then
 * registers handlers with b.on. Handlers that change the plan call flight.modify with a change key
 * and then afterPlanChanged. progress picks a page by index, while progLine and etaDist share the
 * column layout for ident, DTG, ETA, fuel and distance fields.
 */
private fun DemoFmc.vnavDes(b: Built) {
    val p = plan
    val descending = flight.phase == DemoFlight.Phase.DESCENT
    // A pending modification takes precedence, so a modified plan shows MOD even while descending.
    val am = if (isMod()) "MOD " else if (descending) "ACT " else ""
    val t = "$am${p.desSpeed?.let { "${it}KT" } ?: "ECON"} DES"
    // The second argument is 16 minus the title length, clamped at zero, so "ACT ECON DES" (12
    // chars) gives 4.
    b.title(t, maxOf(0, 16 - t.length), "3/3")
    // fixIdx is the first leg with an altitude constraint that is neither a hold nor the runway;
    // -1 blanks the E/D label and the right-hand field.
    val rIdx = flight.runwayIndex(p); val fixIdx = p.legs.indexOfFirst { it.alt != null && !it.hold && !it.isRunway }
    b.label(1, " E/D AT", if (fixIdx >= 0) "AT ${p.legs[fixIdx].ident}" else "")
    // The runway altitude is right-aligned to 5 columns, and 0 is shown when it has none.
    if (rIdx != null) { val rw = p.legs[rIdx]; b.line(1, "${padLeft("${rw.alt ?: 0}", 5)}  ${rw.ident}") }
    if (fixIdx >= 0) {
        val l = p.legs[fixIdx]
        // An AT constraint gets no suffix; other constraint types append their code after the
        // altitude.
        b.right(2, "${l.spd ?: "---"}/${DemoNav.altText(l.alt ?: 0).trim()}${if (l.altType == DemoNav.AltType.AT) "" else l.altType.code}",
            c = if (descending && !isMod()) 'm' else null)
    }
    val tod = flight.topOfDescent
    b.label(2, if (p.desSpeed == null) " ECON SPD" else " SEL SPD", if (!descending && tod != null) "TO T/D" else "")
    // With no selected speed this shows the econ Mach for the cost index, followed by a fixed
    // "/290".
    b.line(2, p.desSpeed?.toString() ?: DemoNav.machText(flight.econMach(p.costIndex)) + "/290",
        lc = if (isMod() && "des" in p.changed) 'y' else if (descending && !isMod()) 'm' else null)
    // The T/D ETA and distance appear only before descent and only when a top of descent exists.
    if (!descending && tod != null) {
        b.put(4, 12, zuluText(tod.eta), true); b.put(4, 16, "Z", false)
        val d = tod.dist.roundInt().toString(); b.put(4, 17, "/${padLeft(d, 4)}", true); b.put(4, 22, "NM", false)
    }
    b.label(3, " SPD TRANS"); b.line(3, "240/FL100")
    b.label(4, " SPD RESTR"); b.line(4, "---/-----")
    b.left(9, "-".repeat(24))
    b.line(5, if (p.desSpeed == null) "" else "<ECON", "FORECAST>")
    b.line(6, if (isMod()) "<ERASE" else "<OFFPATH DES", if (!descending && !p.desNow) "DES NOW>" else "")
    // "ECON" clears the selected speed, and "250KT" is stored as 250. Values outside 100..500,
    // such as 99, return the range message, and vnavDesEntry takes 200..340. A successful entry
    // returns null after the plan is updated.
    b.on(2, field { s ->
        val v = s.trim().uppercase().replace("KT", "")
        if (v == "ECON") { flight.modify("des") { vnavDesClearPlan(it) }; afterPlanChanged(); null }
        else {
            val n = v.toIntOrNull()
            if (n == null || n !in 100..500) "ENTRY OUT OF RANGE"
            else vnavDesEntry(this, v)
        }
    })
    // This key acts only with an empty scratchpad and only when a selected speed exists to clear.
    b.on(5) { if (scratch.isNotEmpty()) message("INVALID ENTRY") else if (p.desSpeed != null) { flight.modify("des") { vnavDesClearPlan(it) }; afterPlanChanged() } }
    b.on(11, link("desfcst"))
    // Erase does anything only while a modification is pending.
    b.on(6) { if (scratch.isNotEmpty()) message("INVALID ENTRY") else if (isMod()) { flight.erase(); afterPlanChanged() } }
    // DES NOW can be armed once; after desNow is set, or once descending, the prompt and action
    // disappear.
    b.on(12) { if (scratch.isNotEmpty()) message("INVALID ENTRY") else if (!descending && !p.desNow) { flight.modify("des") { vnavDesNowPlan(it) }; afterPlanChanged() } }
}

private fun DemoFmc.desForecast(b: Built) {
    b.title("DESCENT FORECAST", 4)
    b.label(1, " TRANS LVL", "TAI/ON ALT"); b.line(1, "FL050", "-----")
    b.label(2, " ALT", "WIND DIR/SPD")
    // Four fixed altitudes fill rows 4, 6, 8 and 10, and each row's wind comes from DemoNav.wind.
    listOf(28000, 19000, 11000, 3000).forEachIndexed { i, a ->
        val w = DemoNav.wind(a.toDouble())
        b.put(4 + i * 2, 0, DemoNav.altText(a).trim(), true)
        b.put(4 + i * 2, 14, fmt("%03do/%3d", w.dir.roundInt(), w.kt.roundInt()), true)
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
    if (magenta) b.put(row, 7, " ", c = 'w')
    val d = dtg.roundInt().toString(); b.put(row, 12 - d.length, d, true)
    if (pr != null) {
        b.put(row, 13, zuluText(pr.eta), true); b.put(row, 17, "Z", false)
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
    val spd = if (flight.phase == DemoFlight.Phase.DESCENT) flight.cas.roundInt().toString() else speedText(p.crzSpeed)
    if (!landed) { b.line(4, spd, lc = 'm'); b.put(8, spd.length, " ", c = 'w') }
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
    val d = if (dist < 10) fmt("%.1f", maxOf(0.0, dist)) else dist.roundInt().toString()
    b.put(row, 12, zuluText(eta), true); b.put(row, 16, "Z", false)
    b.put(row, 17, "/${padLeft(d, 4)}", true); b.put(row, 22, "NM", false)
}

private fun DemoFmc.prog2(b: Built) {
    val t = "$flightNo PROGRESS"; b.title(t, maxOf(0, 19 - t.length), "2/4")
    val alt = flight.alt
    val tail = DemoNav.tailwind(alt, flight.track); val cross = DemoNav.crosswind(alt, flight.track)
    val w = DemoNav.wind(alt)
    b.label(1, if (tail >= 0) " T/WIND   WIND    X/WIND" else " H/WIND   WIND    X/WIND")
    if (!landed) {
        b.put(2, 0, padLeft(abs(tail).roundInt().toString(), 3), true); b.put(2, 3, "KT", false)
        // A direction that rounds to 0 or 360 is shown as 360.
        val dir = w.dir.roundInt(); b.put(2, 8, fmt("%03do/%3d", if (dir % 360 == 0) 360 else dir, w.kt.roundInt()), true)
        b.put(2, 18, (if (cross >= 0) "R" else "L") + padLeft(abs(cross).roundInt().toString(), 3), true); b.put(2, 22, "KT", false)
    }
    b.label(2, " XTK ERROR     VTK ERROR"); b.put(4, 0, "R 0.00", true); b.put(4, 6, "NM", false)
    if (flight.phase == DemoFlight.Phase.DESCENT) {
        // Vertical deviation is the current altitude minus the path altitude at the current
        // distance to go; 12350 against 12000 shows "+350".
        val vtk = (flight.alt - flight.pathAlt(flight.active, flight.distanceToGo)).roundInt()
        val s = (if (vtk >= 0) "+" else "-") + "${abs(vtk)}"
        b.put(4, 22 - s.length, s, true); b.put(4, 22, "FT", false)
    }
    b.label(3, " TAS    FUEL USED    SAT")
    b.put(6, 0, padLeft(flight.tas.roundInt().toString(), 3), true); b.put(6, 3, "KT   TOT ", false)
    b.put(6, 12, fmt("%5.1f", flight.fuelUsed), true)
    // Kelvin is converted to Celsius by subtracting 273.16 before rounding.
    val sat = (DemoNav.temperatureK(alt) - 273.16).roundInt()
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

/*
 * Builds the demo FMC's progress, position report, fix info and hold pages as extension functions
 * on DemoFmc. Each one fills a DemoFmc.Built with a title, labels, lines and cells placed at row
 * and column, then registers key handlers with b.on. The pages read flight state such as active
 * legs, predictions, clock and position, and store user entries in rtaFix, fixInfo and plan.hold.
 * The field handlers return null to accept an entry, or a message string such as NOT IN FLIGHT
 * PLAN to reject it. The hold page shows the legs page instead when the plan has no hold leg.
 */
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
        b.line(2, "", zuluText(pr.eta) + "Z")
    } else {
        b.line(1, "bbbbb", lc = 'c')
    }
    b.label(5, " MAX SPD")
    b.put(10, 0, ".880", false)
    b.dashes()
    // Both an empty entry and the clear action remove the RTA fix.
    b.on(1, field(delete = { rtaFix = null; null }) { s ->
        if (s.isEmpty()) {
            rtaFix = null
            return@field null
        }
        val m = flight.active.legs.firstOrNull { it.ident == s }
        if (m == null) return@field "NOT IN FLIGHT PLAN"
        val eta = flight.predictions[m.id]?.eta ?: return@field "CHECK TIME"
        // A fix is accepted only if its predicted ETA is more than 300 past flight.time; with
        // time 1000, an ETA of 1250 is rejected and an ETA of 1301 is accepted.
        if (eta <= flight.time + 300) return@field "CHECK TIME"
        rtaFixEntry(this, s)
    })
}

private fun DemoFmc.prog4(b: DemoFmc.Built) {
    b.title("RNP PROGRESS", 6, "4/4")
    val p = flight.active
    // Course and distance for the first active leg are drawn only while legs remain and the
    // aircraft has not landed.
    if (p.legs.isNotEmpty() && !landed) {
        b.put(1, 1, fmt("%03do", flight.course(p, 0)))
        val d = "${flight.length(p, 0).roundInt()}NM"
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
    b.line(1, flight.last.ident, zuluText(flight.last.time) + "Z")
    b.label(2, " ALT", "SPD")
    // Rounds altitude to the nearest hundred before formatting: 35049 / 100 = 350.49, which rounds
    // to 350 and gives 35000.
    val alt = DemoNav.altText((flight.alt / 100).roundInt() * 100).trim()
    // Shows CAS in descent, and otherwise Mach as two digits, so 0.784 becomes ".78".
    val spd = if (flight.phase == DemoFlight.Phase.DESCENT) "${flight.cas.roundInt()}"
              else fmt(".%02d", (flight.mach * 100).roundInt())
    b.line(2, alt, spd)
    // Hold legs and noDist legs are skipped, so TO and NEXT name real route points.
    val ahead = p.legs.filter { !it.hold && !it.noDist }
    b.label(3, " TO", "ETA")
    ahead.firstOrNull()?.let { b.line(3, it.ident, flight.predictions[it.id]?.let { pr -> zuluText(pr.eta) + "Z" } ?: "") }
    b.label(4, " NEXT", "DEST ETA")
    if (ahead.size > 1) b.line(4, ahead[1].ident, flight.destination?.let { zuluText(it.eta) + "Z" } ?: "")
    b.label(5, " TEMP     WIND      FUEL")
    val temp = (DemoNav.temperatureK(flight.alt) - 273.16).roundInt()
    val w = DemoNav.wind(flight.alt)
    b.line(5, "${temp}oC  " + fmt("%03do/%3dKT", w.dir.roundInt(), w.kt.roundInt()), fuel(flight.fuel))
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
        b.right(2, fmt("%03do/%sNM", brg, if (d < 100) fmt("%.1f", d) else "${d.roundInt()}"))
        b.label(2, " BRG/DIS  ETA  DTG   ALT")
        val ab = abeam(f.pos)
        if (ab != null) {
            b.put(4, 0, fmt("%03do/%3d", ab.brg, ab.dist), false)
            ab.pred?.let { pr ->
                b.put(4, 9, zuluText(pr.eta), false)
                b.put(4, 14, fmt("%4d", ab.dtg.roundInt()), false)
                b.put(4, 19, DemoNav.altText((pr.alt / 100).roundInt() * 100), false)
            }
        }
        b.label(6, "", "PRED ETA-ALT")
        b.line(6, "<ERASE FIX", "-----")
        // ERASE works only with an empty scratchpad; any scratchpad text shows INVALID ENTRY
        // instead.
        b.on(6) { if (scratch.isEmpty()) fixInfo[k] = null else message("INVALID ENTRY") }
    } else {
        b.line(1, "bbbbb", lc = 'c')
        b.label(2, " BRG/DIS  ETA  DTG   ALT")
        b.label(6, "", "PRED ETA-ALT")
        b.line(6, "", "-----")
    }
    b.on(1, field(delete = { fixInfo[k] = null; null }) { s ->
        if (s.isEmpty()) {
            fixInfo[k] = null
            return@field null
        }
        if (DemoNav.fix(s) == null) return@field "NO DATA"
        fixInfoPageEntry(this, k, s)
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
    return Abeam(brg, bestD.roundInt(), bestDtg, flight.predictions[p.legs[bestI].id])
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
    b.line(2, "--/---", flight.predictions[l.id]?.let { zuluText(it.eta) + "Z" } ?: "----Z")
    // Row 4 in large font except the last column
    for (x in 0 until 24) {
        b.cells[4][x].big = x < 23
    }
    b.label(3, " INBD CRS/DIR", "EFC TIME")
    // The inbound course is shown with the 'y' style only in a modification where "hold" is in
    // p.changed.
    b.line(3, p.hold["inbd"] ?: "226o/R TURN", "", if (isMod() && "hold" in p.changed) 'y' else null)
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
    b.line(6, if (isMod()) "<ERASE" else "<NEXT HOLD")
    b.on(3, field { holdInbdEntry(this, it) })
    b.on(4, field { holdTimeEntry(this, it) })
    b.on(5, field { holdDistEntry(this, it) })
    // In a modification this erases the pending change and re-runs afterPlanChanged; otherwise it
    // opens the legs page.
    b.on(6) {
        if (scratch.isNotEmpty()) {
            message("INVALID ENTRY")
            return@on
        }
        if (isMod()) {
            flight.erase()
            afterPlanChanged()
        } else {
            go("legs")
        }
    }
}

/*
 * Validates scratchpad strings typed on the demo CDU pages and applies them. A handler either
 * writes the value straight into an `fmc` field or map (`rte2`, `navRadio`, `fixInfo`, `rtaFix`),
 * or hands a tagged edit to `fmc.flight.modify` that runs one of the `*Plan` helpers. Those
 * helpers change a `DemoFlight.Plan` in place. When legs are removed or inserted, the leg that
 * ends up right after the edit has its `via` cleared. An edit at index 0 also marks the plan as
 * direct from present position.
 */
// Entry handlers return the scratchpad error message to show, or null when the entry was accepted.

// The offset is stored as its side letter and the miles with one decimal, so 'L' and 12 give
// "L12.0".
private fun rteOffsetPlan(side: Char, nm: Number, plan: DemoFlight.Plan) {
    plan.offset = side + fmt("%.1f", nm.toDouble())
}

private fun rteOffsetEntry(fmc: DemoFmc, s: String): String? {
    val side = s.first()
    // The text after the side letter must parse as a whole number from 1 to 99, so "L12" gives
    // side L and 12.
    val nm = s.drop(1).toIntStrict()
    if ((side == 'L' || side == 'R') && nm != null && nm in 1..99) {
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

private fun holdTimePlan(t: Double, plan: DemoFlight.Plan) {
    // Setting a time removes any distance, so the hold keeps only one way of giving its length.
    plan.hold["time"] = fmt("%.1f", t); plan.hold.remove("dist")
}

/** RTE 2 field entry: at most [maxLength] letters or digits; ORG/DEST must be known airports. */
private fun rte2KeyEntry(maxLength: Int, key: String, fmc: DemoFmc, s: String): String? {
    if (s.length > maxLength) return "INVALID ENTRY"
    if (!s.all { it.isLetter() || it.isDigit() }) return "INVALID ENTRY"
    if (key == "org" || key == "dst") {
        val fix = DemoNav.fix(s) ?: return "NOT IN DATA BASE"
        if (!fix.isAirport) return "NOT IN DATA BASE"
    }
    fmc.rte2[key] = s
    return null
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
private fun legsRightSetPlan(spd: Int?, i: Int, alt: Int?, type: DemoNav.AltType?, plan: DemoFlight.Plan) {
    if (spd != null) plan.legs[i].spd = spd
    if (alt != null) {
        plan.legs[i].alt = alt; plan.legs[i].altType = type!!
        plan.legs[i].profileAlt = alt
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
private fun rtaFixEntry(fmc: DemoFmc, s: String): String? {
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
    fmc.flight.modify("hold") { holdTimePlan(t, it) }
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

/** A VOR with its frequency and geographic position. */
private class Vor(val ident: String, val freq: String, val pos: DemoNav.Point)

/** Abeam status: bearing, distance, distance to go and an optional prediction. */
private class Abeam(val brg: Int, val dist: Int, val dtg: Double, val pred: DemoFlight.Prediction?)
