/*
 * Runs a WebSocket server through BridgeServer, parses each FMC's screen frames with Wt21Fmc into
 * a per-side UnitState, and pushes the combined AircraftState to the onState callback. Each
 * connection's tag routes its messages and its close: null until its first screen, then its
 * CduSide, or TAP for a listening app. CDU keys flow back either over the FMC's own connection or,
 * in tapped mode, as JSON through tapSocket. A CLR press also schedules a long-CLR send after one
 * second, which a release cancels. The maps are shared between server threads, the tap thread and
 * key callers under lock, while taps is copy-on-write so sends can loop over it unlocked.
 */
package com.dornetec.simcdu.helper.msfs

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.SimCdu
import com.dornetec.simcdu.helper.Adapter
import com.dornetec.simcdu.helper.AircraftState
import com.dornetec.simcdu.helper.HelperServer
import com.dornetec.simcdu.helper.UnitState
import com.dornetec.simcdu.helper.startPage
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The Citation CJ4's FMCs, brought into the CDU through a WebSocket bridge.
 *
 * The adapter serves the bridge on its port (10849 by default); the FMCs
 * connect and send their screens, and keys go back to them.
 *
 * When the port is already taken, it listens in through the app that owns it
 * instead, and sends keys through that app.
 */
class Cj4Adapter(
    private val port: Int = BRIDGE_PORT,
    private val log: (String) -> Unit = {},
) : Adapter {
    override val name = "MSFS: Citation CJ4"

    // Guards units, connections, raw and clrLong, which server callbacks, the tap thread and key()
    // all touch.
    private val lock = Any()
    private val units = HashMap<com.dornetec.simcdu.core.CduSide, UnitState>()
    private val connections = HashMap<com.dornetec.simcdu.core.CduSide, BridgeServer.Connection>()
    // Replaced in start(); any publish before that goes nowhere.
    private var onState: (AircraftState) -> Unit = {}
    // A daemon thread, so pending long-CLR sends never keep the process alive.
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "cj4-keys").apply { isDaemon = true }
    }
    // At most one pending long-CLR per side, because each new one cancels the one it replaces.
    private val clrLong = HashMap<com.dornetec.simcdu.core.CduSide, java.util.concurrent.ScheduledFuture<*>>()

    private val server = BridgeServer(port, ::onMessage, ::onClosed, log)

    /** connections of other apps listening in */
    private val taps = CopyOnWriteArrayList<BridgeServer.Connection>()
    private val raw = HashMap<Int, String>() // unit number -> last wt-fmc frame
    // Volatile because key() and stop() read it on threads other than the tap loop that sets it.
    @Volatile
    private var tapSocket: WebSocket? = null
    @Volatile
    private var stopped = false

    override fun start(onState: (AircraftState) -> Unit) {
        this.onState = onState
        // Publishing before binding gives the CDU the start page at once, even if binding then
        // fails.
        publish()
        try {
            server.start()
        } catch (bind: Exception) {
            // another app owns the port
            log("CJ4 bridge: port $port is taken (${bind.message}); listening in through the app that owns it")
            Thread(::tapLoop, "cj4-tap").apply { isDaemon = true }.start()
        }
    }

    // Only unit 2 maps to RIGHT; 1 and any other number fall to LEFT.
    private fun side(unit: Int) =
        if (unit == 2) com.dornetec.simcdu.core.CduSide.RIGHT
        else com.dornetec.simcdu.core.CduSide.LEFT

    /** another app announces itself with {"t":"tap"} to listen in */
    private fun isTapHello(message: String): Boolean =
        Regex("""^\s*\{\s*"t"\s*:\s*"tap"""").containsMatchIn(message)

    private fun onMessage(c: BridgeServer.Connection, message: String) {
        if (isTapHello(message)) {
            c.tag = TAP
            val now: List<String>
            // Frames are snapshotted under the lock and sent to the new listener outside it, so a
            // slow send never holds the lock.
            synchronized(lock) { now = raw.values.toList() }
            taps.add(c)
            log("CJ4 bridge: another app is listening in")
            // catch the listener up with the last frames
            for (frame in now) c.send(frame)
            return
        }
        // keys from a listener go on to the FMC
        if (c.tag === TAP) return relayKey(message)
        // Messages that aren't screens are dropped, and a connection stays untagged until its
        // first valid screen.
        val screen = Wt21Fmc.parse(message) ?: return
        val side = side(screen.unit)
        synchronized(lock) {
            if (c.tag == null) log("CJ4 bridge: FMC ${screen.unit} connected")
            // A new connection for the same side replaces the old one in the map; onClosed
            // compares identity so the stale close is ignored.
            c.tag = side
            connections[side] = c
            units[side] = screen.state
            raw[screen.unit] = message
        }
        // relay the frame to listeners unchanged
        for (t in taps) t.send(message)
        publish()
    }

    /** a key pressed in the listening app, sent on to the FMC */
    private fun relayKey(message: String) {
        // For {"t":"key","unit":2,"key":"BTN_CLR_LONG"} this finds unit 2, so RIGHT, and the name
        // is re-wrapped by Wt21Fmc.keyMessage; without an FMC on that side the key is dropped.
        val unit = Regex("\"unit\"\\s*:\\s*(\\d)").find(message)?.groupValues?.get(1)?.toInt() ?: return
        val wt = Regex("\"key\"\\s*:\\s*\"([A-Za-z0-9_]+)\"").find(message)?.groupValues?.get(1) ?: return
        if (!message.contains("\"key\"")) return
        val c = synchronized(lock) { connections[side(unit)] } ?: return
        c.send(Wt21Fmc.keyMessage(wt))
    }

    private fun onClosed(c: BridgeServer.Connection) {
        if (c.tag === TAP) {
            taps.remove(c)
            return
        }
        // Connections that never sent a valid screen carry no side, so their close changes
        // nothing.
        val side = c.tag as? com.dornetec.simcdu.core.CduSide ?: return
        val unit = if (side == com.dornetec.simcdu.core.CduSide.RIGHT) 2 else 1
        synchronized(lock) {
            if (connections[side] !== c) return // a reconnect already replaced it
            connections.remove(side)
            units.remove(side)
            raw.remove(unit)
        }
        log("CJ4 bridge: FMC $unit gone")
        // Listeners get an empty, switched-off screen in the usual frame shape, so they blank that
        // unit.
        val off = """{"t":"screen","unit":$unit,"on":false,"rows":[]}"""
        for (t in taps) t.send(off)
        publish()
    }

    // -- tapped mode -----------------------------------------------------

    /**
     * Connect to the app that owns the port and listen in.
     * Retry every two seconds until stopped.
     */
    private fun tapLoop() {
        val http = HttpClient.newHttpClient()
        while (!stopped) {
            // Released by onClose or onError; awaiting it holds the loop on one connection until
            // that connection ends.
            val closed = CountDownLatch(1)
            try {
                val frame = StringBuilder()
                val listener = object : WebSocket.Listener {
                    override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                        frame.append(data) // frames arrive in pieces; assemble before parsing
                        if (last) {
                            val message = frame.toString()
                            frame.setLength(0)
                            onTapped(message)
                        }
                        // The Java WebSocket only delivers further messages once more are
                        // requested, so without this the tap would stall after one piece.
                        ws.request(1)
                        return null
                    }

                    override fun onClose(ws: WebSocket, code: Int, reason: String): CompletionStage<*>? {
                        closed.countDown(); return null
                    }

                    override fun onError(ws: WebSocket, error: Throwable) {
                        closed.countDown()
                    }
                }
                // A refused or slow connect, over three seconds, throws and lands in the catch
                // below to be retried.
                val ws = http.newWebSocketBuilder()
                    .buildAsync(URI("ws://127.0.0.1:$port/"), listener)
                    .get(3, java.util.concurrent.TimeUnit.SECONDS)
                // announce ourselves as a listener
                ws.sendText("""{"t":"tap"}""", true)
                // Set only after the hello, so key() switches to this route once the owning app
                // treats us as a listener.
                tapSocket = ws
                log("CJ4 bridge: tapped into the app that owns the port")
                closed.await()
            } catch (_: Exception) {
                // nobody there yet: try again
            } finally {
                // Screens copied from the owning app are dropped when the link ends, and a
                // publish, only if something was shown, brings back the start page.
                tapSocket = null
                val had: Boolean
                synchronized(lock) {
                    had = units.isNotEmpty()
                    units.clear()
                }
                if (had) publish()
            }
            if (!stopped) Thread.sleep(2000)
        }
    }

    // Tapped frames fill only units; no connection or raw frame is kept for them.
    private fun onTapped(message: String) {
        val screen = Wt21Fmc.parse(message) ?: return // not a screen frame
        synchronized(lock) { units[side(screen.unit)] = screen.state }
        publish()
    }

    private fun publish() {
        val state = synchronized(lock) {
            // With no unit on screen, the start page is published instead.
            if (units.isEmpty()) startPage(HelperServer.VERSION, null, "", 'a')
            else AircraftState(
                title = name,
                units = units.toMap(),
                aircraft = "Citation CJ4",
            )
        }
        // Called outside the lock, so the callback cannot block other threads holding it.
        onState(state)
    }

    override fun key(e: SimCdu.KeyEvent) {
        // While tapped, this route takes precedence over any direct FMC connection.
        tapSocket?.let { ws ->
            // tapped: keys go through the app that owns the port
            val unit = if (e.unit == com.dornetec.simcdu.core.CduSide.RIGHT) 2 else 1
            val button = Wt21Fmc.button(e.key) ?: return
            // Only presses are sent; the button name goes in the JSON that the owning app's
            // relayKey parses.
            if (e.down) ws.sendText("""{"t":"key","unit":$unit,"key":"$button"}""", true)
            if (e.down && e.key == CduKey.Clr) {
                val fire = timer.schedule({
                    ws.sendText("""{"t":"key","unit":$unit,"key":"BTN_CLR_LONG"}""", true)
                }, 1000, TimeUnit.MILLISECONDS)
                // put returns the previous pending send, which is cancelled, so repeated presses
                // restart the one-second window; cancel(false) lets a send already running finish.
                synchronized(lock) { clrLong.put(e.unit, fire) }?.cancel(false)
            } else if (!e.down && e.key == CduKey.Clr) {
                synchronized(lock) { clrLong.remove(e.unit) }?.cancel(false)
            }
            return
        }
        // No FMC connected on that side: the key is dropped.
        val c = synchronized(lock) { connections[e.unit] } ?: return
        // releases only cancel a pending CLR hold
        if (!e.down) {
            if (e.key == CduKey.Clr)
                synchronized(lock) { clrLong.remove(e.unit) }?.cancel(false)
            return
        }
        val button = Wt21Fmc.button(e.key) ?: return
        c.send(Wt21Fmc.keyMessage(button))
        // holding CLR for a second sends BTN_CLR_LONG
        if (e.key == CduKey.Clr) {
            val fire = timer.schedule({
                c.send(Wt21Fmc.keyMessage("BTN_CLR_LONG"))
            }, 1000, TimeUnit.MILLISECONDS)
            synchronized(lock) { clrLong.put(e.unit, fire) }?.cancel(false)
        }
    }

    override fun stop() {
        // Set first so the tap loop doesn't retry once its socket is aborted.
        stopped = true
        tapSocket?.abort()
        server.stop()
        // Drops any long-CLR sends still waiting.
        timer.shutdownNow()
    }

    companion object {
        /** default port of the bridge server */
        const val BRIDGE_PORT = 10849

        /** tag of connections that listen in */
        private val TAP = Any()
    }
}
