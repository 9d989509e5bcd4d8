/*
 * Runs a line-based TCP bridge between phone clients and a simulator adapter. start binds the
 * listener, starts the accept thread and subscribes to the adapter. Each adapter callback stores
 * the latest state and passes it to every client. Each client queues only the lines that changed
 * since its own last send. Every Client pairs a reader thread, which turns incoming commands into
 * adapter or settings calls, with a writer thread that batches its queue onto the socket. The
 * shared client list is copy-on-write, so the accept loop, the adapter callback and settings
 * broadcasts can add, remove and iterate at the same time.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.SimCdu
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The heart of the bridge: a TCP server, by default on port 10847. Clients each
 * get their own line-diff so we only ever send what changed since that client's
 * last update.
 *
 * Threading model
 * ---------------
 * - accept loop:  runs on its own daemon thread; one accepted socket spawns a [Client].
 * - readLoop:     per client; parses `key <code> <state>` and `hello <...>` lines
 *                 and dispatches them via [adapter]. When the peer says `bye`,
 *                 the loop calls [Client.close] and exits.
 * - writeLoop:    per client; drains the per-client outgoing queue and writes to
 *                 the socket. Self-protects against socket exceptions: if write
 *                 fails on an established socket, close the client and exit.
 */
class HelperServer(
    private val adapter: Adapter,

    /** TCP port to listen on. Defaults to 10847. */
    private val port: Int = SimCdu.DEFAULT_PORT,

    /** Version string shown in the helper to the phone. */
    private val version: String = VERSION,

    /** Local interface to bind to; pass `null` for any. */
    private val bind: InetAddress? = null,

    /** Optional debug log sink. Default swallows. */
    private val log: (String) -> Unit = {},
) : AutoCloseable {

    /** Callback fired whenever a fresh AircraftState is published. */
    var onState: (AircraftState) -> Unit = {}

    /**
     * The settings channel. While it stays null, `setting` lines from clients
     * are ignored and no settings are sent to them.
     */
    var settingsSync: com.dornetec.simcdu.core.SettingsSync? = null
        set(value) {
            field = value
            // The installed sender skips clients that have not finished hello, so settings pushed
            // from the sync reach only ready phones.
            value?.send = { line -> for (c in clients) if (c.ready) c.send(line) }
        }

    // Created unbound so that reuseAddress can be set in start before bind; the option must be set
    // before binding to take effect.
    private val server: ServerSocket = ServerSocket()

    /** Local port the listener is actually bound to (auto-assigned when [port] = 0). */
    val localPort: Int get() = server.localPort

    /** Number of connected clients that have completed the hello handshake. */
    val clientCount: Int get() = clients.count { it.ready }

    // Iteration works on a snapshot, so a client that removes itself during a broadcast does not
    // disturb the loop.
    private val clients = CopyOnWriteArrayList<Client>()

    // Keeps the last published state so a client that says hello between adapter updates still
    // gets a full screen at once.
    @Volatile private var state: AircraftState = AircraftState()
    @Volatile private var closed = false

    fun start(): HelperServer {
        server.reuseAddress = true
        // With port 0 the OS picks a free port, which localPort then reports.
        server.bind(InetSocketAddress(bind, port))

        val acceptThread = Thread(::acceptLoop, "simcdu-accept").apply { isDaemon = true }
        acceptThread.start()

        // The state is stored before the fan-out, so a concurrent hello either sees this state or
        // receives it through update.
        adapter.start { aircraft ->
            state = aircraft
            onState(aircraft)
            for (c in clients) c.update(aircraft)
        }

        log("SIM CDU Bridge $version listening on port $localPort, adapter: ${adapter.name}")
        return this
    }

    private fun acceptLoop() {
        while (!closed) {
            val sock = try {
                server.accept()
            } catch (e: IOException) {
                // close() closing the listener makes accept throw, which ends this thread quietly.
                return
            }
            sock.tcpNoDelay = true // small frequent updates; offer low latency
            sock.keepAlive = true
            val c = Client(sock)
            // The client is listed before its threads start, but update ignores it until hello
            // sets ready.
            clients.add(c)
            c.start()
        }
    }

    override fun close() {
        closed = true
        for (c in clients) {
            // bye is queued before close, whose delayed socket close gives the writer time to
            // flush it.
            c.send("bye")
            c.close()
        }
        try {
            server.close()
        } catch (_: IOException) {
        }
        // The adapter is stopped after the listener is closed, so no new clients arrive while it
        // shuts down.
        adapter.stop()
    }

    /** One connected phone. Owns its read and write loops. */
    private inner class Client(val sock: Socket) {
        /** Pending outgoing lines, without their trailing `\n`. */
        private val out = LinkedBlockingQueue<String>()
        /**
         * Maps each line key to the last value queued for this client. It is guarded by this
         * Client's monitor, shared with update and the hello handler.
         */
        private val sent = HashMap<String, String>()
        /**
         * Gates both directions: commands and state lines are ignored until a hello sets this.
         */
        @Volatile var ready = false
        private val who: String = sock.remoteSocketAddress.toString()

        fun start() {
            Thread(::readLoop, "simcdu-in $who").apply { isDaemon = true }.start()
            Thread(::writeLoop, "simcdu-out $who").apply { isDaemon = true }.start()
        }

        fun send(line: String) { out.add(line) }

        @Synchronized fun update(s: AircraftState) {
            if (!ready) return
            for ((k, v) in s.lines()) {
                // For example, if k1 was last sent as ABC, a new ABC queues nothing, while ABD
                // updates the map and queues ABD.
                if (sent[k] != v) { sent[k] = v; send(v) }
            }
        }

        private fun readLoop() {
            try {
                val r = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
                while (true) {
                    // readLine returns null at end of stream, which ends the loop and reaches the
                    // finally close.
                    val line = r.readLine() ?: break
                    when {
                        line.startsWith("hello ") -> {
                            log("Client $who: ${line.removePrefix("hello ")}")
                            // Clear the per-client diff and raise 'ready' together, so the
                            // next update() resends every line.
                            synchronized(this) { sent.clear(); ready = true }
                            // Greeting first, then the current settings, then a full screen.
                            send(SimCdu.greeting(version))
                            settingsSync?.all()?.forEach { send(it) }
                            // Because sent was just cleared, this call queues every current line.
                            update(state)
                        }
                        line == "bye" -> break
                        // Applied results go to every other ready client, not the sender. Reply
                        // results go back to the sender only. Nothing results are dropped.
                        line.startsWith("setting ") -> if (ready) settingsSync?.let { sync ->
                            when (val r = sync.receive(line, false)) {
                                is com.dornetec.simcdu.core.SettingsSync.Result.Applied ->
                                    for (c in clients) if (c.ready && c !== this) c.send(r.line)
                                is com.dornetec.simcdu.core.SettingsSync.Result.Reply ->
                                    send(r.line)
                                com.dornetec.simcdu.core.SettingsSync.Result.Nothing ->
                                    Unit
                            }
                        }
                        // Input is ignored until the client has said hello.
                        line.startsWith("key ") -> if (ready) SimCdu.parseKey(line)?.let { adapter.key(it) }
                        // Lines that a parser rejects with null are dropped. Lines with an unknown
                        // prefix match no branch and are ignored.
                        line.startsWith("radiokey ") -> if (ready) SimCdu.parseRadioKey(line)?.let { adapter.radioKey(it) }
                        line.startsWith("radioknob ") -> if (ready) SimCdu.parseRadioKnob(line)?.let { adapter.radioKnob(it) }
                        line.startsWith("navkey ") -> if (ready) SimCdu.parseNavKey(line)?.let { adapter.navKey(it) }
                        line.startsWith("navknob ") -> if (ready) SimCdu.parseNavKnob(line)?.let { adapter.navKnob(it) }
                    }
                }
            } catch (_: IOException) {
                // peer dropped; readLoop exits.
            } finally {
                // Both loops end here. The second call finds the client already removed, so "left"
                // is logged only once.
                close()
            }
        }

        private fun writeLoop() {
            val o: OutputStream = try { sock.getOutputStream() } catch (_: IOException) { return }
            try {
                while (!sock.isClosed) {
                    // Block on the first line, then greedily drain everything else ready,
                    // so a burst of diff lines goes out in a single write + flush.
                    val first = out.poll(1, TimeUnit.SECONDS) ?: continue
                    val buf = StringBuilder(first).append('\n')
                    while (true) {
                        val next = out.poll() ?: break
                        buf.append(next).append('\n')
                    }
                    // Queued lines a, b, c go out as a single write of a\nb\nc\n.
                    o.write(buf.toString().toByteArray(Charsets.UTF_8))
                    o.flush()
                }
            } catch (_: java.net.SocketException) {
                // Socket closed; exit.
            } catch (_: IOException) {
                // Write failure; drop client.
            } finally {
                close()
            }
        }

        fun close() {
            // remove returns true only for the first caller, which tells the two loops' close
            // calls apart.
            val wasActive = clients.remove(this)
            if (wasActive) log("Client $who left")
            // Give the writer up to half a second to flush pending output (such as
            // `bye`) before the socket is closed.
            Thread {
                // 500,000,000 ns is half a second. At 10 ms per sleep, the wait is at most about
                // 50 checks.
                val deadline = System.nanoTime() + 500_000_000L
                // Waits only while lines remain queued, so an idle client's socket closes almost
                // at once.
                while (out.isNotEmpty() && System.nanoTime() < deadline) Thread.sleep(10)
                try {
                    sock.close()
                } catch (_: IOException) {
                }
            }.apply { isDaemon = true }.start()
        }
    }

    companion object {
        /**
         * Used as the default version in the startup log and the hello greeting.
         */
        const val VERSION = "1.0.0"
    }
}
