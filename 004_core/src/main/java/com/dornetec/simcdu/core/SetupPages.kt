/*
 * Runs an in-app settings menu drawn like a CDU page, kept separately for each CduSide, and turns
 * it into CduScreen rows. Key presses arrive through press or pressOffline and go to handle, which
 * either edits the scratchpad or passes a line key to lineKey. lineKey rebuilds the page with
 * pageContent and runs the Item found at that row. Settings change at once through the Item
 * callbacks, and each change bumps the changes counter so collectors call screen or offlineScreen
 * again. The per-side maps hold the open pages, scratchpads, messages, held keys and pending hold
 * jobs, and these are shared by the input path and the render path.
 */
package com.dornetec.simcdu.core

import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The in-app setup pages: a CDU-styled settings menu with six LSK/RSK line pairs per page
 * and a scratchpad for typed entries; settings apply at once.
 *
 * - Holding INIT REF opens the pages at the last-viewed page; NEXT/PREV PAGE cycles through
 *   them, a mode key closes them.
 * - While offline, the OFFLINE page offers connecting, demo mode and the app settings.
 */
class SetupPages(
    private val scope: CoroutineScope,
    /** The desktop app: uses the shorter page cycle and leaves out touch- and tablet-only
     * entries. */
    private val desktop: Boolean = false,
) {
    /**
     * The desktop cycle has six pages and leaves out SERVER and CDU_SWITCH, so pageNumber and
     * NEXT/PREV PAGE count only the pages in the list chosen here.
     */
    val cycle: List<PageId> = if (desktop) DESKTOP_CYCLE else CYCLE

    /** Bumps whenever anything around setup changes; collectors re-render. */
    private val _changes = MutableStateFlow(0)
    /**
     * The value is only a counter, and changed() always raises it by one, so each change is a new
     * value that collectors see; the number itself carries no meaning.
     */
    val changes: StateFlow<Int> = _changes.asStateFlow()

    /**
     * Each CduSide has its own setup state, so two units can show different pages, scratchpads and
     * messages at the same time.
     */
    private val openSides = mutableSetOf<CduSide>()
    private val page = HashMap<CduSide, PageId>()
    private val scratch = HashMap<CduSide, String>()
    /**
     * A message replaces the scratchpad on the bottom row until it is cleared by CLR, by typing,
     * by another line-key press or by reopening.
     */
    private val message = HashMap<CduSide, String>()
    private val hintSides = mutableSetOf<CduSide>()
    /**
     * Shared by all sides: go() updates it, and open() starts every side there.
     */
    private var lastPage: PageId = cycle.first()
    /**
     * Keys whose press setup took, so that release() can tell the caller to swallow the matching
     * key-up.
     */
    private val keysDown = HashMap<CduSide, MutableSet<CduKey>>()
    /**
     * Pending INIT REF long-press timers. Only one runs per side, because a new press cancels the
     * old one.
     */
    private val holdJobs = HashMap<CduSide, Job>()
    /**
     * Pending CLR hold timers. release() of CLR or close() cancels them, so a short tap only
     * deletes one character.
     */
    private val clrJobs = HashMap<CduSide, Job>()

    private fun changed() { _changes.value = _changes.value + 1 }

    fun isOpen(side: CduSide): Boolean = side in openSides
    fun showsHint(side: CduSide): Boolean = side in hintSides
    /**
     * Each open starts with an empty scratchpad and no message, on the page last reached by go().
     * The page a side was on before is not kept.
     */
    fun open(side: CduSide) { page[side] = lastPage; scratch[side] = ""; message.remove(side); openSides += side; changed() }
    /** Opens at a specific page instead of the last-viewed one. */
    fun open(side: CduSide, at: PageId) { open(side); page[side] = at; changed() }
    /**
     * Cancelling the CLR timer stops a late hold from changing the scratchpad of a side that is
     * already closed. The scratchpad is emptied, so the OFFLINE page takes no entry typed in
     * setup. keysDown is kept, so a key released after closing is still reported as taken.
     */
    fun close(side: CduSide) { openSides -= side; scratch[side] = ""; clrJobs.remove(side)?.cancel(); changed() }
    /** Opens the settings from the menu prompt and marks RSK-6 as held, so its release is
     *  taken by setup. */
    fun openFromMenu(side: CduSide) { open(side); keysDown.getOrPut(side) { mutableSetOf() }.add(CduKey.Rsk(6)) }

    /**
     * Starts the long-press timer. The hint appears after HINT_DELAY_MS (200 ms) and setup opens
     * at HOLD_MS (1000 ms), unless initRefUp cancels the timer first.
     */
    fun initRefDown(side: CduSide) {
        holdJobs.remove(side)?.cancel()
        holdJobs[side] = scope.launch {
            delay(HINT_DELAY_MS); hintSides += side; changed()
            // The second delay is the rest of the hold, 1000 − 200 = 800 ms. The job removes
            // itself from holdJobs before open, so a later initRefUp finds no job and only clears
            // a hint that is already gone.
            delay(HOLD_MS - HINT_DELAY_MS); holdJobs.remove(side); hintSides -= side; open(side)
        }
    }

    /**
     * Releasing early cancels the pending open. changed() is sent only when a hint was actually
     * showing, so a quick tap does not trigger a re-render.
     */
    fun initRefUp(side: CduSide) {
        holdJobs.remove(side)?.cancel()
        if (hintSides.remove(side)) changed()
    }

    /** A key press while setup is open - handled locally. False = setup ignores the key. */
    fun press(key: CduKey, side: CduSide, ctx: SetupContext): Boolean {
        if (side !in openSides) return false
        // A mode key closes setup and returns false. It is not recorded in keysDown, so both its
        // press and its release still reach the caller.
        if (key.isModeKey()) { close(side); return false }
        // The key is recorded before it is handled, so its release is swallowed even if handling
        // closes setup (for example EXIT).
        keysDown.getOrPut(side) { mutableSetOf() }.add(key)
        handle(key, side, ctx)
        changed()
        return true
    }

    /** A line-key press on the OFFLINE page while setup is closed. False = not handled. */
    fun pressOffline(key: CduKey, side: CduSide, ctx: SetupContext): Boolean {
        // The OFFLINE page handles line keys only while setup is closed. Once setup is open,
        // press() takes every key.
        if (side in openSides) return false
        // Line keys are numbered 1 to 6 and rows 0 to 5, so RSK 4 becomes row 3 on the right side.
        val (row, left) = when (key) {
            is CduKey.Lsk -> key.n - 1 to true
            is CduKey.Rsk -> key.n - 1 to false
            else -> return false
        }
        keysDown.getOrPut(side) { mutableSetOf() }.add(key)
        // Any old message is cleared first, so a message set by this press (such as SET SERVER IN
        // SETTINGS) is the one that shows.
        message.remove(side)
        // The page is given explicitly because page[side] holds the setup page, not OFFLINE, while
        // setup is closed.
        lineKey(row, left, side, ctx, PageId.OFFLINE)
        changed()
        return true
    }

    /** The OFFLINE page. */
    fun offlineScreen(side: CduSide, lcd: Boolean, ctx: SetupContext): CduScreen =
        render(pageContent(PageId.OFFLINE, side, ctx), side, lcd)

    /** Marks a key as released; true if setup had taken its press. */
    fun release(key: CduKey, side: CduSide): Boolean {
        // A key setup never took, or one already released, returns false. Each press is reported
        // as swallowed only once.
        val wasDown = keysDown[side]?.remove(key) ?: false
        if (wasDown && key == CduKey.Clr) { clrJobs.remove(side)?.cancel() }
        return wasDown
    }

    private fun handle(key: CduKey, side: CduSide, ctx: SetupContext) = when (key) {
        is CduKey.Digit -> type(key.d.toString(), side)
        is CduKey.Letter -> type(key.c.toString(), side)
        CduKey.Space -> type(" ", side)
        CduKey.Dot -> type(".", side)
        CduKey.Slash -> type("/", side)
        // Only the last character flips, so "12-" becomes "12+", "12+" becomes "12-", and "12"
        // becomes "12-". Going through type() keeps the 22-character limit and clears any message.
        CduKey.PlusMinus -> {
            val s = scratch[side].orEmpty()
            when {
                // toggle +/- of the trailing char
                s.endsWith("-") -> { scratch[side] = s.dropLast(1); type("+", side) }
                s.endsWith("+") -> { scratch[side] = s.dropLast(1); type("-", side) }
                else -> type("-", side)
            }
        }
        // DELETE is a marker value in the scratchpad. lineKey treats it as a delete request, and
        // the next typed character replaces it.
        CduKey.Del -> { message.remove(side); scratch[side] = "DELETE" }
        CduKey.Clr -> {
            // CLR first clears a showing message. Only when there is no message does it remove the
            // last scratchpad character.
            if (side in message) message.remove(side)
            else { val s = scratch[side]; if (!s.isNullOrEmpty()) scratch[side] = s.dropLast(1) }
            // A fresh 600 ms timer starts on each CLR press. If CLR is still held when it fires,
            // the whole entry and any message are wiped; release() cancels it before then.
            clrJobs.remove(side)?.cancel()
            // Holding CLR empties the entry
            clrJobs[side] = scope.launch { delay(600); scratch[side] = ""; message.remove(side); changed() }
        }
        CduKey.NextPage -> turn(side, 1)
        CduKey.PrevPage -> turn(side, -1)
        is CduKey.Lsk -> lineKey(key.n - 1, left = true, side, ctx)
        is CduKey.Rsk -> lineKey(key.n - 1, left = false, side, ctx)
        else -> {} // other keys are ignored here
    }

    private fun type(s: String, side: CduSide) {
        message.remove(side)
        var cur = scratch[side].orEmpty()
        // Typing over the DELETE marker starts a new entry instead of appending to it.
        if (cur == "DELETE") cur = ""
        // Input stops at 22 characters; further keys are ignored without a message.
        if (cur.length < 22) cur += s
        scratch[side] = cur
    }

    private fun turn(side: CduSide, step: Int) {
        // RECENT is not in the cycle, so paging from it acts as if the side were on SERVER. A side
        // with no page yet does the same.
        val cur = page[side].let { if (it == null || it == PageId.RECENT) PageId.SERVER else it }
        // A page that is not in the cycle gives index 0, so paging goes to the neighbours of the
        // first cycle page.
        val i = cycle.indexOf(cur).coerceAtLeast(0)
        // Adding cycle.size keeps the value from going negative for step −1. For example, i=0 in
        // an eight-page cycle gives (0 − 1 + 8) % 8 = 7, the last page.
        go(side, cycle[(i + step + cycle.size) % cycle.size])
    }

    /**
     * Also updates the shared lastPage, so the next open on any side starts on this page.
     */
    private fun go(side: CduSide, p: PageId) { page[side] = p; lastPage = p; changed() }

    private fun lineKey(row: Int, left: Boolean, side: CduSide, ctx: SetupContext, pageId: PageId? = null) {
        // The page is rebuilt from the current settings, so the Item callbacks act on the same
        // values the user sees drawn.
        val id = pageId ?: page[side] ?: cycle.first()
        val content = pageContent(id, side, ctx)
        val item = (if (left) content.left else content.right)[row]
        // An empty row does nothing, except that it flags a pending entry as INVALID ENTRY so
        // typed text is not silently ignored.
        if (item == null) {
            if (!scratch[side].isNullOrEmpty()) message[side] = "INVALID ENTRY"
            return
        }
        // Input is trimmed, so spaces at either end do not affect the DELETE check or what enter
        // receives.
        val input = scratch[side]?.trim().orEmpty()
        // Order of precedence: a DELETE request, then typed text, then select, then copy. A row
        // with none of these that applies does nothing. A rejected entry stays in the scratchpad
        // under the message so it can be corrected.
        when {
            input == "DELETE" -> if (item.delete != null) { item.delete.invoke(); scratch[side] = "" }
                else message[side] = "INVALID DELETE"
            input.isNotEmpty() -> if (item.enter != null && item.enter.invoke(input)) { scratch[side] = "" }
                else message[side] = "INVALID ENTRY"
            item.select != null -> item.select.invoke()
            item.copy != null -> scratch[side] = item.copy
        }
    }

    // ── item factories ──────────────────────────────────────────────────

    private class Item(
        val label: String = "",
        val kind: Kind,
        /** Runs when the line key is pressed with an empty scratchpad. */
        val select: (() -> Unit)? = null,
        /** Nonempty scratchpad text in, false on invalid. */
        val enter: ((String) -> Boolean)? = null,
        /** Runs for a DELETE entry; null means the line can't be deleted. */
        val delete: (() -> Unit)? = null,
        /** Copied into the scratchpad when neither [select] nor an entry applies. */
        val copy: String? = null,
    )

    /**
     * How a line's data is drawn.
     * - [Choice]: all names joined by "/" in the small font while they fit, the selected one
     *   big and green; otherwise only the selected name with its position (`4/8 MEDIUM`).
     * - [Value]: readouts and editable values.
     */
    private sealed interface Kind {
        data class Toggle(val on: Boolean) : Kind
        data class Choice(val names: List<String>, val index: Int) : Kind
        data class Value(val text: String, val colour: Char) : Kind
        /** An empty entry field, drawn as boxes. */
        data class Boxes(val n: Int) : Kind
        data class Action(val text: String) : Kind // drawn as "<TEXT" or "TEXT>"
    }

    private class Content(val title: String, val titleNote: String? = null) {
        val left = arrayOfNulls<Item>(6)
        val right = arrayOfNulls<Item>(6)
    }

    /**
     * Pressing the key flips the shown state. Typed input must be exactly ON or OFF; anything else
     * is rejected.
     */
    private fun toggle(label: String, on: Boolean, set: (Boolean) -> Unit) = Item(label, Kind.Toggle(on),
        select = { set(!on) },
        enter = { s -> when (s) { "ON" -> { set(true); true }; "OFF" -> { set(false); true }; else -> false } })

    /**
     * values and names are matched by index, so both lists must be the same length and in the same
     * order.
     */
    private fun <T> choice(label: String, values: List<T>, names: List<String>, current: T, set: (T) -> Unit): Item {
        // If the current value is not in the list, index 0 is treated as selected. Pressing then
        // moves to the next value and wraps around: with three values and i=2, it goes to
        // values[0]. Typed text matches a whole name first, then the first name that starts with
        // it, so "ME" picks MEDIUM from DARK/MEDIUM.
        val i = values.indexOf(current).coerceAtLeast(0)
        return Item(label, Kind.Choice(names, i),
            select = { set(values[(i + 1) % values.size]) },
            enter = { s ->
                val j = names.indexOf(s).takeIf { it >= 0 } ?: names.indexOfFirst { it.startsWith(s) }
                if (j >= 0) { set(values[j]); true } else false
            })
    }

    /** A line that runs [run] when its key is pressed. */
    private fun action(text: String, run: () -> Unit) = Item(kind = Kind.Action(text), select = run)

    /** "3/8" - the position of [p] in the page cycle. */
    private fun pageNumber(p: PageId) = "${cycle.indexOf(p) + 1}/${cycle.size}"

    /** Stores a percentage as brightness level, kept between [lo] and the maximum 4713. */
    private fun setBrightnessPercent(s: SetupSettings, lo: Int, percent: Int) {
        // For example, 50% gives 0.5 × 4713 = 2356.5, which rounds to 2357. On the LCD, 0% gives
        // 0, which is then raised to lo = 850.
        s.localBrightness = (percent / 100.0 * CduBrightness.MAX).roundToInt().coerceIn(lo, CduBrightness.MAX)
    }

    /** The content of a setup page; LSK rows on the left, RSK on the right. */
    private fun pageContent(id: PageId, side: CduSide, ctx: SetupContext): Content {
        // Item callbacks capture s and ctx from this call and write straight into the settings, so
        // a change is seen as soon as the page is rebuilt for the next render.
        val s = ctx.settings
        // EXIT closes setup on this side only. Most pages put it in LSK 6.
        val exit = action("EXIT") { close(side) }
        return when (id) {
            // A space pair in the title tells render() to centre the page name and place the page
            // number at the right.
            PageId.SERVER -> Content("SERVER SETUP  ${pageNumber(PageId.SERVER)}").apply {
                // Empty host: drawn as boxes
                left[0] = Item("SERVER",
                    if (s.host.isEmpty()) Kind.Boxes(10) else Kind.Value(s.host.uppercase(), 'w'),
                    // Accepts up to 63 letters, digits, dots and hyphens.
                    enter = { host ->
                        val h = host.lowercase()
                        val ok = h.length <= 63 && h.all { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '-' }
                        if (ok) { s.host = h; true } else false
                    },
                    delete = { s.host = "" },
                    copy = s.host.uppercase().takeIf { it.isNotEmpty() })
                // The port is edited separately from the host.
                right[0] = Item("PORT", Kind.Value(s.port.toString(), 'w'),
                    enter = { it.toIntOrNull()?.takeIf { p -> p in 1..65535 }?.also { p -> s.port = p } != null },
                    delete = { s.port = s.simulator.defaultPort },
                    copy = s.port.toString())
                // The left row only shows status. Its key has no callbacks, so pressing it with an
                // empty scratchpad does nothing.
                val (statusWord, statusColour) = statusText(ctx.status)
                left[1] = Item("STATUS", Kind.Value(statusWord, statusColour))
                // While connected or connecting, the right row disconnects. Otherwise it connects,
                // but an empty host shows ENTER SERVER instead of trying to connect.
                right[1] = if (ctx.status == SetupContext.Status.CONNECTED ||
                    ctx.status == SetupContext.Status.CONNECTING) action("DISCONNECT", ctx.disconnect)
                else action("CONNECT") { if (s.host.isEmpty()) message[side] = "ENTER SERVER" else ctx.connect() }
                // On selects the PSX simulator, off the helper.
                right[2] = toggle("PSX (NOT BRIDGE)", s.simulator == Simulator.PSX) {
                    s.simulator = if (it) Simulator.PSX else Simulator.HELPER
                }
                left[2] = toggle("AUTO CONNECT", s.autoConnect) { s.autoConnect = it }
                left[3] = toggle("DEMO MODE", s.demoMode) { ctx.setDemo(it) }
                // Row 4: the version string when one is known.
                if (ctx.psxVersion.isNotEmpty()) {
                    left[4] = Item("BRIDGE VERSION", Kind.Value(ctx.psxVersion.uppercase(), 'w'))
                }
                // The sim's FMC, shown only when known.
                ctx.fmc?.let { right[4] = Item("SIM FMC", Kind.Value(it, 'w')) }
                left[5] = exit
                // Only when there are recent servers
                if (s.recentHosts.isNotEmpty()) right[5] = action("RECENT SERVERS") { go(side, PageId.RECENT) }
            }

            // titleNote makes render() put the app version in the small font after the title.
            PageId.OFFLINE -> Content("SIM CDU", ctx.appVersion).apply {
                // Same rows 0/1 as the SERVER page.
                left[0] = Item("SERVER",
                    if (s.host.isEmpty()) Kind.Value("NONE", 'a')
                    else Kind.Value("${s.host}:${s.port}".uppercase(), 'w'))
                val (statusWord, statusColour) = statusText(ctx.status)
                left[1] = Item("STATUS", Kind.Value(statusWord, statusColour))
                // While connecting, STOP cancels the attempt.
                right[3] = if (ctx.status == SetupContext.Status.CONNECTING)
                    action("STOP", ctx.disconnect)
                else action("CONNECT TO SIM") { if (s.host.isEmpty()) message[side] = "SET SERVER IN SETTINGS" else ctx.connect() }
                right[4] = action("DEMO MODE") { ctx.setDemo(true) }
                right[5] = action("APP SETTINGS") { open(side) }
            }

            PageId.RECENT -> Content("RECENT SERVERS").apply {
                // Up to five recent entries fill LSK 1 to 5. Selecting one splits it into host and
                // port, falls back to the current simulator's default port when there is none, and
                // connects. DELETE removes every equal entry from the list.
                s.recentHosts.take(5).forEachIndexed { i, entry ->
                    left[i] = Item(kind = Kind.Action(entry.uppercase()),
                        select = { val (h, p) = Psx.splitEndpoint(entry); s.host = h; s.port = p ?: s.simulator.defaultPort; ctx.connect() },
                        delete = { s.recentHosts = s.recentHosts.filter { it != entry } })
                }
                left[5] = action("SERVER") { go(side, PageId.SERVER) }
            }

            PageId.SCREEN -> Content("SCREEN SETUP  ${pageNumber(PageId.SCREEN)}").apply {
                // On the LCD the CRT controls (tint, glow) drop out.
                left[0] = choice("STYLE", ScreenStyle.entries, listOf("AUTO", "LEGACY", "NG"), s.style) { s.style = it }
                // The tint steps are 0, 25, 50, ... 150. Step 0 is labelled OFF.
                val tints = (0..150 step 25).toList()
                // The LCD shows its own tint setting. The CRT has a separate tint and a glow
                // setting, so the settings for the other screen type are kept but hidden.
                if (ctx.lcd) {
                    left[1] = choice("SCREEN TINT % (LCD)", tints, tints.map { if (it == 0) "OFF" else "$it" }, s.lcdTint) { s.lcdTint = it }
                } else {
                    left[1] = choice("SCREEN TINT % (CRT)", tints, tints.map { if (it == 0) "OFF" else "$it" }, s.crtTint) { s.crtTint = it }
                    left[2] = choice("TEXT GLOW", CRT_GLOW_LEVELS, CRT_GLOW_LEVELS.map { if (it == 0) "OFF" else "$it" }, s.crtGlow) { s.crtGlow = it }
                }
                left[3] = choice("FONT", ScreenFont.entries, ScreenFont.entries.map { it.menuLabel }, s.screenFont) { s.screenFont = it }
                left[4] = choice("TEXT WEIGHT", ScreenWeight.entries, ScreenWeight.entries.map { it.label.uppercase() }, s.screenWeight) { s.screenWeight = it }
                right[3] = choice("KEY FONT", KeyFont.entries, KeyFont.entries.map { it.label }, s.keyFont) { s.keyFont = it }
                left[5] = exit
            }

            PageId.MODEL -> Content("MODEL SETUP  ${pageNumber(PageId.MODEL)}").apply {
                left[0] = choice("CDU MODEL", CduModel.entries, CduModel.entries.map { it.menuLabel }, s.cduModel) { s.cduModel = it }
                left[1] = choice("COLOUR", UnitColour.entries, UnitColour.entries.map { it.menuLabel }, s.unitColour) { s.unitColour = it }
                // The model the sim reports, if any.
                ctx.simModel?.let { right[0] = Item("SIM", Kind.Value(it.wire, 'w')) }
                left[5] = exit
            }

            PageId.LIGHTING -> Content("LIGHT SETUP  ${pageNumber(PageId.LIGHTING)}").apply {
                // The desktop app offers no sim sync.
                val modes = BrightnessMode.entries.filter { !desktop || it != BrightnessMode.PSX_SYNC }
                // The label is picked by each mode's ordinal in the full enum, so it stays correct
                // after the desktop filter removes one mode.
                left[0] = choice("BRIGHTNESS", modes, modes.map { listOf("SIM SYNC", "OWN", "ALWAYS FULL")[it.ordinal] }, s.brightnessMode) { s.brightnessMode = it }
                if (s.brightnessMode == BrightnessMode.STANDALONE) {
                    // On the LCD, the stored brightness level never goes below 850.
                    val lo = if (ctx.lcd) CduBrightness.LCD_MIN else 0
                    // Shown and stepped in percent of the maximum level.
                    val pct = (s.localBrightness / CduBrightness.MAX.toDouble() * 100).roundToInt()
                    // pct is read back from the stored level, so pressing steps up to the next
                    // multiple of ten: 47 goes to 50, and 100 wraps to 0, which the LCD floor may
                    // raise. Typed input can be 0 to 100, with or without "%".
                    left[1] = Item("OWN LEVEL", Kind.Value("$pct%", 'w'),
                        select = { setBrightnessPercent(s, lo, if (pct >= 100) 0 else (pct / 10 + 1) * 10) },
                        enter = { it.replace("%", "").toIntOrNull()?.takeIf { v -> v in 0..100 }?.also { v -> setBrightnessPercent(s, lo, v) } != null })
                }
                val lights = LightingMode.entries.filter { !desktop || it != LightingMode.PSX_SYNC }
                left[2] = choice("COCKPIT LIGHTING", lights, lights.map { listOf("SIM SYNC", "BRIGHT", "MEDIUM", "DARK")[it.ordinal] }, s.lightingMode) { s.lightingMode = it }
                left[3] = choice("KEY BACKLIGHT", BacklightColour.entries, listOf("ORIGINAL", "WHITE"), s.backlightColour) { s.backlightColour = it }
                // false = standard annunciators, true = new generation ones.
                left[4] = choice("ANNUNCIATORS", listOf(false, true), listOf("STANDARD", "NEW GEN"), s.ngLights) { s.ngLights = it }
                left[5] = exit
            }

            PageId.LAYOUT -> Content("LAYOUT SETUP  ${pageNumber(PageId.LAYOUT)}").apply {
                // Unit size only on tablets, not in the desktop app.
                if (ctx.isTablet && !desktop) {
                    left[0] = choice("UNIT SIZE", UnitSize.entries, listOf("MAXIMUM", "REAL UNIT"), s.unitSize) { s.unitSize = it }
                }
                left[1] = toggle(if (desktop) "TWO UNITS (WIDE WINDOW)" else "TWO UNITS (WIDE SCREEN)", s.dualOnWide) { s.dualOnWide = it }
                // Only shown when two units are on. Strings serve as both values and names;
                // choosing C or R clears secondCom, and a code fromCode does not recognise falls
                // back to RIGHT.
                if (s.dualOnWide) {
                    // The second device on a wide display: another CDU (C or R) or the COM panel.
                    left[2] = choice("SECOND DEVICE", listOf("C", "R", "COM"), listOf("C", "R", "COM"),
                        if (s.secondCom) "COM" else s.secondSide.code) { v ->
                            if (v == "COM") s.secondCom = true
                            else { s.secondCom = false; s.secondSide = CduSide.fromCode(v) ?: CduSide.RIGHT }
                        }
                }
                // LSK 4 shows screen standby in the mobile app. The desktop app uses it for
                // always-on-top instead and adds where settings are kept on LSK 5.
                if (!desktop) {
                    // Minutes until screen standby; 0 is off.
                    left[3] = choice("SCREEN STANDBY [MIN]", ScreenStandby.CHOICES, ScreenStandby.CHOICES.map { if (it == 0) "OFF" else "$it" }, s.screenStandby) { s.screenStandby = it }
                } else {
                    left[3] = toggle("ALWAYS ON TOP", s.alwaysOnTop) { s.alwaysOnTop = it }
                    left[4] = choice("SETTINGS KEPT", SettingsScope.entries, SettingsScope.entries.map { it.menuLabel }, s.settingsScope) { s.settingsScope = it }
                }
                left[5] = exit
            }

            PageId.COM -> Content("COM SETUP  ${pageNumber(PageId.COM)}").apply {
                val choices = ComPanels.CHOICES
                left[0] = choice("DEVICES", choices, choices.map { ComPanels.label(it) }, s.comPanels) { s.comPanels = it }
                left[1] = choice("KNOB OPERATION", listOf(false, true), listOf("CIRCLE", "SWIPE"), s.knobSwipe) { s.knobSwipe = it }
                left[2] = choice("DISPLAY", RadioDisplay.entries, listOf("WHITE", "ORANGE"), s.radioDisplay) { s.radioDisplay = it }
                left[5] = exit
            }

            PageId.CDU_SWITCH -> Content("SWITCH SETUP  ${pageNumber(PageId.CDU_SWITCH)}").apply {
                // Shows or hides the L C R selector.
                left[0] = choice("L C R SWITCH", SwitchVisibility.entries, listOf("SHOW", "HIDE"), s.switchVisibility) { s.switchVisibility = it }
                // Swiping the screen switches units.
                left[1] = toggle("SWIPE SCREEN TO SWITCH", s.swipeForSelector) { s.swipeForSelector = it }
                left[5] = exit
            }

            PageId.KEYS -> Content("KEY SETUP  ${pageNumber(PageId.KEYS)}").apply {
                // Haptics only outside the desktop app.
                if (!desktop) left[0] = toggle("HAPTICS", s.haptics) { s.haptics = it }
                left[1] = toggle("KEY CLICK", s.clickOn) { s.clickOn = it }
                left[2] = choice("CLICK SOUND", ClickStyle.entries, ClickStyle.entries.map { it.label.uppercase() }, s.clickStyle) { s.clickStyle = it }
                left[3] = toggle("TOUCH HIGHLIGHT", s.touchHighlight) { s.touchHighlight = it }
                // Click volume only in the desktop app.
                if (desktop) {
                    // The level is read once when the page is built. Pressing steps up to the next
                    // multiple of ten and wraps 100 to 10, for example 35 goes to 40. Typed input
                    // can be 0 to 100.
                    val lvl = s.clickLevel
                    left[4] = Item("CLICK VOLUME", Kind.Value("$lvl%", 'w'),
                        select = { s.clickLevel = if (lvl >= 100) 10 else (lvl / 10 + 1) * 10 },
                        enter = { it.replace("%", "").toIntOrNull()?.takeIf { v -> v in 0..100 }?.also { v -> s.clickLevel = v } != null })
                }
                left[5] = exit
            }
        }
    }

    /**
     * A side that has never been opened shows the first page of the cycle.
     */
    fun screen(side: CduSide, lcd: Boolean, ctx: SetupContext): CduScreen {
        val id = page[side] ?: cycle.first()
        return render(pageContent(id, side, ctx), side, lcd)
    }

    /** A run of text in one colour and size. */
    private class Seg(val text: String, val colour: Char = 'w', val big: Boolean = true)

    /** One 24-cell screen line: characters, colour codes and sizes. */
    private class Line(big: Boolean) {
        val chars = CharArray(24) { ' ' }
        val colours = CharArray(24) { 'w' }
        /**
         * Every cell starts in the line's default size and colour code; put() then overwrites only
         * the cells it writes to.
         */
        val sizes = BooleanArray(24) { big }

        /** Writes [segs] from column [start] on; cells outside the line are dropped. */
        fun put(segs: List<Seg>, start: Int) {
            // Cells left of column 0 are counted but skipped, so text that starts at a negative
            // column is cut on the left. Text stops at column 24.
            var x = start
            for (s in segs) {
                for (ch in s.text) {
                    if (x >= 24) return
                    if (x >= 0) { chars[x] = ch; colours[x] = s.colour; sizes[x] = s.big }
                    x++
                }
            }
        }

        /** Writes [segs] so that they end at column [end]. */
        fun putEnding(segs: List<Seg>, end: Int) = put(segs, end + 1 - segs.sumOf { it.text.length })

        /** The characters followed by one size flag per cell ("+" big, "-" small). */
        val text: String get() = String(chars) + sizes.joinToString("") { if (it) "+" else "-" }
        /**
         * Together with text, this gives 24 characters followed by 24 size flags, and a separate
         * string of 24 colour codes.
         */
        val colourCodes: String get() = String(colours)
    }

    /** 24 cells → [CduScreen] via the text+colour+size protocol. */
    private fun render(content: Content, side: CduSide, lcd: Boolean): CduScreen {
        // Capacity 14 is one title line, six label lines, six data lines and the scratchpad.
        val text = ArrayList<String>(14)
        val colour = ArrayList<String>(14)
        fun addLine(l: Line) { text.add(l.text); colour.add(l.colourCodes) }

        // Big title, centered; a title note follows in the small font.
        val title = Line(big = true)
        // The last double space splits the title. In "SCREEN SETUP  2/8", the 12-character name
        // starts at (24 − 12) / 2 = 6, and "2/8" ends at column 22, taking columns 20 to 22.
        val numberGap = content.title.lastIndexOf("  ")
        val note = content.titleNote
        if (numberGap >= 0) {
            // Page name centered, page number at the right.
            val main = content.title.substring(0, numberGap)
            val num = content.title.substring(numberGap + 2)
            title.put(listOf(Seg(main)), maxOf(0, (24 - main.length) / 2))
            title.putEnding(listOf(Seg(num)), 22)
        } else if (!note.isNullOrEmpty()) {
            // The title and the note are centred as one run, with a single space between them
            // counted in the length.
            val len = content.title.length + 1 + note.length
            title.put(listOf(Seg(content.title), Seg(" $note", big = false)),
                maxOf(0, (24 - len) / 2))
        } else {
            title.put(listOf(Seg(content.title)), maxOf(0, (24 - content.title.length) / 2))
        }
        addLine(title)

        // 6 line pairs: label line small, data line big
        repeat(6) { row ->
            val l = content.left[row]; val r = content.right[row]
            val label = Line(big = false)
            if (l != null && l.label.isNotEmpty()) label.put(listOf(Seg(l.label, big = false)), 1)
            if (r != null && r.label.isNotEmpty()) label.putEnding(listOf(Seg(r.label, big = false)), 22)
            addLine(label)

            val data = Line(big = true)
            // Each item gets the full 24 cells when its row has no partner, and 20 cells
            // otherwise. The width only chooses the Choice format; put() still cuts at the line
            // edge.
            if (l != null) data.put(segments(l, right = false, width = if (r == null) 24 else 20), 0)
            if (r != null) data.putEnding(segments(r, right = true, width = if (l == null) 24 else 20), 23)
            addLine(data)
        }

        // Scratchpad (or message in amber).
        val m = message[side]
        // The bottom row is the raw scratchpad or message string, with a one-character colour code
        // rather than 24.
        if (m != null) { text.add(m); colour.add("a") } else { text.add(scratch[side].orEmpty()); colour.add("w") }
        return CduScreen.build(text, colour, lcd)
    }

    /** The data-line segments of an item; [width] is the room the line has. */
    private fun segments(item: Item, right: Boolean, width: Int): List<Seg> = when (val k = item.kind) {
        is Kind.Toggle -> {
            // The active state gets the large font and 'g'; the other state is small. The arrow
            // goes on the outer side of the screen.
            val core = listOf(Seg("OFF", if (k.on) 'w' else 'g', big = !k.on), Seg("lr"),
                Seg("ON", if (k.on) 'g' else 'w', big = k.on))
            if (right) core + Seg(">") else listOf(Seg("<")) + core
        }
        is Kind.Choice -> {
            val joined = k.names.joinToString("/")
            when {
                // All names when they fit
                joined.length <= width -> buildList {
                    k.names.forEachIndexed { i, n ->
                        if (i > 0) add(Seg("/", big = false))
                        add(if (i == k.index) Seg(n, 'g') else Seg(n, big = false))
                    }
                }
                // Otherwise only the selected name with its position in the list.
                right -> listOf(Seg("${k.index + 1}/${k.names.size} ", big = false),
                    Seg(k.names[k.index], 'g'))
                else -> listOf(Seg(k.names[k.index], 'g'), Seg(" ${k.index + 1}/${k.names.size}", big = false))
            }
        }
        is Kind.Value -> listOf(Seg(k.text, k.colour))
        is Kind.Boxes -> listOf(Seg("b".repeat(k.n), 'c'))
        is Kind.Action -> listOf(Seg(if (right) "${k.text}>" else "<${k.text}"))
    }

    /**
     * RECENT and OFFLINE are in neither cycle. Only go() and pageContent reach them.
     */
    enum class PageId { SERVER, RECENT, SCREEN, MODEL, LIGHTING, LAYOUT, COM, CDU_SWITCH, KEYS, OFFLINE }

    companion object {
        val CYCLE: List<PageId> = listOf(PageId.SERVER, PageId.SCREEN, PageId.MODEL, PageId.LIGHTING,
            PageId.LAYOUT, PageId.COM, PageId.CDU_SWITCH, PageId.KEYS)
        val DESKTOP_CYCLE: List<PageId> = listOf(PageId.SCREEN, PageId.MODEL, PageId.LIGHTING,
            PageId.LAYOUT, PageId.COM, PageId.KEYS)
        /**
         * Both times are measured from the INIT REF press. The hint shows for the remaining 800 ms
         * of the hold.
         */
        const val HOLD_MS = 1000L
        const val HINT_DELAY_MS = 200L
        const val HOLD_HINT = "LONG-PRESS TO SETTINGS"
        const val MENU_PROMPT = "APP SETTINGS>"
        private const val MENU_LABEL_ROW = 11
        private const val MENU_DATA_ROW = 12

        /** True for a MENU screen whose right ends of the prompt rows are free. */
        fun menuOffersSettings(screen: CduScreen): Boolean {
            // Checks the trimmed text of row 0, so a centred MENU title matches.
            val title = screen.cells[0].map { it.char }.joinToString("").trim()
            if (title != "MENU") return false
            // Columns 10 to 23 of rows 11 and 12 must be blank. That covers the 13 cells
            // withMenuPrompt writes to, so the prompt never overwrites menu text.
            val free = 10
            return listOf(MENU_LABEL_ROW, MENU_DATA_ROW).all { r ->
                screen.cells[r].drop(free).all { it.char == ' ' }
            }
        }

        /** The screen with [MENU_PROMPT] written flush right into the data row. */
        fun withMenuPrompt(screen: CduScreen, lcd: Boolean): CduScreen {
            // The prompt is 13 characters long, so it takes columns 11 to 23.
            val start = 24 - MENU_PROMPT.length
            val row = screen.cells[MENU_DATA_ROW].toMutableList()
            MENU_PROMPT.forEachIndexed { i, ch ->
                row[start + i] = CduCell(ch, true, if (lcd) CduColour.WHITE else CduColour.GREEN)
            }
            // Only the copied row list is changed. The screen that was passed in keeps its own
            // rows.
            return screen.copy(screen.cells.toMutableList().also { it[MENU_DATA_ROW] = row })
        }

        /**
         * Returns the status word together with the colour code the STATUS rows draw it in.
         */
        fun statusText(status: SetupContext.Status): Pair<String, Char> = when (status) {
            SetupContext.Status.OFFLINE -> "OFFLINE" to 'w'
            SetupContext.Status.CONNECTING -> "CONNECTING" to 'a'
            SetupContext.Status.CONNECTED -> "CONNECTED" to 'g'
            SetupContext.Status.FAILED -> "NO CONNECTION" to 'a'
            SetupContext.Status.DEMO -> "DEMO" to 'a'
        }
    }
}

