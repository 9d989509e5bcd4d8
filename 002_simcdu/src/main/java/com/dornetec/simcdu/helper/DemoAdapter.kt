/*
 * Runs a simulated FMC offline and turns its writes into published CDU frames. DemoFmc gets three
 * callbacks: putQs and putQi store string and integer writes into per-unit buffers, and publish
 * copies those buffers into an AircraftState for the listener. start, key and stop all schedule
 * their work on one executor thread. That thread is the only place the FMC and the buffers are
 * touched.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.DemoFmc
import com.dornetec.simcdu.core.SimCdu
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Offline demo adapter: drives a simulated [DemoFmc] and publishes its CDU screens as
 * [AircraftState] frames, without any connection to a simulator.
 */
class DemoAdapter : Adapter {

    override val name = "Demo (747-400)"

    // Single daemon thread so all FMC access and publishing is serialised.
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "demo-fmc").apply { isDaemon = true } }
    /**
     * SupervisorJob means a failing key or start coroutine does not cancel the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())
    // The simulated FMC; built in [start] and used on the executor thread.
    internal var fmc: DemoFmc? = null
    /**
     * Stays a no-op until start stores the real listener.
     */
    private var onState: (AircraftState) -> Unit = {}

    // Per-unit screen text and colour rows (14 each), filled by [putQs].
    private val screenText = CduSide.entries.associateWith { Array(14) { "" } }
    private val screenColour = CduSide.entries.associateWith { Array(14) { "" } }
    /**
     * Units the FMC has never written read as 0 in publish.
     */
    private val lightsQi = HashMap<CduSide, Int>()
    private val blankQi = HashMap<CduSide, Int>()
    // Whether CLR is currently held on each unit.
    private val clrDown = ConcurrentHashMap<CduSide, Boolean>()

    /**
     * Applies a string write to every unit whose text or colour block contains address [i].
     */
    internal fun putQs(i: Int, v: String) {
        // Each unit owns two 14-row blocks. With textBase 100, an address of 105 sets text row 5,
        // and an address of 114 falls outside that block.
        for (u in CduSide.values()) {
            if (i in u.textBase until u.textBase + 14) screenText.getValue(u)[i - u.textBase] = v
            if (i in u.colourBase until u.colourBase + 14) screenColour.getValue(u)[i - u.colourBase] = v
        }
    }
    /**
     * Stores the write only when the address equals a unit's lightsQi or blankQi slot; any other
     * address is ignored.
     */
    internal fun putQi(i: Int, v: Int) {
        for (u in CduSide.values()) {
            if (i == u.lightsQi) lightsQi[u] = v
            if (i == u.blankQi) blankQi[u] = v
        }
    }

    /**
     * Publishes the current per-unit screen state via [onState].
     */
    internal fun publish() {
        // toList snapshots the arrays, so later putQs calls do not change a frame already sent.
        val st = AircraftState(
            connectionStatus = "SIM CDU demo: 747-400F to Amsterdam",
            units = CduSide.entries.associateWith { u ->
                UnitState(
                    screen = screenText.getValue(u).toList(),
                    colour = screenColour.getValue(u).toList(),
                    lights = CduLights(lightsQi[u] ?: 0),
                    blank = (blankQi[u] ?: 0) != 0,
                    powered = true,
                    null,
                )
            },
        )
        onState(st)
    }

    override fun start(onState: (AircraftState) -> Unit) {
        this.onState = onState
        scope.launch {
            // The FMC is built on the executor, so its callbacks run on that thread.
            val f = DemoFmc(::putQs, ::putQi, ::publish)
            fmc = f
            f.start()
        }
    }

    override fun key(e: SimCdu.KeyEvent) {
        // Handled on the executor so key presses serialise with the FMC.
        scope.launch {
            // Key events that arrive before start has finished, or after stop, are dropped.
            val f = fmc ?: return@launch
            if (e.down) {
                f.press(e.key, e.unit)
                publish()
                // CLR still held after 600 ms triggers the hold-clear action.
                if (e.key == CduKey.Clr) {
                    // delay suspends without blocking the thread. The release event can run
                    // meanwhile and set clrDown to false, which skips the hold-clear.
                    delay(600L)
                    if (clrDown[e.unit] == true) {
                        f.holdClear(e.unit)
                        publish()
                    }
                }
            } else {
                f.release(e.key, e.unit)
            }
        }
        // This runs on the caller's thread right away, so the flag is already current when the
        // delayed check reads it.
        if (e.key == CduKey.Clr) clrDown[e.unit] = e.down
    }

    override fun stop() {
        // The FMC is stopped and cleared on the executor, in order with pending key work.
        scope.launch { fmc?.stop(); fmc = null }
        scope.cancel()
        executor.shutdown()
    }

}
