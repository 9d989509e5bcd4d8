/*
 * Multiplexes several adapters behind one. Each child's snapshots go into its own slot. A shared
 * lock guards the slots, the shown index and the last emitted state. Every update re-picks the
 * shown child and forwards only changed snapshots, and input events follow the shown child.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.SimCdu

/**
 * Runs several adapters behind one [Adapter]. A live sim (no start page)
 * wins; failing that, one that reports a simulator; otherwise a WAITING
 * start page is shown. Input events go to the adapter currently shown.
 */
class AnySimAdapter(private val sims: List<Adapter>) : Adapter {

    /**
     * getOrNull returns null for index -1, so the fixed label is used while no child is shown.
     */
    override val name: String
        get() = synchronized(lock) { sims.getOrNull(shown)?.name } ?: "SIM CDU"

    companion object {
        /** Start page label while no sim is shown. */
        const val WAITING = "WAITING FOR A SIMULATOR"
    }

    private val lock = Any()
    /** Held from the pick to the end of its callback, so snapshots are passed on in pick order. */
    private val emit = Any()
    /**
     * Holds one slot per child, indexed as in sims. A slot stays null until that child reports.
     */
    private val states = arrayOfNulls<AircraftState>(sims.size)
    /**
     * -1 means no child is shown, and input events are dropped then.
     */
    private var shown = -1
    private var onState: (AircraftState) -> Unit = {}
    /**
     * Holds the last snapshot passed to onState. Data-class equality against it suppresses
     * repeats.
     */
    private var last: AircraftState? = null

    /**
     * onState is set before the children start, because a child may call back during its own
     * start.
     */
    override fun start(onState: (AircraftState) -> Unit) {
        this.onState = onState
        sims.forEachIndexed { i, sim ->
            sim.start { s -> update(i, s) }
        }
        // nothing delivered yet: put up the waiting page
        val ready = synchronized(lock) { last }
        // Index -1 stores nothing and only recomputes the pick, so with no child data yet this
        // emits the waiting page.
        if (ready == null) update(-1, null)
    }

    private fun update(i: Int, s: AircraftState?) = synchronized(emit) {
        val out = synchronized(lock) {
            if (i >= 0) states[i] = s
            // live sim wins; failing that a source with an identity
            // (simulator set) over the WAITING page
            val live = states.indexOfFirst { it != null && !it.startPage }
            val identified = states.indexOfFirst { it?.simulator != null }
            shown = when {
                live >= 0 -> live
                identified >= 0 -> identified
                else -> -1
            }
            val pick = when {
                live >= 0 -> states[live]!!
                identified >= 0 -> states[identified]!!
                else -> startPage(HelperServer.VERSION, null, WAITING, 'a')
            }
            // A snapshot equal to the last one yields null. For example, a second waiting page
            // equal to the first is not sent again.
            if (pick == last) null else pick.also { last = it }
        }
        // The callback runs after the lock is released, so it never executes while holding it.
        out?.let(onState)
    }

    override fun key(e: SimCdu.KeyEvent) {
        // shown is -1 while no adapter is shown: drop the event then
        synchronized(lock) { sims.getOrNull(shown) }?.key(e)
    }

    override fun radioKey(e: SimCdu.RadioKeyEvent) {
        synchronized(lock) { sims.getOrNull(shown) }?.radioKey(e)
    }

    override fun radioKnob(e: SimCdu.RadioKnobEvent) {
        synchronized(lock) { sims.getOrNull(shown) }?.radioKnob(e)
    }

    override fun navKey(e: SimCdu.NavKeyEvent) {
        synchronized(lock) { sims.getOrNull(shown) }?.navKey(e)
    }

    override fun navKnob(e: SimCdu.NavKnobEvent) {
        synchronized(lock) { sims.getOrNull(shown) }?.navKnob(e)
    }

    override fun stop() {
        // Stops every child, not only the shown one. The slots and the shown index keep their
        // values.
        sims.forEach { it.stop() }
    }
}