// ── Shared key rules and glow levels for Setup and the menus ──

/**
 * The CRT text-glow levels, 0 (off) to 6 (heaviest).
 */
val CRT_GLOW_LEVELS: List<Int> = (0..6).toList()

/**
 * The mode keys that open menu pages.
 */
fun CduKey.isModeKey(): Boolean = when (this) {
    // Only the keys named here return true; any other CduKey falls to false, so a new mode key
    // must be added to this list.
    CduKey.Menu, CduKey.NavRad, CduKey.InitRef, CduKey.Rte,
    CduKey.DepArr, CduKey.Atc, CduKey.Vnav, CduKey.Fix,
    CduKey.Legs, CduKey.Hold, CduKey.FmcComm, CduKey.Prog, CduKey.Clb,
    CduKey.Crz, CduKey.Des, CduKey.N1Limit, CduKey.Altn,
    CduKey.Idx, CduKey.Fpln, CduKey.Perf, CduKey.DsplMenu,
    CduKey.MfdAdv, CduKey.MfdData, CduKey.Dir, CduKey.Msg, CduKey.Tun -> true
    else -> false
}

/**
 * The keys that open Setup when held.
 */
val CduKey.opensSetupWhenHeld: Boolean get() = this == CduKey.InitRef || this == CduKey.Idx
