/*
 * Drives several simulated CDU screens from one shared flight model and one set of FMC fields. Key
 * presses update per-side page, scratchpad and message state, then every side is rebuilt and
 * published. Each screen is a 14×24 Built grid from build(); row 13 is overwritten with the
 * message, the alert or the scratchpad. The grid is then encoded as text, font-size and colour
 * strings, and only changed values are sent. The tick loop, lamp show and uplink coroutines change
 * the same state, then call renderAll() and onUpdate(). The cur field picks the side that u(),
 * scratch, message() and go() act on; press() and screen() set it first.
 */
package com.dornetec.simcdu.core

import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Kotlin state machine that drives the demo FMC and its CDUs: tick loop, lamp-show walk,
// key dispatch and the render publisher. Page builders live in DemoPages (build / pageCount).
//
// All output goes through the injected [publishQs] and [publishQi] callbacks.
class DemoFmc(
    // Publish a Q-string value: (index, text). CDU rows use side.textBase + row for text
    // and side.colourBase + row for colours.
    private val publishQs: (index: Int, text: String) -> Unit,
    // Publish an int value: (index, value). 248 is the LCDs-on bitmask; side.lightsQi
    // carries each side's lights bitmask.
    private val publishQi: (index: Int, value: Int) -> Unit,
    // CoroutineScope used to drive the background tick loop, lamp show and uplink timer.
    // When null, start() still renders and publishes the initial state but does NOT
    // launch the tick loop.
    private val scope: CoroutineScope? = null,
    // Called after background state changes (tick, lamp-show step, uplink timer).
    // Default is a no-op.
    private val onUpdate: () -> Unit = {},
) {

    // One screen cell: a glyph, a large/small font flag and a colour code. Render emits a colour
    // string for the row whenever any cell's colour is not 'w'.
    class Cell(var ch: Char = ' ', var big: Boolean, var col: Char = 'w')
    class Built {
        /**
         * Rows 0, 13 and every even row start in the large font, and odd (label) rows start small.
         * For example, row 3 is small and row 4 is large.
         */
        val cells = Array(14) { r -> Array(24) { Cell(big = r == 0 || r == 13 || r % 2 == 0) } }
        /**
         * Actions are keyed by line-select number: 1–6 for the left keys and 7–12 for the right
         * keys, because press() passes Rsk n as n + 6.
         */
        val actions = mutableMapOf<Int, () -> Unit>()

        /**
         * Characters that fall outside columns 0–23 are dropped, but x still advances, so a
         * negative start clips the front of the string. A null big or c keeps the cell's current
         * font or colour.
         */
        fun put(row: Int, col: Int, s: String, big: Boolean? = null, c: Char? = null) {
            var x = col
            for (ch in s) {
                if (x in 0 until 24) {
                    cells[row][x].ch = ch
                    if (big != null) cells[row][x].big = big
                    if (c != null) cells[row][x].col = c
                }
                x++
            }
        }

        fun left(row: Int, s: String, big: Boolean? = null, c: Char? = null) = put(row, 0, s, big, c)
        /**
         * Right-aligns so the text ends in column 23. "ABC" starts at 21, and a string longer than
         * 24 gets a negative start and loses its leading characters.
         */
        fun right(row: Int, s: String, big: Boolean? = null, c: Char? = null) = put(row, 24 - s.length, s, big, c)

        // Label row above line n (left and optional right text).
        fun label(n: Int, l: String, r: String = "") {
            // Line n's label sits on row 2n−1, so labels for n = 1..6 land on rows 1, 3, …, 11;
            // line() writes on row 2n, rows 2..12.
            left(2 * n - 1, l)
            if (r.isNotEmpty()) right(2 * n - 1, r)
        }

        fun line(n: Int, l: String, r: String = "", lc: Char? = null, rc: Char? = null) {
            left(2 * n, l, c = lc)
            if (r.isNotEmpty()) right(2 * n, r, c = rc)
        }

        fun title(s: String, at: Int, page: String? = null) {
            put(0, at, s)
            // The "MOD" prefix of a modified page's title renders yellow, the space after it white.
            if (s.startsWith("MOD ")) {
                for (x in at until at + 3) cells[0][x].col = 'y'
                cells[0][at + 3].col = 'w'
            }
            // The page indicator ends in column 22, not 23. For example, "1/3" starts at column 20
            // and is forced to the small font.
            if (page != null) put(0, 23 - page.length, page, big = false)
        }

        fun dashes(row: Int = 11) = left(row, "-".repeat(24))
        /**
         * Registering the same k again replaces the earlier action.
         */
        fun on(k: Int, a: () -> Unit) { actions[k] = a }
    }

    // ── Per-side CDU state ────────────────────────────────────────────────────

    data class PageRef(val name: String, val n: Int = 0)

    // Per-side state. go() updates lastFmcPage, and clrHeld lasts from a CLR press until its
    // release, which is the window in which holdClear() acts.
    class CduUnit(var page: PageRef) {
        var lastFmcPage: PageRef? = null
        var scratch: String = ""
        var message: String? = null
        var manualLights: Int = 0
        var clrHeld: Boolean = false
    }

    // With no argument it returns the cur side's unit. getValue throws for any side missing from
    // units.
    private fun u(side: CduSide = cur): CduUnit = units.getValue(side)
    // Redirects to the cur side's scratchpad. Actions created by build() therefore read and write
    // whichever side cur names when they run.
    internal var scratch: String
        get() = u().scratch
        set(v) { u().scratch = v }

    internal val units = mapOf(
        CduSide.LEFT to CduUnit(PageRef("prog")),
        CduSide.CENTER to CduUnit(PageRef("menu")),
        CduSide.RIGHT to CduUnit(PageRef("legs")),
    )
    internal var cur: CduSide = CduSide.LEFT // side whose key press or screen is being handled

    val flight = DemoFlight()

    // One alert is shared by all sides. It shows on each side's row 13 while that side has no
    // message and an empty scratchpad.
    internal var alert: String? = null
    // Never cleared, so without again a given text is raised at most once for the object's
    // lifetime.
    private val alertsShown = mutableSetOf<String>()

    // Global interface state (not per-CDU — owned by the single FMC)
    internal var flightNo = "SQ47"
    internal var reserves = 5.0
    internal var stepSize = "0"
    internal var windCorr: Int? = null
    internal var flapSpeed: String? = null
    internal var thrustSel = "CRZ"
    internal var ctlPnlOn = false
    internal var posBrgDist = false
    internal var refNavIdent: String? = null
    internal val fixInfo = arrayOfNulls<String>(4)
    internal var rtaFix: String? = null
    internal var altnSel = 0

    internal val navRadio = mutableMapOf<String, String>()
    internal val navOptions = booleanArrayOf(true, true, true, true)
    internal val rte2 = mutableMapOf<String, String>()
    // Delayed uplink alert scheduled by uplink().
    private var pendingUplink: Job? = null
    // Last published string per QS index — skip re-publishing unchanged values to
    // avoid the host callback flooding.
    private val lastQs = mutableMapOf<Int, String>()
    // Last published int per Qi index — same dedup logic as lastQs.
    private val lastQi = mutableMapOf<Int, Int>()
    // Current lamp-show mask ORed onto the lights bitmask by lightBits(). Zero normally;
    // set by startLampShow().
    private var showLamps = 0

    // Tick loop job — assigned in start() when scope != null.
    private var tickJob: Job? = null

    // Lamp-show job — assigned in startLampShow().
    private var lampShowJob: Job? = null

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    // Start the demo: publish LCDs-on bitmask, render initial pages, and with live = true
    // (and a scope) launch the 1 Hz tick loop.
    fun start(live: Boolean = true) {
        // Every CDU's LCD bit on, plus bit 0x2000.
        val allLcds = PsxSnapshot.DEFAULT_PIN2PROG
        // The LCD mask is published before the first render.
        publishQi(Psx.PIN2PROG_QI, allLcds)
        renderAll()
        if (!live) return
        val sc = scope ?: return
        // Cancelling any earlier loop keeps a repeated start() from running two tick loops.
        tickJob?.cancel()
        tickJob = sc.launch {
            while (isActive) {
                // The delay comes first, so the first tick lands one second after start. Each pass
                // advances the flight one simulated second.
                delay(1_000)
                tick(1.0)
                onUpdate()  // notify caller that display state changed
            }
        }
    }

    // Stop the demo: cancel the tick coroutine and other jobs.
    fun stop() {
        // Only jobs are cancelled; page, scratchpad and flight state are kept, so a later start()
        // re-renders where it left off.
        tickJob?.cancel()
        tickJob = null
        lampShowJob?.cancel()
        lampShowJob = null
        // A walk cut short leaves its lamps off, as its final step would.
        showLamps = 0
        pendingUplink?.cancel()
        pendingUplink = null
    }

    // Advance the flight state by [seconds] at once, in ≤5 s substeps, then refresh
    // predictions and re-render.
    fun advance(seconds: Double) {
        // For example, advance(12.0) ticks 5, 5 and 2. Zero or a negative value ticks nothing but
        // still predicts and renders.
        var left = seconds
        while (left > 0) {
            val dt = minOf(5.0, left)
            flight.tick(dt)
            left -= dt
        }
        afterFlightMoved()
    }

    // One heartbeat: advance the flight state, re-render.
    private fun tick(dt: Double) {
        flight.tick(dt)
        afterFlightMoved()
    }

    // Shared tail of [tick] and [advance]: refresh predictions / fuel check, re-render.
    private fun afterFlightMoved() {
        // Predictions run before the fuel check so the check reads the destination fuel from the
        // latest state.
        flight.predict()
        // Insufficient fuel at destination — raised once (raise handles dedup).
        val dest = flight.destination
        // After landing, the low-fuel check is skipped.
        if (dest != null && dest.fuel < reserves && flight.phase != DemoFlight.Phase.LANDED) {
            raise("INSUFFICIENT FUEL")
        }
        renderAll()
    }

    // ── Lamp-show walk ────────────────────────────────────────────────────────
    //
    // Each lamp lights alone for 0.5 s, then they accumulate one by one (1 s each, the
    // last held 5 s), then all go dark.

    companion object {
        val LAMP_ORDER = listOf(0x08, 0x10, 0x04, 0x02, 0x01)

        /**
         * Produces 11 steps: the five single lamps at 0.5 s each, then masks 0x08, 0x18, 0x1C,
         * 0x1E and 0x1F for 1, 1, 1, 1 and 5 s, then 0 with no dwell. That adds up to 11.5 s.
         */
        fun lampShowSteps(): List<LampStep> {
            val steps = LAMP_ORDER.map { LampStep(it, 0.5) }.toMutableList()
            var accumulated = 0
            LAMP_ORDER.forEachIndexed { i, b ->
                accumulated = accumulated or b
                steps.add(LampStep(accumulated, if (i == LAMP_ORDER.size - 1) 5.0 else 1.0))
            }
            steps.add(LampStep(0, 0.0))
            return steps
        }

        // Page id with an optional 1-based page number suffix, e.g. "legs2" → PageRef("legs", 1).
        fun pageRef(id: String): PageRef {
            // "legs2" gives digits "2" and n = 1, so PageRef("legs", 1). "rte" has no digits,
            // toIntOrNull of "" is null, and the id is kept whole. "vnav0" clamps to n = 0.
            val digits = id.takeLastWhile { it.isDigit() }
            val n = digits.toIntOrNull()
            return if (n != null) PageRef(id.dropLast(digits.length), max(0, n - 1)) else PageRef(id)
        }
    }

    // One step of the lamp-show walk: lamp bitmask, dwell seconds.
    data class LampStep(val lamps: Int, val seconds: Double)

    /** Start the lamp-show walk (needs a scope). */
    fun startLampShow() {
        val sc = scope ?: return
        lampShowJob?.cancel()
        lampShowJob = sc.launch {
            for (step in lampShowSteps()) {
                // The mask is ORed into every side's lights by lightBits(). The final step sets it
                // back to 0.
                showLamps = step.lamps
                renderAll()
                onUpdate()
                // The closing zero-dwell step skips the delay, so the walk ends immediately after
                // it renders.
                if (step.seconds > 0) delay((step.seconds * 1000).toLong())
            }
        }
    }

    /**
     * Jump a CDU to a page by id and set its manual lights.
     */
    fun show(page: String, side: CduSide, lights: Int = 0) {
        // This bypasses go(), so lastFmcPage is not updated. Manual lights are replaced rather
        // than ORed, and only this side is re-rendered.
        u(side).page = pageRef(page)
        u(side).manualLights = lights
        render(side)
    }

    // ── Key / button dispatch ─────────────────────────────────────────────────

    fun press(key: CduKey, side: CduSide) {
        // cur stays on this side after the press. Every later scratch, message() and go() call
        // inside this dispatch targets it.
        cur = side
        when (key) {
            is CduKey.Digit -> type(key.d.toString())
            is CduKey.Letter -> type(key.c.toString())
            CduKey.Space -> type(" ")
            CduKey.Dot -> type(".")
            CduKey.Slash -> type("/")
            // The sign toggles on the last character: "12-" becomes "12+", "12+" becomes "12-",
            // and anything else gets "-" appended. The swap goes through type(), so it also clears
            // a message or a DELETE.
            CduKey.PlusMinus -> {
                val last = scratch.lastOrNull()
                when {
                    last == '-' -> {
                        scratch = scratch.dropLast(1)
                        type("+")
                    }
                    last == '+' -> {
                        scratch = scratch.dropLast(1)
                        type("-")
                    }
                    else -> type("-")
                }
            }
            // DEL only arms when the scratch line shows nothing: no message, no alert and no text.
            CduKey.Del -> if (u(side).message == null && alert == null && scratch.isEmpty()) scratch = "DELETE"
            CduKey.Clr -> {
                u(side).clrHeld = true
                // CLR works in priority order. First it dismisses the message, leaving the
                // scratchpad untouched. Next it dismisses the alert, but only when the scratchpad
                // is empty. Otherwise it deletes one character.
                when {
                    u(side).message != null -> u(side).message = null
                    alert != null && scratch.isEmpty() -> alert = null
                    scratch.isNotEmpty() -> scratch = scratch.dropLast(1)
                }
            }
            CduKey.Exec -> {
                // EXEC does nothing unless a modification is pending.
                if (flight.mod != null) {
                    flight.execute()
                    afterPlanChanged()
                }
            }
            CduKey.NextPage -> turnPage(1)
            CduKey.PrevPage -> turnPage(-1)
            is CduKey.Lsk -> lineSelect(key.n)
            is CduKey.Rsk -> lineSelect(key.n + 6)
            else -> {
                // Function keys jump to their page.
                functionKeyPage(key)?.let { t -> go(t) }
            }
        }
        // Every side is re-rendered because global fields, the alert and the flight plan can
        // change any screen.
        renderAll()
    }

    // Releasing CLR ends a hold.
    fun release(key: CduKey, side: CduSide) {
        // Releasing CLR resets clrHeld. holdClear() has no effect after this.
        if (key == CduKey.Clr) {
            if (u(side).clrHeld) {
                u(side).clrHeld = false
                return
            }
        }
    }

    // CLR held: clears the scratchpad and message.
    fun holdClear(side: CduSide) {
        // Clears this side's scratchpad and message but not the shared alert.
        if (!u(side).clrHeld) return
        u(side).scratch = ""
        u(side).message = null
        render(side)
    }

    // Current display lines for a side — 14 strings of 24 characters, one per row.
    // Trailing spaces are trimmed on the scratch row (row 13) only.
    fun lines(side: CduSide): List<String> {
        // Built through screen(), so row 13 includes the message or alert overlay. Unlike
        // render(), no font-size or colour data is included.
        val s = screen(side)
        return (0 until 14).map { r ->
            val t = String(CharArray(24) { s.cells[r][it].ch })
            if (r == 13) t.trimEnd(' ') else t
        }
    }

    /**
     * Show a message on the current side's scratchpad line.
     */
    internal fun message(text: String) {
        u().message = text
    }

    /**
     * Raise an alert shown on the scratchpad line while it is empty.
     * By default fires each text once; pass again=true to force display.
     * The alert is cleared by CLR on an empty scratchpad.
     */
    internal fun raise(text: String, again: Boolean = false) {
        // With again = true an already-seen text is shown again; uplink() relies on this.
        if (!again && text in alertsShown) return
        alertsShown.add(text)
        alert = text
    }

    private fun type(s: String) {
        u().message = null
        // Typing after DEL replaces the DELETE marker instead of appending to it.
        if (scratch == "DELETE") scratch = ""
        // Input is capped at 22 characters. At length 21 one more character fits; at 22 keys are
        // ignored.
        if (scratch.length < 22) scratch += s
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    // Navigate the current side to a page; remembers it as the last FMC page unless it is
    // the menu, ACARS or ATC page.
    internal fun go(p: PageRef) {
        u().page = p
        // lastFmcPage keeps the last FMC page and is not overwritten by the menu, ACARS or ATC
        // pages.
        if (p.name != "menu" && p.name != "acars" && p.name != "atc") u().lastFmcPage = p
    }

    // go() by page name and index.
    internal fun go(name: String, n: Int = 0) = go(PageRef(name, n))

    // Map a function key to its target page, or null if not a function key. Some targets
    // depend on the flight phase or plan.
    private fun functionKeyPage(key: CduKey): PageRef? = when (key) {
        CduKey.Menu    -> PageRef("menu")
        // INIT REF opens the index once landed and the approach page otherwise.
        CduKey.InitRef -> PageRef(if (flight.phase == DemoFlight.Phase.LANDED) "index" else "approach")
        CduKey.Rte     -> PageRef("rte", 1)
        CduKey.DepArr  -> PageRef("arrivals")
        CduKey.Atc     -> PageRef("atc")
        CduKey.Clb, CduKey.Crz, CduKey.Des,
        CduKey.Vnav    -> PageRef("vnav", if (flight.phase == DemoFlight.Phase.DESCENT) 2 else 1)
        CduKey.Fix     -> PageRef("fix")
        CduKey.Legs    -> PageRef("legs")
        // HOLD opens the hold page only when some plan leg is a hold, and falls back to legs
        // otherwise.
        CduKey.Hold    -> if (flight.getPlan().legs.any { it.hold }) PageRef("hold") else PageRef("legs")
        CduKey.FmcComm -> PageRef("fmccomm")
        CduKey.Prog    -> PageRef("prog")
        CduKey.NavRad  -> PageRef("navrad")
        CduKey.N1Limit -> PageRef("approach")
        else           -> null
    }

    private fun turnPage(step: Int) {
        val p = u().page
        // Paging wraps around. With 3 pages, stepping back from page 0 gives (0 − 1 + 3) % 3 = 2.
        // Single-page views ignore the keys.
        val n = pageCount(p.name)
        if (n <= 1) return
        go(PageRef(p.name, (p.n + step + n) % n))
    }

    private fun lineSelect(k: Int) {
        // The current page is rebuilt just to fetch its actions. An action runs against cur, the
        // pressing side.
        val b = build(u().page)
        val act = b.actions[k]
        if (act != null) {
            act()
        } else
            if (scratch.isNotEmpty()) message("INVALID ENTRY")
    }

    // ── Plan change notification ──────────────────────────────────────────────

    // Re-run predictions after the plan changes.
    internal fun afterPlanChanged() {
        // Only predictions are refreshed here. press() re-renders afterwards.
        flight.predict()
    }

    // ── Shared widgets (accept lambdas for delete/copy logic) ─────────────────

    // Plain editable CDU field: commits scratch via [enter], or runs [delete] if DEL was
    // pressed. Each returns an error message or null on success.
    // [copy] is put into an empty scratchpad; a null [delete] rejects DEL.
    internal fun field(
        copy: String? = null,
        delete: (() -> String?)? = null,
        enter: (String) -> String?,
    ): () -> Unit = {
        val t = scratch
        when {
            // DELETE takes precedence over entering text. A null delete handler rejects it.
            t == "DELETE" -> {
                if (delete == null) {
                    message("INVALID DELETE")
                } else {
                    val e = delete()
                    if (e != null) message(e) else {
                        // On success the scratchpad is emptied and predictions refreshed. On error
                        // the message appears and the scratchpad keeps its text, since the message
                        // overlays it.
                        scratch = ""; afterPlanChanged()
                    }
                }
            }

            t.isEmpty() -> {
                // An empty scratchpad with no copy value leaves the key with no effect.
                if (copy != null) scratch = copy
            }

            else -> {
                val e = enter(t)
                if (e != null) message(e) else {
                    scratch = ""; afterPlanChanged()
                }
            }
        }
    }

    // A page link: with an empty scratchpad goes to the page, otherwise INVALID ENTRY.
    internal fun link(name: String, n: Int = 0): () -> Unit = {
        if (scratch.isEmpty()) go(name, n) else message("INVALID ENTRY")
    }

    // ── Misc ──────────────────────────────────────────────────────────────────

    // Schedule a one-shot uplink alert after [afterSeconds] of wall-clock time.
    // Cancels any previous pending uplink. If scope is null this is a no-op.
    fun uplink(text: String, afterSeconds: Double = 4.0) {
        // Without a scope nothing is scheduled.
        val sc = scope ?: return
        // Only the latest uplink survives; an earlier one still waiting is dropped.
        pendingUplink?.cancel()
        pendingUplink = sc.launch {
            delay((afterSeconds * 1000).toLong())
            // again = true lets the same uplink text appear each time it is sent.
            raise(text, again = true)
            renderAll()
            onUpdate()
        }
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    // The screen for a side: page content plus row 13 showing the message, the alert
    // (when the scratchpad is empty) or the scratchpad.
    internal fun screen(side: CduSide): Built {
        // cur is switched so build() and its field lambdas read this side's state. The finally
        // restores it even if build() throws, so the pressing side stays current.
        val prev = cur
        cur = side
        try {
            val u = u(side)
            val b = build(u.page)
            // Row 13 starts blank, white and big.
            for (x in 0 until 24) b.cells[13][x] = Cell(big = true)
            val msg = u.message
            val a = alert
            when {
                // Row 13 shows the message first, then the alert when the scratchpad is empty,
                // then the scratchpad. put() clips anything past 24 characters.
                msg != null -> b.put(13, 0, msg)
                a != null && u.scratch.isEmpty() -> b.put(13, 0, a)
                else -> b.put(13, 0, u.scratch)
            }
            return b
        } finally {
            cur = prev
        }
    }

    // Lights = manual | lamp-show mask | FMC-driven bits.
    private fun lightBits(side: CduSide): Int {
        val u = u(side)
        // Manual lights and the lamp-show mask are merged with the FMC-state bits below.
        var bits = u.manualLights or showLamps
        if (flight.mod != null) bits = bits or CduLights.EXEC.bits
        // The inactive bit is set for RTE 2 pages, and for a vnav page other than 2 in descent or
        // 1 otherwise.
        if (isInactivePage(u.page)) bits = bits or CduLights.DSPY.bits // inactive page
        if (alert != null) bits = bits or CduLights.MSG.bits
        if (flight.active.offset.isNotEmpty()) bits = bits or CduLights.OFST.bits
        return bits
    }

    // Pages that show inactive data: RTE 2 pages, and the VNAV page not matching the phase.
    private fun isInactivePage(p: PageRef) = when (p.name) {
        "rte2legs" -> true
        "rte2" -> true
        "vnav" -> p.n != if (flight.phase == DemoFlight.Phase.DESCENT) 2 else 1
        else -> false
    }

    // One render pass over every side → Q-strings rows 0-13 + lights.
    internal fun renderAll() {
        for (side in CduSide.entries) render(side)
    }

    private fun render(side: CduSide) {
        val b = screen(side)
        for (r in 0..13) {
            val row = b.cells[r]
            // Row strings always start as exactly 24 characters.
            var s = String(CharArray(24) { row[it].ch })
            val defaultBig = r == 0 || r == 13 || r % 2 == 0
            // Rows with non-default font sizes get a '+'/'-' size map appended.
            if (r != 13 && row.any { it.big != defaultBig }) {
                // For example, if a label row holds a large cell, 24 '+'/'-' size flags are
                // appended, giving a 48-character string. Row 13 never gets this map.
                s += String(CharArray(24) { if (row[it].big) '+' else '-' })
            }
            // Row 13: strip trailing spaces.
            if (r == 13) s = s.trimEnd(' ')
            // An all-white row publishes an empty colour string; otherwise it publishes 24 colour
            // codes.
            val cl = if (row.any { it.col != 'w' }) {
                String(CharArray(24) { row[it].col })
            } else {
                ""
            }
            val ti = side.textBase + r
            val ci = side.colourBase + r
            // Skip re-publishing if unchanged to avoid flooding the host callback.
            if (lastQs[ti] != s) {
                lastQs[ti] = s
                publishQs(ti, s)
            }
            if (lastQs[ci] != cl) {
                lastQs[ci] = cl
                publishQs(ci, cl)
            }
        }
        val bits = lightBits(side)
        val lightsQi = side.lightsQi
        // Lights are deduplicated the same way through lastQi.
        if (lastQi[lightsQi] != bits) {
            lastQi[lightsQi] = bits
            publishQi(lightsQi, bits)
        }
    }
}
