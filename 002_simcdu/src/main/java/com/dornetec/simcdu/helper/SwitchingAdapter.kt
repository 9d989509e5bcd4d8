/*
 * Puts the sim adapter and a demo adapter, created on demand, behind one adapter interface. Both
 * state callbacks are recorded under one lock, but only the active adapter's state reaches the
 * single listener given to start. Input events go to the demo while one exists, otherwise to the
 * sim.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.SimCdu

/**
 * Wraps the sim adapter and a demo adapter and routes state and input to whichever is
 * active. R5 on the start page enters demo mode, R5 on the demo's MENU page leaves it; the
 * key up of such a press is swallowed so it never reaches the other adapter.
 */
class SwitchingAdapter(
    private val sim: Adapter,
    private val makeDemo: () -> Adapter = { DemoAdapter() },
    startInDemo: Boolean = false,
    private val log: (String) -> Unit = {},
) : Adapter {
    override val name: String get() = synchronized(lock) { demo?.name ?: sim.name }
    val inDemo: Boolean get() = synchronized(lock) { demo != null }

    private val lock = Any()
    private var demo: Adapter? = null
    // This is read only in start, so it only decides whether the demo begins at once; later
    // switches come from R5 presses.
    private var wantDemo: Boolean = startInDemo
    private var simState = AircraftState()
    private var demoState = AircraftState()
    private var onState: (AircraftState) -> Unit = {}
    // Holds keys whose press caused a switch; the matching key up is dropped once and then
    // removed.
    private val swallowed = HashSet<Pair<CduSide, CduKey>>()

    override fun start(onState: (AircraftState) -> Unit) {
        this.onState = onState
        sim.start { s ->
            val show = synchronized(lock) { simState = s; demo == null }
            if (show) onState(s)
        }
        if (wantDemo) startDemo()
    }

    private fun startDemo() {
        val d = makeDemo()
        synchronized(lock) {
            demo = d
            demoState = AircraftState()
        }
        log("Demo mode on")
        d.start { s ->
            val withExit = withExitPrompt(s)
            // The identity check drops late updates from a demo that has since been stopped or
            // replaced.
            if (synchronized(lock) { if (demo === d) { demoState = withExit; true } else false }) {
                onState(withExit)
            }
        }
    }

    private fun stopDemo() {
        // Taking and clearing the demo in one locked step means a repeated call finds null and
        // returns.
        val d = synchronized(lock) { demo.also { demo = null } } ?: return
        d.stop()
        log("Demo mode off")
        onState(synchronized(lock) { simState })
    }

    override fun key(e: SimCdu.KeyEvent) {
        val k = e.unit to e.key
        if (!e.down && swallowed.remove(k)) return
        // Takes one locked snapshot so that the start-page check, the menu check and the routing
        // all see the same state.
        val (d, ds, ss) = synchronized(lock) { Triple(demo, demoState, simState) }
        if (e.down && e.key == CduKey.Rsk(5)) {
            if (d == null && ss.startPage) {
                swallowed.add(k); startDemo(); return
            }
            if (d != null && isMenu(ds, e.unit)) {
                swallowed.add(k); stopDemo(); return
            }
        }
        (d ?: sim).key(e)
    }

    override fun radioKey(e: SimCdu.RadioKeyEvent) {
        synchronized(lock) { demo ?: sim }.radioKey(e)
    }

    override fun navKey(e: SimCdu.NavKeyEvent) {
        synchronized(lock) { demo ?: sim }.navKey(e)
    }

    override fun radioKnob(e: SimCdu.RadioKnobEvent) {
        synchronized(lock) { demo ?: sim }.radioKnob(e)
    }

    override fun navKnob(e: SimCdu.NavKnobEvent) {
        synchronized(lock) { demo ?: sim }.navKnob(e)
    }

    override fun stop() {
        // Unlike stopDemo, this neither logs nor republishes the sim state.
        synchronized(lock) { demo.also { demo = null } }?.stop()
        sim.stop()
    }

    companion object {
        /** Display row (0-based) of the R5 line select key. */
        private const val R5_ROW = 10
        const val EXIT_PROMPT = "EXIT DEMO>"

        private fun title(s: AircraftState, u: CduSide): String? =
            s.units[u]?.text?.getOrNull(0)?.take(24)?.trim()

        /** A CDU is on the menu when its title row reads "MENU". */
        fun isMenu(s: AircraftState, u: CduSide): Boolean = title(s, u) == "MENU"

        /** Adds the exit prompt at R5 on menu pages where that row is blank. */
        fun withExitPrompt(s: AircraftState): AircraftState = s.copy(units = s.units.mapValues { (u, st) ->
            if (!isMenu(s, u)) st else {
                val t = st.text.toMutableList(); val c = st.colour.toMutableList()
                // The prompt is placed only when the first 24 characters of the row are blank, so
                // a page's own R5 content is kept. For example, the 10-character prompt gets 14
                // leading spaces, which right-aligns it against R5.
                if (t[R5_ROW].take(24).padEnd(24).isBlank()) {
                    t[R5_ROW] = EXIT_PROMPT.padStart(24) + "+".repeat(24)
                    c[R5_ROW] = (if (st.lcd) "w" else "g").repeat(24)
                    st.copy(text = t, colour = c)
                } else st
            }
        })
    }
}
