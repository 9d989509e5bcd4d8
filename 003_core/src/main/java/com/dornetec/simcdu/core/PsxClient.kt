/*
 * Keeps one TCP session to either PSX or the helper bridge. It turns the session's
 * newline-delimited text into a published PsxSnapshot, and it turns CDU key, radio-panel, PTT and
 * brightness input into outbound lines. connect and the retry job both call open, which connects
 * on the I/O dispatcher, starts a writer that drains a per-connection outbox, and then runs the
 * read loop; each chunk it reads flows through consume, apply and publish. All maps, flags and
 * pump jobs are changed on the main dispatcher, and each async step compares its own Conn with the
 * current connection field so that a superseded attempt never touches state. Demo mode replaces
 * the socket with local DemoFmc, DemoRcp and DemoNavRadio objects that feed the same apply path.
 */
package com.dornetec.simcdu.core

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Network client for PSX or the SIM CDU helper: connects, routes key/knob input out and publishes
 * [PsxSnapshot] state.
 *
 * Threading: all mutable state is touched on [main] only. socket.connect and the read/write loops run
 * on [io]; socket handles are passed in by value.
 *
 * @param main the dispatcher all state mutation runs on.
 * @param io the dispatcher for socket I/O.
 * @param retryDelayMs reconnect delay after a transport failure (auto-reconnect while desired).
 * @param connectTimeoutMs socket connect timeout.
 * @param nanoTime monotonic clock for inter-key timing (injectable for tests).
 * @param configureSocket applied to every socket before connect.
 * @param clientName name sent to the helper in its hello line.
 */
