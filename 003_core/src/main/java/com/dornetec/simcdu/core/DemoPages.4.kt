/*
 * Builds the RTE 2, RTE 1 LEGS and RTE 2 LEGS pages of the demo FMC and handles the line-select
 * keys that edit the route from the scratchpad. Each page function writes title, labels and text
 * into a Built at row and column positions and binds handlers with b.on, using keys 1-6 on the
 * left and 7-12 on the right. Route edits rebuild the leg list inside flight.modify("route"), then
 * clear the scratchpad and call afterPlanChanged. Rejected entries only raise a message or return
 * its text and leave the plan untouched. While a modification is pending (isMod), LEGS offers
 * ERASE and drops the magenta highlights.
 */
package com.dornetec.simcdu.core

import kotlin.math.min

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
        flight.modify("route") { plan ->
            val res = mutableListOf<DemoNav.Leg>()
            res.addAll(plan.legs.subList(0, index))
            res.add(plan.legs[j])
            res.addAll(plan.legs.subList(j + 1, plan.legs.size))
            plan.legs = res
        }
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
    // end is also rejected, so subList below never goes out of range.
    if (endIndex <= 0 || endIndex >= p.legs.size || p.legs[endIndex].isRunway() || p.legs[endIndex].noDist) {
        return "INVALID DELETE"
    }
    flight.modify("route") { plan ->
        val res = mutableListOf<DemoNav.Leg>()
        res.addAll(plan.legs.subList(0, endIndex))
        res.addAll(plan.legs.subList(endIndex + 1, plan.legs.size))
        plan.legs = res
    }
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
        for ((k, key, kind) in listOf(Triple(1, "org", 4), Triple(7, "dst", 4), Triple(2, "rwy", 5), Triple(8, "fn", 8), Triple(9, "co", 10))) {
            // Clearing a field removes its key, so the placeholder shows again. Any other entry up
            // to the length limit is stored as typed.
            b.on(k, field(onClear = { rte2.remove(key); null }) { s ->
                if (s.length > kind) {
                    "INVALID ENTRY"
                } else {
                    rte2[key] = s
                    null
                }
            })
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
    val target = if (isMod) {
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
                    val d = "${roundInt(flight.length(p, i))}NM"
                    // Right-aligns the distance so that it ends before column 14.
                    b.put(lr, 14 - d.length, d)
                }
                l.gp?.let { b.put(lr, 16, fmt("GP %.2fo", it)) }
            }
            legLine(b, dr, p, i, i == 0 && !isMod, target != null && i == target)
            b.on(row + 1) { legsLeft(i) }
            b.on(row + 7) { legsRight(i) }
        } else if (i == p.legs.size) {
            b.left(dr, "-----")
            b.on(row + 1) { legsLeft(i) }
        }
    }
    b.dashes()
    b.line(6, if (isMod) "<ERASE" else "<RTE 2", "RTE DATA>")
    b.on(6) {
        // These keys act only on an empty scratchpad, so pending text is never discarded.
        if (scratch.isNotEmpty()) {
            message("INVALID ENTRY")
        } else if (isMod) {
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
        val rounded = if (pred.alt >= 5000) roundInt(pred.alt / 100) * 100 else roundInt(pred.alt / 10) * 10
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
            if (i <= 0 || i >= p.legs.size || p.legs[i].isRunway() || p.legs[i].noDist) {
                message("INVALID DELETE"); return
            }
            flight.modify("route") { plan ->
                val res = mutableListOf<DemoNav.Leg>()
                res.addAll(plan.legs.subList(0, i))
                res.addAll(plan.legs.subList(i + 1, plan.legs.size))
                plan.legs = res
            }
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
                flight.modify("route") { plan ->
                    val res = mutableListOf<DemoNav.Leg>()
                    res.addAll(plan.legs.subList(0, i))
                    res.add(plan.legs[j])
                    res.addAll(plan.legs.subList(j + 1, plan.legs.size))
                    plan.legs = res
                }
            } else if (p.legs.take(i).any { it.ident == scratch }) {
                message("INVALID ENTRY"); return
            } else if (f == null) {
                message("NOT IN DATA BASE"); return
            } else {
                // A new waypoint gets a fresh id and is inserted at i, moving the selected leg and
                // all later legs down one place.
                val leg = DemoNav.Leg(flight.newId(), scratch, f.pos)
                flight.modify("route") { plan ->
                    val res = mutableListOf<DemoNav.Leg>()
                    res.addAll(plan.legs.subList(0, i))
                    res.add(leg)
                    res.addAll(plan.legs.subList(i, plan.legs.size))
                    plan.legs = res
                }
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
            if ((l.alt == null && l.spd == null) || l.isRunway()) { message("INVALID DELETE"); return }
            flight.modify("route") { plan ->
                val res = mutableListOf<DemoNav.Leg>()
                res.addAll(plan.legs.subList(0, i))
                res.add(plan.legs[i].copy(alt = null, spd = null))
                res.addAll(plan.legs.subList(i + 1, plan.legs.size))
                plan.legs = res
            }
            scratch = ""
            afterPlanChanged()
        }
        else -> {
            if (l.isRunway() || l.noDist || l.hold) { message("INVALID ENTRY"); return }
            val ss = scratch.split("/")
            var spd: Int? = null
            var alt: Int? = null
            var type = DemoNav.AltType.AT
            // With one slash, either side may be empty. A speed from 100 to 400 may stand alone
            // only if the leg already has an altitude constraint. Entering "/" leaves both values
            // null and clears the speed.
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
            flight.modify("route") { plan ->
                val res = mutableListOf<DemoNav.Leg>()
                res.addAll(plan.legs.subList(0, i))
                // When an altitude was parsed, only the altitude and its type are written.
                // Otherwise only the speed is written.
                res.add(if (alt != null) plan.legs[i].copy(alt = alt, altType = type) else plan.legs[i].copy(spd = spd))
                res.addAll(plan.legs.subList(i + 1, plan.legs.size))
                plan.legs = res
            }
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
