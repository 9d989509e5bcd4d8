/*
 * Builds the text pages of a demo CDU. build looks up a page by its PageRef name and calls a
 * matching function, which fills a DemoFmc.Built with a title, labels, lines and line-select
 * handlers. pageCount gives how many sub-pages each name has. The page functions read shared
 * DemoFmc state, such as the flight, ctlPnlOn, units and cur, and their handlers change that state
 * or move to another page through go and link. The helpers here parse scratchpad altitudes and
 * work out the aircraft and sensor positions.
 */
package com.dornetec.simcdu.core

import kotlin.math.PI
import kotlin.math.cos

/**
 * VOR stations, each with an identifier, a frequency string and a position.
 */
private val VORS: List<Vor> = listOf(
    Vor("DIN", "114.30", DemoNav.Point(48.585, -2.080)),
    Vor("LGL", "115.00", DemoNav.Point( 48.79061,  0.53028)),
    Vor("EVX", "112.40", DemoNav.Point(49.03169, 1.22086)),
    Vor("SPL", "108.40", DemoNav.Point(52.33214, 4.74988)),
)

private fun z(t: Double) = DemoNav.zulu(t)
/**
 * Negative fuel shows as zero, so -3.2 becomes "  0.0" at width 5.
 */
private fun fuel(t: Double) = fmt("%5.1f", maxOf(0.0, t))
// Left-pad to width.
private fun r(s: String, w: Int) = s.padStart(w)

// Round to a fixed number of decimals.
private fun Double.roundTo(places: Int): Double {
    // Scales by 10^places, rounds, then divides back, so 3.14159 with places 2 is rounded as
    // 314.159.
    var f = 1.0; repeat(places) { f *= 10 }
    return (this * f).rounded() / f
}

private fun DemoFmc.isMod() = flight.mod != null
private val DemoFmc.actMod get() = if (isMod()) "MOD" else "ACT"
private val DemoFmc.plan get() = flight.plan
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
        "posinit" -> posPages(b, p.n)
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
        "perf" -> perfInit(b)
        "approach" -> approach(b)
        "thrlim" -> thrustLim(b)
        "takeoff" -> takeoff(b, p.n)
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
    // The current control panel state is drawn inverted and green, and the other state is white.
    // When ctlPnlOn is false, OFF is highlighted.
    b.label(3, "", "CTL PNL"); b.put(6, 16, "OFF", invert = !ctlPnlOn, color = if (ctlPnlOn) 'w' else 'g'); b.put(6, 19, "lr", false, 'w')
    b.put(6, 21, "ON", invert = ctlPnlOn, color = if (ctlPnlOn) 'g' else 'w'); b.put(6, 23, ">", true, 'w')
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