class PsxClient(
    private val main: CoroutineDispatcher,
    internal val io: CoroutineDispatcher = Dispatchers.IO,
    private val retryDelayMs: Long = 3000L,
    internal val connectTimeoutMs: Int = 8000,
    private val nanoTime: () -> Long = { System.nanoTime() },
    internal val configureSocket: (Socket) -> Unit = {},
    /** Last known Qi248 value, used until a fresh one arrives. */
    savedPin2Prog: Int? = null,
    /** Called with each new Qi248 value so it can be saved. */
    private val onPin2Prog: (Int) -> Unit = {},
    private val clientName: String = "SIM CDU",
) {
    // SupervisorJob keeps one failing child, such as a pump or read loop, from cancelling its
    // siblings; shutdown cancels all of them through this scope.
    private val scope = CoroutineScope(SupervisorJob() + main)

    // publish replaces this value as a whole, so collectors only ever see complete snapshots built
    // from copied maps.
    private val _snapshot = MutableStateFlow(PsxSnapshot())
    val snapshot: StateFlow<PsxSnapshot> = _snapshot.asStateFlow()

    // Hot state — only ever read/written on Main.
    private var state: ConnState = ConnState.Disconnected
    // Set only between startDemo and stopDemo. It blanks the published version, substitutes demo
    // nav info, and stops Qi248 changes from being passed to onPin2Prog.
    private var isDemo = false
    private var psxVersion = ""            // PSX only (its Version reply); empty in helper/demo
    private var host = ""
    private var simulator = Simulator.HELPER
    // Live values keyed by variable index. apply stores only indices listed in Psx.wantedQs,
    // wantedQi and wantedQh. onReady and stopDemo clear qs and qi but leave qh.
    private val qs = HashMap<Int, String>()
    private val qi = HashMap<Int, Int>()
    private val qh = HashMap<Int, Int>()
    // Replaced, never mutated, by apply from Qs324, so publish can hand the same list out without
    // copying.
    private var lightVoltages: List<Int> = emptyList()
    // Derived in updateWindow; stays null until latitude, longitude and sim time have all arrived.
    private var windowBrightness: Double? = null
    // Kept in radians as received; updateWindow converts them to degrees.
    private var latRad: Double? = null
    private var lonRad: Double? = null
    private var simMillis: Double? = null
    // Seeded so the snapshot carries a pin2Prog before any Qi248 arrives; apply changes it only
    // when a different value comes in outside demo.
    private var knownPin2Prog: Int = savedPin2Prog ?: PsxSnapshot.DEFAULT_PIN2PROG
    // Replaced on each onReady so that serverQuit and partial helper state from an earlier session
    // never carry over.
    private var decoder = SimCduDecoder()          // helper bridge decoder
    /** Helper `setting <token>` lines, passed on unparsed. */
    var onSetting: (String) -> Unit = {}
    private var demo: DemoFmc? = null
    private var demoRcp: DemoRcp? = null
    private var demoNav: DemoNavRadio? = null

    /** Retry transient failures while the user wants to stay connected (default on). */
    var autoReconnect = true
    // Set by connect and cleared by disconnect. fail leaves it set, so scheduleRetry can reopen.
    private var wantConnected = false
    private var retryJob: Job? = null

    // --- connection ---
    internal class Conn {
        /**
         * Unlimited, so trySend from Main never suspends or drops while the channel is open. Lines
         * buffered before close are still delivered to the writer's for-loop, which is how the
         * exit/bye line gets out.
         */
        val outbox = Channel<String>(Channel.UNLIMITED)
        /**
         * A new, unconnected socket for every attempt; closing it is what unblocks a pending read
         * or connect.
         */
        val socket = Socket()
        /**
         * Set and cleared on the writer's I/O coroutine; end reads it to decide whether it must
         * close the socket itself.
         */
        var writing = false
        var job: Job? = null
    }
    // Identifies the current attempt; the connect, read and consume paths compare their own Conn
    // against it to detect being superseded or failed.
    internal var connection: Conn? = null
    // Holds the bytes after the last newline of the previous read until the rest of that line
    // arrives.
    private val pending = LineBuffer()

    // Per-side CDU key currently held down.
    private val held = HashMap<CduSide, CduKey>()
    // PSX keyboard writes (`Qh<id>=<code>` / `=-1`) go through an ordered per-side queue: after each
    // write the side waits its gap (HOLD_MIN_MS for holdable keys, KEY_GAP_MS for taps,
    // RELEASE_GAP_MS after a release) before the next write goes out.

    private class KeyOut(val line: String, val gapMs: Long)
    // FIFO of key writes per side that are waiting for the side's gap to pass.
    private val keyQueue = HashMap<CduSide, ArrayDeque<KeyOut>>()
    // Values are in nanoTime units; gaps in ms are multiplied by 1_000_000 before being added.
    private val keyBusyUntil = HashMap<CduSide, Long>()   // nanoTime when this side may send next
    // Present only while a pump is draining that side; the pump removes itself when its queue is
    // empty.
    private val keyPump = HashMap<CduSide, Job>()          // one draining coroutine per side

    // RCP (radio panel) buttons currently held.
    private val rcpHeld = HashSet<Pair<RcpSide, RcpButton>>()
    // Rotary coalescing: accumulate each knob's clicks and send them at most every ROTARY_GAP_MS.
    private val rcpPending = HashMap<RcpSide, IntArray>()   // side -> clicks per RcpKnob ordinal
    // One rotary pump per side, removed by the pump when no clicks are left.
    private val rcpPump = HashMap<RcpSide, Job>()
    // Stays set after the pump ends, so a new burst still waits out the gap since the last write.
    private val rcpLastSent = HashMap<RcpSide, Long>()      // nanoTime of the last rotary write

    // Tracked in every mode so repeated presses or releases are ignored; a line is only written
    // for PSX.
    private var pttDown = false

    // Nav/Radio panel
    private val navHeld = HashSet<Pair<RcpSide, RcpButton>>()
    // Two slots per side: index 0 for BIG and index 1 for SMALL.
    private val navPending = HashMap<RcpSide, IntArray>()
    private val navPump = HashMap<RcpSide, Job>()
    private val navLastSent = HashMap<RcpSide, Long>()


    // Shared by disconnect and fail. It changes no client fields, so callers reset state and
    // connection themselves. Closing the outbox ends the writer's loop, whose finally closes the
    // socket.
    @OptIn(DelicateCoroutinesApi::class)
    private fun end(c: Conn) {
        c.outbox.close()
        c.job?.cancel()
        // close() is what makes blocking socket I/O throw. A running writer closes the socket itself
        // once the outbox is closed; otherwise close it here, off Main. ATOMIC starts the close
        // even when shutdown cancels the scope right after.
        if (!c.writing) scope.launch(io, CoroutineStart.ATOMIC) {
            try { c.socket.close() } catch (_: IOException) {}
        }
    }

    // Version and info come from whichever source is active: empty version and demo nav info in
    // demo, the Version reply and SimInfo.PSX for PSX, and the decoder's info for the helper.
    private fun publish() {
        _snapshot.value = PsxSnapshot(
            state = state,
            isDemo = isDemo,
            psxVersion = if (isDemo) "" else if (simulator == Simulator.PSX) psxVersion else decoder.info.helperVersion,
            host = host,
            qs = HashMap(qs),     // copies, so later changes to the live maps don't leak into
            qi = HashMap(qi),     // an already published snapshot
            qh = HashMap(qh),
            lightVoltages = lightVoltages,
            windowBrightness = windowBrightness,
            knownPin2Prog = knownPin2Prog,
            sim = if (isDemo) demoInfo() else if (simulator == Simulator.PSX) SimInfo.PSX else decoder.info,  // PSX has no helper status
            simulator = simulator,
        )
    }

    /** Demo nav-radio status mirrored into [SimInfo]. */
    private fun demoInfo(): SimInfo {
        // Before startDemo creates demoNav, an empty SimInfo is published.
        val n = demoNav ?: return SimInfo()
        val sides = listOf(RcpSide.LEFT, RcpSide.RIGHT)
        // Both sides are always listed, so the UI sees a left and a right nav state.
        return SimInfo(navs = sides, nav = sides.associateWith { n.state(it) })
    }

    /** Orderly shutdown: disconnect then cancel the scope. */
    fun shutdown() { disconnect(true); scope.cancel() }

    // --- demo switch -------------------------------------------------------

    fun startDemo(lampShow: Boolean = false) {
        // Drops any live session, sending exit or bye if it was connected, and stops the previous
        // FMC demo before clearing values; qh is kept.
        disconnect(true); demo?.stop(); qs.clear(); qi.clear(); lightVoltages = emptyList(); windowBrightness = null
        // lateinit lets the callback compare against d itself, so callbacks from an older, stopped
        // DemoFmc find demo !== d and publish nothing.
        lateinit var d: DemoFmc
        d = DemoFmc(
            { i, v -> apply(PsxMessage.Qs(i, v), publish = false) },
            { i, v -> apply(PsxMessage.Qi(i, v), publish = false) },
            scope,
        ) { if (demo === d) publish() }
        demo = d
        // The previous radio demo is stopped before being replaced, for the same reason.
        demoRcp?.stop()
        lateinit var r: DemoRcp
        r = DemoRcp(
            { i, v -> apply(PsxMessage.Qs(i, v), publish = false) },
            { i, v -> apply(PsxMessage.Qi(i, v), publish = false) },
            scope,
        ) { if (demoRcp === r) publish() }
        demoRcp = r
        demoNav = DemoNavRadio()
        // Forced to Disconnected because disconnect has already run; input now routes to the demo
        // objects.
        isDemo = true; state = ConnState.Disconnected
        // Started only after demo and demoRcp are assigned, so their first callbacks pass the
        // identity check.
        d.start()
        r.start()
        if (lampShow) d.startLampShow()
        publish()
    }

    /** Demo convenience: route a page to a specific CDU (renders locally, no PSX needed). */
    fun demoShow(page: String, side: CduSide, lights: Int = 0) {
        // Without a running demo this call only publishes.
        demo?.show(page, side, lights); publish()
    }

    fun stopDemo() {
        // Returns early so that connect does not clear qs and qi when no demo is running.
        if (!isDemo) return
        isDemo = false
        demo?.stop(); demo = null
        demoRcp?.stop(); demoRcp = null
        demoNav = null
        qs.clear(); qi.clear(); publish()
    }

    // --- connection --------------------------------------------------------

    /**
     * Connect to [endpoint] (`host` or `host:port`) for the given [simulator]. Without a port the
     * simulator's default port is used.
     */
    fun connect(endpoint: String, simulator: Simulator = Simulator.HELPER) {
        // simulator is set before the blank check, so a blank endpoint changes the simulator but
        // leaves the current connection open.
        stopDemo(); this.simulator = simulator
        val ep = endpoint.trim(); if (ep.isEmpty()) return
        // disconnect clears wantConnected, so it must run before host and wantConnected are set
        // for the new session.
        disconnect(true); host = ep; wantConnected = true
        open()
    }

    fun disconnect(sendExit: Boolean = true) {
        // Runs before state changes so that graceful release lines are still sent while state is
        // Connected.
        resetKeyOutput(graceful = state == ConnState.Connected)
        wantConnected = false
        retryJob?.cancel(); retryJob = null
        connection?.let { c ->
            if (sendExit && state == ConnState.Connected) c.outbox.trySend(if (simulator == Simulator.PSX) "exit" else "bye")
            end(c)
        }
        connection = null
        state = ConnState.Disconnected
        publish()
    }

    /** Best-effort local-endpoint parse: `host` or `host:port`; falls back to the simulator default. */
    private fun parseEndpoint(s: String): Pair<String, Int> {
        val idx = s.lastIndexOf(':')
        // Only a lone :port counts (IPv6-ish hosts with multiple colons are taken whole).
        if (idx > 0 && s.indexOf(':') == idx) {
            s.substring(idx + 1).toIntOrNull()?.let { p -> if (p in 1..65535) return s.substring(0, idx) to p }
        }
        return s to simulator.defaultPort
    }

    private fun open() {
        state = ConnState.Connecting; publish()
        // Parsed on each open, so every retry uses the same host and port.
        val (h, p) = parseEndpoint(host)
        // Assigned before the launch, so the coroutine's identity checks and disconnect both see
        // this attempt.
        val c = Conn(); connection = c
        c.job = scope.launch {
            val sock = c.socket
            try {
                // connect() can block on a slow/unreachable host, so keep it off Main.
                withContext(io) {
                    // Runs on the I/O dispatcher before connect, so socket options apply to the
                    // connect itself.
                    configureSocket(sock)
                    sock.connect(InetSocketAddress(h, p), connectTimeoutMs)
                }
            } catch (cancel: CancellationException) {
                throw cancel        // user disconnect, or superseded by a newer connection
            } catch (e: IOException) {
                // A superseded attempt fails silently and schedules no retry.
                if (c == connection) fail("Cannot connect to ${h}:$p — ${e.message ?: e.javaClass.simpleName}")
                return@launch
            }
            if (c != connection) return@launch  // superseded while this attempt was in flight
            // The writer starts before onReady, so the hello or bang line it queues has a
            // consumer.
            startWriter(c, sock)
            onReady()
            // Suspends this coroutine until EOF, an I/O error or cancellation.
            readLoop(c, sock)
        }
    }

    // Runs on the I/O dispatcher until the outbox is closed or a write throws.
    internal fun startWriter(c: Conn, sock: Socket) {
        scope.launch(io) {
            c.writing = true
            try {
                val os = sock.getOutputStream()
                for (line in c.outbox) {
                    // Each line gets a trailing newline and is encoded as Windows-1252 for both
                    // PSX and the helper.
                    os.write("$line\n".toByteArray(CP1252))
                    os.flush()
                }
            } catch (_: IOException) {
                // the read loop reports the lost connection
            } finally {
                c.writing = false
                // Closing here also makes the read loop's blocked read throw, so a write failure
                // surfaces there as a Lost reason.
                try { sock.close() } catch (_: IOException) {}
            }
        }
    }

    internal fun onReady() {
        resetKeyOutput(graceful = false)   // nothing from the previous session is sent
        state = ConnState.Connected
        // Resetting pending drops any partial line left from an earlier session.
        pending.reset(); decoder = SimCduDecoder(); qs.clear(); qi.clear(); psxVersion = ""
        publish()
        if (simulator == Simulator.PSX) {
            send("bang")                 // ask PSX for a full dump
        } else {
            send(SimCdu.hello(clientName))   // start the helper stream
        }
    }

    internal suspend fun readLoop(c: Conn, sock: Socket) {
        val input = withContext(io) { sock.getInputStream() }
        // A 64 KiB chunk buffer that is reused; consume copies the bytes into pending before the
        // next read.
        val buf = ByteArray(65536)
        val why = try {
            while (true) {
                // The blocking read runs on the I/O dispatcher and control returns to Main before
                // consume, so parsing only mutates state on Main.
                val n = withContext(io) { input.read(buf) }
                // A negative count is EOF, which reports that the server closed the connection.
                if (n < 0) break
                // A superseded connection stops quietly, without calling fail.
                if (c != connection) return
                consume(buf, n)
            }
            "Server closed the connection"
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: IOException) {
            "Lost: ${e.message ?: e.javaClass.simpleName}"
        }
        if (c == connection) fail(why)
    }

    // Publishes the Failed reason before scheduleRetry nulls connection; from then on, late
    // callbacks of this Conn fail their identity checks.
    internal fun fail(reason: String) {
        state = ConnState.Failed(reason)
        connection?.let { end(it) }
        publish()
        scheduleRetry()
    }

    private fun scheduleRetry() {
        // Cleared even when no retry follows, so readers and connect callbacks of the failed Conn
        // stop.
        connection = null
        if (wantConnected && autoReconnect) {
            retryJob?.cancel()
            retryJob = scope.launch {
                // Both conditions are checked again after the delay because a disconnect or
                // connect may have happened while waiting.
                delay(retryDelayMs)
                if (wantConnected && connection == null) open()
            }
        }
    }

    // Example: pending "A\r\nB" gives the line "A" and start=3; the leftover "B" moves to the
    // front and size becomes 1.
    private fun consume(bytes: ByteArray, n: Int) {
        pending.append(bytes, n)
        val d = pending.data
        var start = 0
        // Scans everything buffered, including bytes kept from earlier chunks.
        for (i in 0 until pending.size) {
            if (d[i] == '\n'.code.toByte()) {
                var end = i
                if (end > start && d[end - 1] == '\r'.code.toByte()) end--   // tolerate CRLF
                if (simulator == Simulator.PSX) {
                    // PSX text is Windows-1252.
                    apply(PsxMessage.parse(String(d, start, end - start, CP1252)), publish = false); start = i + 1
                } else {
                    val line = String(d, start, end - start, Charsets.UTF_8)  // helper emits UTF-8
                    // Setting lines go straight to onSetting and are never given to the decoder.
                    if (line.startsWith("setting ")) onSetting(line)
                    else for (m in decoder.decode(line)) {                  // helper lines → messages
                        apply(m, publish = false)
                    }
                    start = i + 1
                }
            }
        }
        // Checked once per chunk, after all lines are applied; the connection check keeps an
        // earlier fail in this chunk from firing again.
        if (decoder.serverQuit && connection != null) {   // the helper said bye
            fail("SIM CDU Bridge closed"); return
        }
        // Shifts the unfinished tail to the front of the buffer.
        if (start > 0) { System.arraycopy(d, start, d, 0, pending.size - start); pending.size -= start }
        // One publish per chunk rather than one per line.
        publish()
    }

    /**
     * React to one parsed message; [publish] = publish the snapshot afterwards.
     */
    fun apply(msg: PsxMessage, publish: Boolean = true) {
        // Qs 324, 121 and 123 are handled before the wantedQs filter, so they never land in qs.
        when (msg) {
            is PsxMessage.Qs -> if (msg.index == 324) {
                // Example: "12;0;x;28" gives [12, 0, 28]; fields that are not numbers are dropped.
                lightVoltages = msg.value.split(';').mapNotNull { it.toIntOrNull() }
            } else if (msg.index == 121) {
                // Fields 5/6 are latitude/longitude in radians.
                val parts = msg.value.split(';')
                val lat = parts.getOrNull(5)?.toDoubleOrNull()
                val lon = parts.getOrNull(6)?.toDoubleOrNull()
                // Needs at least seven fields with both numbers valid; otherwise the previous
                // position is kept.
                if (parts.size >= 7 && lat != null && lon != null) {
                    latRad = lat
                    lonRad = lon
                    updateWindow()
                }
            } else if (msg.index == 123) {
                // A value that is not a number is ignored and leaves simMillis unchanged.
                msg.value.toDoubleOrNull()?.let { simMillis = it; updateWindow() }
            } else if (msg.index in Psx.wantedQs) {
                qs[msg.index] = msg.value
            }
            is PsxMessage.Qi -> if (msg.index in Psx.wantedQi) {
                qi[msg.index] = msg.value
                // The callback runs only on a real change and never in demo, so a repeated dump
                // does not re-save the value.
                if (msg.index == Psx.PIN2PROG_QI && !isDemo && knownPin2Prog != msg.value) {
                    knownPin2Prog = msg.value
                    onPin2Prog(msg.value)
                }
            }
            is PsxMessage.Qh -> if (msg.index in Psx.wantedQh) qh[msg.index] = msg.value
            is PsxMessage.Version -> psxVersion = msg.value
            // Only fails while connected, so an Exit after a disconnect is ignored.
            PsxMessage.Exit -> if (connection != null) fail("PSX closed the network")
            is PsxMessage.Load -> if (msg.n == 3) send("bang")   // re-request the full dump
            else -> {}
        }
        // Internal callers pass false and publish once per batch.
        if (publish) this.publish()
    }

    // Does nothing until latitude, longitude and sim time are all known.
    private fun updateWindow() {
        val lat = latRad ?: return
        val lon = lonRad ?: return
        val millis = simMillis ?: return
        val next = SunLight.windowBrightness(
            millis,
            lat * 180 / Math.PI,
            lon * 180 / Math.PI,
        )
        val prev = windowBrightness
        // Hysteresis. With prev 500 and next 505 the threshold is 10 + 10.1, so 500 is kept. With
        // next 530 the difference of 30 exceeds 20.6 and the value updates. When next is below 2
        // or exactly 1000, any change is taken.
        if (prev == null || Math.abs(prev - next) > 10 + next / 50 || (prev != next && (next < 2 || next == 1000.0))) {
            windowBrightness = next
        }
    }

    // --- outbound ----------------------------------------------------------

    fun send(line: String) {
        // Lines are silently dropped unless state is Connected, so input during Connecting or
        // Failed is lost.
        if (state != ConnState.Connected) return
        connection?.outbox?.trySend(line)
    }

    /** Press a CDU key on [side]. */
    fun press(key: CduKey, side: CduSide) {
        // In demo every key goes to DemoFmc and nothing is sent.
        demo?.let { dm ->
            dm.press(key, side); publish()
            // Demo: CLR is followed by a hold-clear after 600 ms.
            if (key == CduKey.Clr) scope.launch { delay(600L); if (demo === dm) { dm.holdClear(side); publish() } }
            return
        }
        if (simulator == Simulator.PSX) {
            val varName = "Qh${side.keyboardQh}"
            // Tap keys never enter held on PSX, so only a still-held holdable key gets a release
            // here.
            if (held.remove(side) != null) {              // release a held key before pressing another
                enqueueKey(side, "$varName=-1", RELEASE_GAP_MS)
            }
            // Example: a second press while a holdable key is down queues "=-1" with a 60 ms gap,
            // then the new code with a 150 ms gap if it is holdable or 50 ms if not.
            enqueueKey(side, "$varName=${key.code}", if (key.isHoldable) HOLD_MIN_MS else KEY_GAP_MS)
            if (key.isHoldable) held[side] = key
        } else {
            // On the helper every key is tracked, and the previous one is released before the new
            // one is pressed.
            held[side]?.let { previous -> send(SimCdu.keyLine(side, previous, false)) }
            held[side] = key
            send(SimCdu.keyLine(side, key, true))
        }
    }

    /** Release [key] on [side]; on PSX only holdable keys send a release. */
    fun release(key: CduKey, side: CduSide) {
        demo?.let { dm -> dm.release(key, side); return }
        // Ignores the release of a key that is no longer the held one, for example after a newer
        // press replaced it.
        if (held[side] != key) return
        if (simulator == Simulator.PSX) {      // releasing a non-holdable (tap) key is a no-op here
            if (!key.isHoldable) return
            held.remove(side)
            enqueueKey(side, "Qh${side.keyboardQh}=-1", RELEASE_GAP_MS)   // only this side's CDU
        } else {
            held.remove(side)
            send(SimCdu.keyLine(side, key, false))
        }
    }

    /**
     * Queue a key write for [side], serialised against that side's own pump. Keyed by side so the
     * two CDUs run independently; within a side the order and inter-key spacing are preserved.
     *
     * Sends at once only when no pump is running and the previous write's gap has elapsed.
     */
    private fun enqueueKey(side: CduSide, line: String, gapMs: Long) {
        // Example: a tap at t=0 is sent at once and busy is set to 50 ms. A second tap at 20 ms is
        // queued; the pump waits 30 ms, sends it and sets busy to 100 ms.
        val now = nanoTime()
        if (keyPump[side] == null && (keyBusyUntil[side] ?: now) <= now) {   // no pump, gap elapsed
            send(line)                                  // fast path: send now, gap starts
            keyBusyUntil[side] = now + gapMs * 1_000_000
            return
        }
        keyQueue.getOrPut(side) { ArrayDeque() }.addLast(KeyOut(line, gapMs))   // wait out the gap, in order
        if (keyPump[side] != null) return               // an active pump on this side drains us
        // The pump alternates between a wait phase and a send phase until the queue is empty.
        keyPump[side] = scope.launch {
            var gapElapsed = false
            while (true) {
                if (gapElapsed) {
                    // Gap elapsed: send the next queued line and start its gap.
                    val out = keyQueue[side]?.removeFirstOrNull() ?: break
                    send(out.line)
                    keyBusyUntil[side] = nanoTime() + out.gapMs * 1_000_000
                    gapElapsed = false
                } else {
                    val q = keyQueue[side]
                    if (q == null || q.isEmpty()) break
                    // wait is in nanoseconds and is rounded up to whole ms, so a line is never
                    // sent early; for example, 1 ns becomes 1 ms.
                    val wait = (keyBusyUntil[side] ?: 0L) - nanoTime()
                    if (wait > 0) delay((wait + 999_999) / 1_000_000)
                    gapElapsed = true
                }
            }
            // Removed so the next enqueueKey can take the fast path or start a fresh pump.
            keyPump.remove(side)
        }
    }

    /** Drop all held and queued key output; when [graceful], first send releases for what is held. */
    private fun resetKeyOutput(graceful: Boolean) {
        // The PSX path releases PTT, held keyboard keys and held OFF buttons, since OFF is the
        // only RCP button tracked as held on PSX.
        if (graceful && simulator == Simulator.PSX) {
            if (pttDown) send("Qh${Psx.TALK_QH}=-1")
            held.keys.forEach { side -> send("Qh${side.keyboardQh}=-1") }
            rcpHeld.forEach { (side, button) ->
                if (button == RcpButton.OFF) send("Qh${side.switchesQh}=-1")
            }
        } else if (graceful) {
            // The helper path releases every tracked CDU key and radio and nav button.
            held.forEach { (side, key) -> send(SimCdu.keyLine(side, key, false)) }
            rcpHeld.forEach { (side, button) -> send(SimCdu.radioKeyLine(side, button, down = false)) }
            navHeld.forEach { (side, button) -> send(SimCdu.navKeyLine(side, button, down = false)) }
        }
        // All tracking is cleared whether or not the reset is graceful; cancelling the pumps
        // discards queued keys and unsent clicks.
        pttDown = false
        rcpHeld.clear()
        navHeld.clear()
        navPending.clear()
        navPump.values.forEach { it.cancel() }
        navPump.clear()
        rcpPending.clear()
        rcpPump.values.forEach { it.cancel() }
        rcpPump.clear()
        held.clear()
        keyQueue.clear()
        keyBusyUntil.clear()
        keyPump.values.forEach { it.cancel() }
        keyPump.clear()
    }

    // --- RCP (radio panel) -------------------------------------------------
    // Instant in the demo; online, rotary clicks are coalesced and paced by ROTARY_GAP_MS.

    /** Press an RCP button, [r] selecting Left/Right. */
    fun pressRcp(b: RcpButton, r: RcpSide) {
        // The demo handles the press locally and nothing is sent.
        demoRcp?.let { it.press(b, r); publish(); return }
        if (simulator == Simulator.PSX) {
            // Only OFF is tracked on PSX; other buttons send a press with no release, because
            // releaseRcp does not find them in rcpHeld.
            if (b == RcpButton.OFF) rcpHeld.add(r to b)
            send("Qh${r.switchesQh}=${b.value}")
        } else {
            rcpHeld.add(r to b)
            send(SimCdu.radioKeyLine(r, b, down = true))
        }
    }

    /** Release an RCP button on [r]. */
    fun releaseRcp(b: RcpButton, r: RcpSide) {
        demoRcp?.let { it.release(b, r); return }
        // Only buttons recorded by pressRcp are released, and each one only once.
        if (!rcpHeld.remove(r to b)) return
        if (simulator == Simulator.PSX) send("Qh${r.switchesQh}=-1")
        else send(SimCdu.radioKeyLine(r, b, down = false))
    }

    /** Rotate an RCP knob by [clicks] on [r]. Coalesced + paced online. */
    fun rotateRcp(k: RcpKnob, clicks: Int, r: RcpSide) {
        if (clicks == 0) return
        demoRcp?.let { it.rotate(k, clicks, r); publish(); return }
        // One click counter per RcpKnob ordinal.
        val pend = rcpPending.getOrPut(r) { IntArray(3) }
        pend[k.ordinal] += clicks
        if (rcpPump[r] != null) return               // an active pump drains us
        rcpPump[r] = scope.launch {
            while (true) {
                // Waits until ROTARY_GAP_MS after the last write; with no earlier write the first
                // group goes out at once.
                rcpLastSent[r]?.let { t -> val wait = t + ROTARY_GAP_MS * 1_000_000 - nanoTime(); if (wait > 0) delay((wait + 999_999) / 1_000_000) }
                val p = rcpPending[r] ?: break
                if (p.all { it == 0 }) break
                if (simulator == Simulator.PSX) {
                    // One signed group for all knobs, each clamped to ±8; the remainder goes out on
                    // the next tick.
                    val group = IntArray(3) { p[it].coerceIn(-8, 8) }
                    for (i in 0..2) p[i] -= group[i]
                    send("Qs${r.rotaryQs}=${group.joinToString(";")}")
                } else {
                    // On the helper each knob's whole total goes out in one line, and its counter
                    // is then zeroed.
                    for (knob in RcpKnob.entries) {
                        val cl = p[knob.ordinal]
                        if (cl != 0) {
                            p[knob.ordinal] = 0
                            send(SimCdu.radioKnobLine(r, knob, cl))
                        }
                    }
                }
                // Recorded after each group, so clicks added during the wait join the next group.
                rcpLastSent[r] = nanoTime()
            }
            // Removed once everything is sent, so the next rotateRcp starts a new pump.
            rcpPump.remove(r)
        }
    }

    // --- PTT (PSX only) ----------------------------------------------------
    // Qh410 is held for as long as the PTT is down.

    fun pressPtt() {
        if (pttDown) return
        pttDown = true
        // The code 26 is written as given, and only for PSX outside demo.
        if (!isDemo && simulator == Simulator.PSX) send("Qh${Psx.TALK_QH}=${Psx.TALK_RT}")
    }

    fun releasePtt() {
        if (!pttDown) return
        pttDown = false
        if (!isDemo && simulator == Simulator.PSX) send("Qh${Psx.TALK_QH}=-1")
    }

    // --- NAV / RADIO panel -------------------------------------------------

    fun pressNav(b: RcpButton, r: RcpSide) {
        // The demo handles the press locally and nothing is sent.
        demoNav?.let { it.press(b, r); publish(); return }
        navHeld.add(r to b)
        send(SimCdu.navKeyLine(r, b, down = true))
    }

    fun releaseNav(b: RcpButton, r: RcpSide) {
        // In demo a release does nothing, since the nav demo only takes presses and rotations.
        if (demoNav != null) return
        if (!navHeld.remove(r to b)) return
        send(SimCdu.navKeyLine(r, b, down = false))
    }

    fun rotateNav(k: RcpKnob, clicks: Int, r: RcpSide) {
        if (clicks == 0) return
        if (k == RcpKnob.HF_SENS) return    // not sent from the nav panel
        demoNav?.let { it.rotate(k, clicks, r); publish(); return }
        // Any knob other than BIG is counted as SMALL.
        val pend = navPending.getOrPut(r) { IntArray(2) }   // 0=BIG, 1=SMALL
        pend[if (k == RcpKnob.BIG) 0 else 1] += clicks
        if (navPump[r] != null) return
        navPump[r] = scope.launch {
            while (true) {
                // Same pacing as the RCP pump: at most one batch per ROTARY_GAP_MS per side.
                navLastSent[r]?.let { t -> val wait = t + ROTARY_GAP_MS * 1_000_000 - nanoTime(); if (wait > 0) delay((wait + 999_999) / 1_000_000) }
                val p = navPending[r] ?: break
                if (p.all { it == 0 }) break
                // Unlike PSX RCP groups, the totals are sent without clamping.
                if (p[0] != 0) { send(SimCdu.navKnobLine(r, RcpKnob.BIG, p[0])); p[0] = 0 }
                if (p[1] != 0) { send(SimCdu.navKnobLine(r, RcpKnob.SMALL, p[1])); p[1] = 0 }
                navLastSent[r] = nanoTime()
            }
            navPump.remove(r)
        }
    }

    // --- CDU brightness (Qh transport, per-side register) ----------------------------------------
    // 0 = off, 4713 = brightest.

    /** Nudge [side]'s brightness by [delta] and write it out. */
    fun nudgeBrightness(side: CduSide, delta: Int, lcd: Boolean) {
        // An unknown brightness starts from 4713, so a first nudge down begins at the top.
        val now = qh[side.brightnessQh] ?: CduBrightness.MAX      // unknown yet → start from "full"
        setBrightness(side, now + delta, lcd)
    }

    /** Set [side]'s brightness to [value] and write it out. */
    fun setBrightness(side: CduSide, value: Int, lcd: Boolean) {
        // Example: with lcd on, 500 becomes 850 and 5000 becomes 4713.
        val lo = if (lcd) CduBrightness.LCD_MIN else 0       // LCD floor
        val clamped = value.coerceIn(lo, CduBrightness.MAX)
        // Stored locally before sending, so consecutive nudges build on each other even when
        // nothing is sent.
        qh[side.brightnessQh] = clamped
        send("Qh${side.brightnessQh}=$clamped")
        publish()
    }

    /**
     * Growable byte accumulator that keeps partial lines across read chunks.
     */
    private class LineBuffer {
        /**
         * Starts at 4096 bytes; size counts the valid bytes at the front.
         */
        var data = ByteArray(4096); var size = 0
        fun append(bytes: ByteArray, count: Int) {
            // Grows to the larger of double the capacity or the needed size; for example, 4000
            // bytes plus 200 more gives 8192.
            if (size + count > data.size) data = data.copyOf(maxOf(data.size * 2, size + count))
            System.arraycopy(bytes, 0, data, size, count); size += count
        }
        /**
         * Keeps the grown array and only forgets its contents.
         */
        fun reset() { size = 0 }
    }

    companion object {
        /**
         * All gaps are in milliseconds and are multiplied by 1_000_000 before being compared with
         * nanoTime.
         */
        const val HOLD_MIN_MS = 150L
        const val KEY_GAP_MS = 50L
        const val RELEASE_GAP_MS = 60L
        const val ROTARY_GAP_MS = 50L
        /**
         * Used to encode every outbound line and to decode PSX input.
         */
        private val CP1252: Charset = Charset.forName("windows-1252")
    }
}
