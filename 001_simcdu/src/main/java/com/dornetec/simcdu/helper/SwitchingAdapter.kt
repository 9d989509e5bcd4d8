/*
 * Routes CDU input and display between a simulator adapter and a demo adapter created on demand.
 * Each inner adapter's callback stores its latest state under a shared lock and forwards it only
 * while that adapter is active. [start] must run before any input, because switching reports
 * through the callback it stores.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.SimCdu

/**
 * Decorates an [Adapter] with a demo mode: while active, key presses go to the demo adapter
 * and its screens are shown instead. The simulator keeps running; its latest state is kept
 * and shown again as soon as the demo ends.
 *
 * The demo is entered by pressing R5 on a start page of the simulator. It is left by
 * pressing R5 on the demo's MENU page, where [EXIT_PROMPT] is written onto that line.
 * Both triggers are recognized by the displayed state, so the wiring layer needs no
 * special cases.
 */
class SwitchingAdapter(
    private val sim: Adapter,
    private val makeDemo: () -> Adapter = { DemoAdapter() },
    startInDemo: Boolean = false,
    private val log: (String) -> Unit = {},
) : Adapter {
    // Guards demo, simState and demoState; callbacks to onState always run outside it.
    private val lock = Any()
    private var demo: Adapter? = null

    /** When set, [start] enters demo mode right away. */
    private val wantDemo = startInDemo
    // Updated even while the demo is shown, so stopDemo can replay it at once.
    private var simState = AircraftState()
    private var demoState = AircraftState()
    private var onState: (AircraftState) -> Unit = {}

    // Key-up halves of the toggle keys, to keep them from reaching the newly shown system.
    private val swallowed = HashSet<Pair<CduSide, CduKey>>()

    override val name: String
        get() = synchronized(lock) { demo?.name ?: sim.name }

    val inDemo: Boolean get() = synchronized(lock) { demo != null }

    override fun start(onState: (AircraftState) -> Unit) {
        this.onState = onState
        // The simulator keeps reporting during the demo; its states are stored but not shown.
        sim.start { s ->
            val show = synchronized(lock) { simState = s; demo == null }
            if (show) onState(s)
        }
        if (wantDemo) startDemo()
    }

    private fun startDemo() {
        val d = makeDemo()
        synchronized(lock) { demo = d; demoState = AircraftState() }
        log("Demo mode on")
        d.start { s ->
            // Each demo state gets the exit prompt added; states of a replaced demo are dropped.
            val out = withExitPrompt(s)
            // Identity check: late states from a demo that was stopped or replaced fail it and are
            // dropped.
            val show = synchronized(lock) { if (demo === d) { demoState = out; true } else false }
            if (show) onState(out)
        }
    }

    private fun stopDemo() {
        // Clears demo before stopping it, so callbacks arriving during d.stop() are already
        // ignored; returns early if no demo runs.
        val d = synchronized(lock) { demo.also { demo = null } } ?: return
        d.stop()
        log("Demo mode off")
        onState(synchronized(lock) { simState })
    }

    override fun key(e: SimCdu.KeyEvent) {
        val press = e.unit to e.key
        // A release whose press toggled the mode is consumed once, then removed, so the next
        // release passes through.
        if (!e.down && swallowed.remove(press)) return
        // One snapshot under the lock, so the switch decision and the target adapter agree.
        val (d, ds, ss) = synchronized(lock) { Triple(demo, demoState, simState) }
        // Only presses of R5 can switch; all other keys go straight to the current adapter.
        if (e.down && e.key == CduKey.Rsk(5)) {
            when {
                d == null && ss.startPage -> {
                    swallowed.add(press); startDemo(); return
                }
                // The MENU check uses the pressing unit's side, so only that unit's R5 leaves the
                // demo.
                d != null && isMenu(ds, e.unit) -> {
                    swallowed.add(press); stopDemo(); return
                }
            }
        }
        (d ?: sim).key(e)
    }

    // Radio and nav events are never checked for switching and go to whichever adapter is current.
    override fun radioKey(e: SimCdu.RadioKeyEvent) = (synchronized(lock) { demo } ?: sim).radioKey(e)

    override fun radioKnob(e: SimCdu.RadioKnobEvent) = (synchronized(lock) { demo } ?: sim).radioKnob(e)

    override fun navKey(e: SimCdu.NavKeyEvent) = (synchronized(lock) { demo } ?: sim).navKey(e)

    override fun navKnob(e: SimCdu.NavKnobEvent) = (synchronized(lock) { demo } ?: sim).navKnob(e)

    override fun stop() {
        synchronized(lock) { demo.also { demo = null } }?.stop()
        sim.stop()
    }

    companion object {
        /** The prompt written onto line R5 of the demo's MENU page. */
        const val EXIT_PROMPT = "EXIT DEMO>"

        // Text row of line R5.
        private const val R5_ROW = 10

        /**
         * Title is the trimmed first 24 characters of row 0; null if the unit or its row is
         * missing.
         */
        private fun title(s: AircraftState, u: CduSide): String? =
            s.units[u]?.text?.getOrNull(0)?.take(24)?.trim()

        fun isMenu(s: AircraftState, u: CduSide): Boolean = title(s, u) == "MENU"

        /**
         * Writes [EXIT_PROMPT] onto line R5 of every unit showing a MENU page, unless that
         * line already holds text; all other units pass through untouched.
         */
        fun withExitPrompt(s: AircraftState): AircraftState = s.copy(
            units = s.units.mapValues { (u, st) ->
                if (!isMenu(s, u)) return@mapValues st
                val text = st.text.toMutableList()
                val colour = st.colour.toMutableList()
                // A row shorter than 24 characters is padded first, so an empty row counts as
                // blank.
                val line = text[R5_ROW].take(24).padEnd(24)
                if (line.isNotBlank()) return@mapValues st   // line already in use
                // Right-aligned; white on the LCD, green on the CRT.
                text[R5_ROW] = EXIT_PROMPT.padStart(24) + "+".repeat(24)
                // Colour covers only the first 24 characters of the row.
                colour[R5_ROW] = (if (st.lcd) "w" else "g").repeat(24)
                st.copy(text = text, colour = colour)
            },
        )
    }
}
