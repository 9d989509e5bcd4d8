/*
 * Bridges a CJ4 FMC to the CDU. Screens arriving over the bridge are parsed by Wt21Fmc and stored
 * per side, together with the connection that sent them. Every change republishes an AircraftState
 * through the callback given to start. Key events go the other way: they are looked up by side and
 * sent on the stored connection. One lock guards all the maps, while publishing and sending run
 * outside it, and a CLR press schedules a delayed long-press message that the release cancels.
 */
package com.dornetec.simcdu.helper.msfs

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.SimCdu
import com.dornetec.simcdu.helper.Adapter
import com.dornetec.simcdu.helper.AircraftState
import com.dornetec.simcdu.helper.UnitState
import com.dornetec.simcdu.helper.startPage
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Citation CJ4 over a bridge connection: this adapter runs the bridge server,
 * parses each FMC screen it receives (Wt21Fmc) and sends key presses back
 * over the connection of that FMC.
 */
class Cj4Adapter(
    private val port: Int = BRIDGE_PORT,
    private val log: (String) -> Unit = {},
) : Adapter {
    override val name = "MSFS: Citation CJ4"

    private val lock = Any()
    // Latest screen per side; once it is empty, publish falls back to the start page.
    private val units = HashMap<CduSide, UnitState>()
    // Connection that last sent a screen for each side, used by key and checked by onClosed to
    // ignore stale connections.
    private val connections = HashMap<CduSide, BridgeServer.Connection>()
    private var onState: (AircraftState) -> Unit = {}
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "cj4-keys").apply { isDaemon = true }
    }
    // At most one pending long-press CLR task per side.
    private val clrLong = HashMap<CduSide, ScheduledFuture<*>>()

    private val server = BridgeServer(port, ::onMessage, ::onClosed, log)

    override fun start(onState: (AircraftState) -> Unit) {
        this.onState = onState
        publish()
        try {
            server.start()
        } catch (e: Exception) {
            log("CJ4 bridge: can't use port $port: ${e.message}")
        }
    }

    private fun onMessage(c: BridgeServer.Connection, msg: String) {
        val screen = Wt21Fmc.parse(msg) ?: return
        // Any unit number other than 2 maps to LEFT.
        val side = if (screen.unit == 2) CduSide.RIGHT else CduSide.LEFT
        synchronized(lock) {
            // The tag is null only until the connection's first parsable screen, so this line logs
            // once per connection; the tag then lets onClosed find the side.
            if (c.tag == null) log("CJ4 bridge: FMC ${screen.unit} connected")
            c.tag = side
            connections[side] = c
            units[side] = screen.state
        }
        publish()
    }

    private fun onClosed(c: BridgeServer.Connection) {
        // Connections that never delivered a parsable screen have no tag and are ignored.
        val side = c.tag as? CduSide ?: return
        synchronized(lock) {
            if (connections[side] !== c) return // already replaced by a newer connection
            connections.remove(side)
            units.remove(side)
        }
        log("CJ4 bridge: FMC ${if (side == CduSide.RIGHT) 2 else 1} gone")
        publish()
    }

    private fun publish() {
        val state = synchronized(lock) {
            if (units.isEmpty()) startPage("1.0.0", null, "", 'a')
            else AircraftState(name, units.toMap())
        }
        onState(state)
    }

    override fun key(e: SimCdu.KeyEvent) {
        // Keys for a side with no connection are dropped, releases included.
        val conn = synchronized(lock) { connections[e.unit] } ?: return
        if (!e.down) {
            // Only CLR releases matter: cancelling before the second elapses keeps a short press
            // from also sending the long-press button, and cancel(false) lets an already running
            // send finish.
            if (e.key == CduKey.Clr) synchronized(lock) { clrLong.remove(e.unit) }?.cancel(false)
            return
        }
        // Keys Wt21Fmc has no button for are neither sent nor start a CLR timer.
        val button = Wt21Fmc.button(e.key) ?: return
        conn.send(Wt21Fmc.keyMessage(button))
        // A CLR held for one second also sends the long-press button.
        if (e.key == CduKey.Clr) {
            // put returns any earlier task, for example from a second CLR press without a release,
            // and that task is cancelled so only the newest can fire.
            synchronized(lock) {
                clrLong.put(
                    e.unit,
                    timer.schedule({ conn.send(Wt21Fmc.keyMessage("BTN_CLR_LONG")) }, 1, TimeUnit.SECONDS),
                )
            }?.cancel(false)
        }
    }

    companion object {
        /** Default port of the bridge server. */
        const val BRIDGE_PORT = 10849
    }

    override fun stop() {
        // shutdownNow also discards pending long-press tasks.
        server.stop()
        timer.shutdownNow()
    }
}
