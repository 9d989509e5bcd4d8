/*
 * Bridges a SimConnect session to the SimCdu client. A daemon thread opens the connection and
 * registers the SimVar and PMDG client-data definitions. It then repeatedly drains incoming
 * messages and transmits queued input events. Each message updates one piece of shared state (the
 * title, screen maps, or annunciator, bus and radio buffers), and publish() rebuilds an
 * AircraftState or a status line from all of it. The key and knob handlers only read the volatile
 * title and screen maps and append to a concurrent outbox, so SimConnect calls happen only on the
 * loop thread. start() must run before events arrive, and stop() ends the loop.
 */
package com.dornetec.simcdu.helper.msfs

import com.dornetec.simcdu.core.ALL_CDU_KEYS
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.NavState
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.RcpSide
import com.dornetec.simcdu.core.SimCdu
import com.dornetec.simcdu.helper.Adapter
import com.dornetec.simcdu.helper.AircraftState
import com.dornetec.simcdu.helper.HelperServer
import com.dornetec.simcdu.helper.RadioState
import com.dornetec.simcdu.helper.UnitState
import com.dornetec.simcdu.helper.startPage
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

import java.util.concurrent.ConcurrentLinkedQueue

// ── MSFS input ──────────────────────────────────────────────────────
// Reads the PMDG 737/777 CDU screens, annunciators and radio panels from
// MSFS over SimConnect, and sends key presses and knob turns back as PMDG
// client events.
class MsfsAdapter(
    private val log: (String) -> Unit = {},
) : Adapter {
    // Filled by the key and knob handlers on the caller's thread and drained only by the loop
    // thread, hence the concurrent queue. Each entry holds the client event id, its data word and
    // a label used in debug logs.
    private val outbox = ConcurrentLinkedQueue<Triple<Int, Int, String>>() // eventId, data, what
    // Cleared by stop(). The loop checks it once per pass, so it ends after the current pass, or
    // at once if it is interrupted while sleeping.
    @Volatile private var running = true
    private var thread: Thread? = null
    // Set by start() before the thread is created, so the loop always sees the callback it was
    // given.
    private var onState: (AircraftState) -> Unit = {}

    // Loaded lazily by open(). While it stays null, every connection attempt tries to load it
    // again.
    private var lib: SimConnectLib? = null
    private var libTried = false
    // Non-null only while a session is open. close() clears it first, so a second close does
    // nothing.
    private var handle: Pointer? = null

    // The aircraft currently loaded, and which screen buffers it has shown us.
    private var simulator = "MSFS"
    // Written by the loop thread and read through is777 from the handlers' threads, hence
    // volatile. It stays empty until the first title reading.
    @Volatile private var title = ""
    // Holds only units whose last buffer had a non-zero byte. A unit whose buffer turns all-zero
    // is removed.
    @Volatile private var screens737: Map<CduSide, UnitState> = emptyMap()
    @Volatile private var screens777: Map<CduSide, UnitState> = emptyMap()
    // Raw bytes kept between messages, so a screen or radio update can be combined with the latest
    // of the other blocks. The sizes match the lengths registered in open().
    private var annun = ByteArray(10)
    private var annun777 = ByteArray(15)
    private var radio777 = ByteArray(12)

    // Radio and NAV panel readings, and the display state built from them.
    private var radioValues = DoubleArray(Pmdg737.radioVars.size)
    private var radios: Map<RcpSide, RadioState> = emptyMap()
    private var navValues = DoubleArray(Pmdg737.navVars.size)
    // Combined with navValues to build the NAV panel state, which is rebuilt whenever either of
    // them arrives.
    private var buses = ByteArray(16)
    private var navs: Map<RcpSide, NavState> = emptyMap()

    // Last status pushed to onState; a status is only sent again when it
    // changes.
    private var lastStatus = ""

    // Which aircraft is loaded — drives every screen/panel gate below. It is
    // judged by which CDU data arrives, and by the title when there is none
    // or when both aircraft have sent screens.
    private val is777: Boolean
        get() = when {
            // With no CDU data yet, the title decides. Any 737 screen without 777 screens rules
            // out the 777, and 777 screens alone select it. When both have sent screens, the title
            // decides: "PMDG 737-800" gives the 737, and any title without "737" gives the 777.
            screens777.isEmpty() -> screens737.isEmpty() && Pmdg777.matches(title)
            screens737.isEmpty() -> true
            else -> !title.contains("737")
        }
    // Every input handler and publish() go through this, so a change in is777 redirects both
    // output and input at once.
    private val screens: Map<CduSide, UnitState> get() = if (is777) screens777 else screens737
    private val aircraftName: String get() = if (is777) "PMDG 777" else "PMDG 737"

    override val name: String
        get() = "MSFS" + if (screens.isNotEmpty()) ": $aircraftName" else ""

    override fun start(onState: (AircraftState) -> Unit) {
        this.onState = onState
        status(null, "WAITING FOR MSFS")
        // A daemon thread, so a running loop does not keep the process alive.
        thread = Thread({ loop() }, "msfs").apply { isDaemon = true; start() }
    }

    /**
     * Pushes a "nothing to fly yet" status, but only if this line has changed
     * since the last one — the loop calls this every few seconds and
     * the client must not see it repeat.
     */
    private fun status(simulator: String?, status: String, aircraft: String? = null) {
        // For example, status("MSFS 2024", "WAITING FOR A FLIGHT") gives "MSFS 2024|WAITING FOR A
        // FLIGHT|null".
        val key = "$simulator|$status|$aircraft"
        if (key == lastStatus) return
        lastStatus = key
        // The same line is only sent again after close(), the Open message or publish() clears
        // lastStatus.
        onState(startPage(HelperServer.VERSION, simulator, status, 'a', aircraft))
    }

    // Connects when needed, then drains the SimConnect messages and sends
    // the queued events.
    private fun loop() {
        while (running) {
            try {
                // Reuses the open session or tries to connect. On success, open() has already sent
                // the waiting-for-flight status.
                val h = handle ?: open()
                if (h == null) {
                    status(null, "WAITING FOR MSFS")
                    Thread.sleep(3000); continue
                }

                var any = false
                // GetNextDispatch returns one message per call, so this loops until it reports
                // nothing. The whole backlog is handled before any event is sent.
                while (dispatch(h)) any = true   // drain everything queued

                // Sends queued events in arrival order, so a press and its release keep their
                // order.
                while (true) send(h, outbox.poll() ?: break)
                // Sleeps only when no message came in, so a burst of data is drained without a
                // pause.
                if (!any) Thread.sleep(15)   // idle: ~60 Hz input polling
            } catch (_: InterruptedException) {
                // stop() interrupts the thread, and a sleep that is cut short lands here and ends
                // the loop.
                return
            } catch (e: Throwable) {
                log("MSFS: $e")
                // Any other failure drops the session and waits before the next pass reconnects
                // through open().
                close(); Thread.sleep(3000)
            }
        }
        close()
    }

    /** Connects and registers the data definitions. null while the sim is absent. */
    private fun open(): Pointer? {
        if (!libTried || lib == null) {
            libTried = true
            lib = SimConnectLib.load(log)
        }
        val lib = lib ?: return null

        val out = PointerByReference()
        // A negative result means no simulator answered; the loop retries after three seconds.
        if (lib.SimConnect_Open(out, "SIM CDU", null, 0, null, 0) < 0) return null

        val h = out.value ?: return null
        handle = h
        // Clears every reading from an earlier session, so stale screens or radios are not
        // published after a reconnect.
        title = ""; screens737 = emptyMap(); screens777 = emptyMap()
        radios = emptyMap(); navs = emptyMap()
        annun = ByteArray(10); annun777 = ByteArray(15); radio777 = ByteArray(12)
        radioValues = DoubleArray(Pmdg737.radioVars.size)
        navValues = DoubleArray(Pmdg737.navVars.size)
        buses = ByteArray(16)

        // The aircraft title, checked every second and sent when it changes.
        lib.SimConnect_AddToDataDefinition(h, DEF_TITLE, "TITLE", null, 9, 0f, -1)
        lib.SimConnect_RequestDataOnSimObject(h, REQ_TITLE, DEF_TITLE, 0, 4, 1, 0, 0, 0)

        // Radio panel readings, sent each frame they change.
        for ((name, unit) in Pmdg737.radioVars)
            // Datatype 4 stores each value as a 64-bit float. That is why dispatch reads them as
            // doubles, 8 bytes apart, in this order.
            lib.SimConnect_AddToDataDefinition(h, DEF_RADIO, name, unit, 4, 0f, -1)
        lib.SimConnect_RequestDataOnSimObject(h, REQ_RADIO, DEF_RADIO, 0, 2, 1, 0, 0, 0)

        // The NAV radio readings the same way.
        for ((name, unit) in Pmdg737.navVars)
            lib.SimConnect_AddToDataDefinition(h, DEF_NAV, name, unit, 4, 0f, -1)
        lib.SimConnect_RequestDataOnSimObject(h, REQ_NAV, DEF_NAV, 0, 2, 1, 0, 0, 0)

        // The PMDG 737 CDU screen areas, 1009 bytes each.
        for ((unit, name) in Pmdg737.CDU_AREA) {
            // getValue throws if a unit in CDU_AREA has no id or definition, so the three maps
            // must share their keys.
            val id = Pmdg737.CDU_AREA_ID.getValue(unit)
            val def = Pmdg737.CDU_DEFINITION.getValue(unit)
            lib.SimConnect_MapClientDataNameToID(h, name, id)
            // Each definition covers the area from offset 0, and dispatch reads the same 1009
            // bytes back.
            lib.SimConnect_AddToClientDataDefinition(h, def, 0, 1009, 0f, 0)
        }

        // The 737 data area: annunciators (10 bytes at 543) and buses (16 bytes at 182).
        lib.SimConnect_MapClientDataNameToID(h, Pmdg737.DATA_AREA, Pmdg737.DATA_AREA_ID)
        // The data area gets two definitions over separate byte ranges. Each is requested on its
        // own, so annunciators and buses arrive as separate messages.
        lib.SimConnect_AddToClientDataDefinition(h, Pmdg737.DATA_DEFINITION, Pmdg737.ANNUN_OFFSET, Pmdg737.ANNUN_SIZE, 0f, 0)
        lib.SimConnect_AddToClientDataDefinition(h, Pmdg737.BUS_DEFINITION, Pmdg737.BUS_OFFSET, Pmdg737.BUS_SIZE, 0f, 0)

        // The PMDG 777 CDU screen areas.
        for ((unit, name) in Pmdg777.CDU_AREA) {
            val id = Pmdg777.CDU_AREA_ID.getValue(unit)
            val def = Pmdg777.CDU_DEFINITION.getValue(unit)
            lib.SimConnect_MapClientDataNameToID(h, name, id)
            lib.SimConnect_AddToClientDataDefinition(h, def, 0, 1009, 0f, 0)
        }
        // The 777 data area: annunciators (15 bytes at 397) and radios (12 bytes at 435).
        lib.SimConnect_MapClientDataNameToID(h, Pmdg777.DATA_AREA, Pmdg777.DATA_AREA_ID)
        lib.SimConnect_AddToClientDataDefinition(h, Pmdg777.DATA_DEFINITION, Pmdg777.ANNUN_OFFSET, Pmdg777.ANNUN_SIZE, 0f, 0)
        lib.SimConnect_AddToClientDataDefinition(h, Pmdg777.RADIO_DEFINITION, Pmdg777.RADIO_OFFSET, Pmdg777.RADIO_SIZE, 0f, 0)

        // Requests must follow the definitions above. Their request ids are how dispatch tells the
        // replies apart.
        requestPmdgData(h)

        // Map every PMDG event id the panels can send to a client event.
        var events = Pmdg737.CDU_AREA.keys.flatMap { u -> ALL_CDU_KEYS.mapNotNull { Pmdg737.event(u, it) } }
        events += Pmdg737.RADIO_PANELS.flatMap { p ->
            RcpButton.entries.map { Pmdg737.radioEvent(p, it) } +
            RcpKnob.entries.map { Pmdg737.knobEvent(p, it) }
        }
        events += Pmdg737.NAV_PANELS.flatMap { p ->
            RcpButton.entries.mapNotNull { Pmdg737.navEvent(p, it) } +
            RcpKnob.entries.mapNotNull { Pmdg737.navKnobEvent(p, it) }
        }
        events += Pmdg777.CDU_AREA.keys.flatMap { u ->
            ALL_CDU_KEYS.mapNotNull { Pmdg777.event(u, it) }
        }
        events += Pmdg777.RADIO_PANELS.flatMap { p ->
            RcpButton.entries.mapNotNull { Pmdg777.radioEvent(p, it) } +
            RcpKnob.entries.map { Pmdg777.knobEvent(p, it) }
        }
        // toSet drops ids that appear more than once, so each one is mapped once, to a custom
        // event named "#" plus the id.
        for (ev in events.toSet()) lib.SimConnect_MapClientEventToSimEvent(h, ev, "#$ev")

        // SimConnect is up; no aircraft or flight is necessarily loaded yet.
        status(simulator, "WAITING FOR A FLIGHT")
        return h
    }

    /**
     * Requests every PMDG client-data area, to be sent each frame its
     * content changes.
     */
    private fun requestPmdgData(h: Pointer) {
        val lib = lib ?: return
        // Tags each reply with requestId, so dispatch can route it to the right buffer.
        fun request(areaId: Int, requestId: Int, definition: Int) =
            lib.SimConnect_RequestClientData(h, areaId, requestId, definition, 2, 1, 0, 0, 0)

        for (unit in Pmdg737.CDU_AREA.keys)
            request(Pmdg737.CDU_AREA_ID.getValue(unit), reqScreen(unit),
                Pmdg737.CDU_DEFINITION.getValue(unit))
        request(Pmdg737.DATA_AREA_ID, REQ_ANNUN, Pmdg737.DATA_DEFINITION)
        request(Pmdg737.DATA_AREA_ID, REQ_BUS, Pmdg737.BUS_DEFINITION)

        for (unit in Pmdg777.CDU_AREA.keys)
            request(Pmdg777.CDU_AREA_ID.getValue(unit), reqScreen777(unit),
                Pmdg777.CDU_DEFINITION.getValue(unit))
        request(Pmdg777.DATA_AREA_ID, REQ_ANNUN_777, Pmdg777.DATA_DEFINITION)
        request(Pmdg777.DATA_AREA_ID, REQ_RADIO_777, Pmdg777.RADIO_DEFINITION)
    }

    private fun close() {
        // Returns at once when nothing is open, so a repeated call has no effect.
        val h = handle ?: return
        handle = null
        // Errors while closing are ignored; the session is dropped either way.
        try { lib?.SimConnect_Close(h) } catch (_: Throwable) {}
        // Forget the aircraft, and reset lastStatus so the waiting status
        // is shown again.
        title = ""; screens737 = emptyMap(); screens777 = emptyMap()
        radios = emptyMap(); navs = emptyMap(); lastStatus = ""
        status(null, "WAITING FOR MSFS")
    }

    /** Rebuilds the radio panel state for the loaded aircraft; empty for others. */
    private fun updateRadios() {
        // The 777's rack comes from its own data block plus the last six
        // radio readings.
        radios = when {
            // For example, with twelve radio readings, indices 6 to 11 go to the 777. This needs
            // radioVars to hold at least six entries.
            is777 -> Pmdg777.radios(radio777,
                radioValues.copyOfRange(radioValues.size - 6, radioValues.size))
            // The 737 rack is built only when the title matches, while the 777 choice follows the
            // CDU data through is777.
            Pmdg737.matches(title) -> Pmdg737.radios(radioValues)
            else -> emptyMap()
        }
    }

    /** Handles one queued event. Returns false when there is nothing more. */
    private fun dispatch(h: Pointer): Boolean {
        val lib = lib ?: return false
        val ppData = PointerByReference()
        val pcb = IntByReference()
        // A negative result and null data both mean nothing is queued for now.
        if (lib.SimConnect_GetNextDispatch(h, ppData, pcb) < 0) return false
        val data = ppData.value ?: return false

        // dwID follows dwSize and dwVersion at offset 8. Each record type below reads its own
        // fields from offset 12.
        when (data.getInt(8)) {   // SIMCONNECT_RECV.dwID
            1 -> {   // exception
                // dwException / dwSendID / dwIndex — what was rejected, and which index.
                log("SimConnect exception ${data.getInt(12)} (send ${data.getInt(16)}, index ${data.getInt(20)})")
            }
            // Open: the application name tells MSFS 2020 from MSFS 2024.
            2 -> {
                // The application name string starts right after the header.
                val application = data.getString(12, "US-ASCII")
                simulator = when {
                    application.contains("KittyHawk", ignoreCase = true) -> "MSFS 2020"
                    application.contains("SunRise", ignoreCase = true) -> "MSFS 2024"
                    else -> "MSFS"
                }
                log("Connected to $simulator ($application)")
                // Show the simulator's name at once.
                lastStatus = ""
                status(simulator, "WAITING FOR A FLIGHT")
            }
            3 -> { log("MSFS closed"); close() }   // quit
            // SimVar readings: radios, NAV radios and the title.
            8 -> when (data.getInt(12)) {
                // Readings start at offset 40, after the object-data header, with one double per
                // variable in registration order.
                REQ_RADIO -> {
                    radioValues = DoubleArray(Pmdg737.radioVars.size) {
                        data.getDouble(40 + 8L * it)
                    }
                    updateRadios()
                    publish()
                }
                REQ_NAV -> {
                    navValues = DoubleArray(Pmdg737.navVars.size) {
                        data.getDouble(40 + 8L * it)
                    }
                    // Rebuilt from the new readings together with the last bus bytes.
                    navs = Pmdg737.navs(navValues, buses)
                    publish()
                }
                // The aircraft title.
                REQ_TITLE -> {
                    val newTitle = data.getString(40, "UTF-8").trim()
                    // The title arrives every second. Only a change updates the radios and
                    // publishes.
                    if (newTitle != title) {
                        log("Aircraft: $newTitle (a PMDG 737 or 777 is recognised by its CDU data)")
                        title = newTitle
                        updateRadios()
                        publish()
                    }
                }
            }
            // PMDG client data: CDU screens, annunciators, buses and the 777's radios.
            16 -> {
                val req = data.getInt(12)
                // Both screen lookups run first. Then the branches are tried in this order: the
                // 777 screen, the 777 annunciator and radio blocks, the 737 screen, and the bus
                // and annunciator blocks. Screen ids start at 10 and 20, so they never equal the
                // fixed ids 2, 5, 6 and 7 while CduSide has fewer than ten entries.
                val unit = Pmdg737.CDU_AREA.keys.firstOrNull { reqScreen(it) == req }
                val unit777 = Pmdg777.CDU_AREA.keys.firstOrNull { reqScreen777(it) == req }
                if (unit777 != null) {
                    // An all-zero buffer means the CDU sends no data.
                    val raw = data.getByteArray(40, 1009)
                    // Logs only if this unit was being shown, or if the 777 is believed loaded
                    // with no screens yet. A unit the aircraft does not use stays quiet.
                    if (raw.all { it == 0.toByte() }) {
                        if (unit777 in screens777 || (screens777.isEmpty() && is777))
                            log("PMDG 777 CDU ${unit777.code}: no data (CDU broadcast off?)")
                        screens777 = screens777 - unit777
                        // Returns early, so the removal is published without parsing the buffer.
                        publish(); return true
                    }
                    // Lights come from the last 777 annunciator block. A later annunciator message
                    // recomputes them for screens already shown.
                    val screen = Pmdg777.unit(raw, lights = Pmdg777.lights(annun777, unit777))
                    // Log when the CDU's power changes.
                    val previous = screens777[unit777]
                    // Logs when the unit is first seen and on each change of blank, not on every
                    // frame.
                    if (previous == null || previous.blank != screen.blank)
                        log("PMDG 777 CDU ${unit777.code}: ${if (screen.blank) "no power" else "powered"} " +
                            "(title \"${screen.text[0].take(24).trim()}\")")
                    screens777 = screens777 + (unit777 to screen)
                    publish()
                } else if (req == REQ_ANNUN_777) {
                    annun777 = data.getByteArray(40, 15)
                    // Reapplies lights to every shown screen, since a screen is only reparsed when
                    // its own buffer changes.
                    screens777 = screens777.mapValues { (u, s) -> s.copy(lights = Pmdg777.lights(annun777, u)) }
                    publish()
                } else if (req == REQ_RADIO_777) {
                    radio777 = data.getByteArray(40, 12)
                    updateRadios()
                    publish()
                } else if (unit != null) {
                    val raw = data.getByteArray(40, 1009)
                    if (raw.all { it == 0.toByte() }) {   // no data from this CDU
                        if (unit in screens737 || (screens737.isEmpty() && Pmdg737.matches(title)))
                            log("PMDG CDU ${unit.code}: no data (CDU broadcast off?)")
                        screens737 = screens737 - unit
                        publish(); return true
                    }
                    val screen = Pmdg737.unit(raw, lights = Pmdg737.lights(annun, unit))
                    // When SIMCDU_DEBUG is set, list the distinct symbol
                    // bytes seen.
                    if (System.getenv("SIMCDU_DEBUG") != null) {
                        // Takes the first byte of every three, indices 0, 3 … 1005 (336 values),
                        // and keeps those outside A–Z, 0–9 and space.
                        val syms = (0 until 1008 step 3)
                            .map { raw[it].toInt() and 0xFF }
                            .filter { it !in 'A'.code..'Z'.code && it !in '0'.code..'9'.code && it != ' '.code }
                            .toSortedSet()
                        log("PMDG CDU ${unit.code} ${screen.text[0].take(24).trim()}: symbols " +
                            syms.joinToString { "%02X".format(it) })
                    }
                    // Log when the CDU's power changes.
                    val previous = screens737[unit]
                    if (previous == null || previous.blank != screen.blank)
                        log("PMDG CDU ${unit.code}: ${if (screen.blank) "no power" else "powered"} " +
                            "(${raw.count { it != 0.toByte() }} non-zero bytes, title \"${screen.text[0].take(24).trim()}\")")
                    screens737 = screens737 + (unit to screen)
                    publish()
                } else if (req == REQ_BUS) {
                    buses = data.getByteArray(40, 16)
                    // Bus bytes also feed the NAV state, so navs is rebuilt here too.
                    navs = Pmdg737.navs(navValues, buses)
                    publish()
                } else if (req == REQ_ANNUN) {
                    annun = data.getByteArray(40, 10)
                    screens737 = screens737.mapValues { (u, s) -> s.copy(lights = Pmdg737.lights(annun, u)) }
                    publish()
                }
            }
        }
        return true
    }

    /** Pushes the current state out, or a status saying why there is none. */
    private fun publish() {
        // Read once, so the emptiness check and the published state use the same map.
        val current = screens
        when {
            current.isNotEmpty() -> {
                lastStatus = ""   // a live aircraft is current; the next "WAITING" must show
                onState(AircraftState(
                    "MSFS: $aircraftName", current, radios,
                    navs = if (is777) emptyMap() else navs,
                    addon = aircraftName,
                    aircraft = pmdgVariant(title)))
            }
            // With no screens, the title picks the line. For example, "Boeing 737-800" without
            // "PMDG" still counts as PMDG with missing CDU data. A CJ4 title gets its own line,
            // and anything else is shown as not supported, cut to 24 upper-case characters.
            title.isEmpty() -> status(simulator, "WAITING FOR A FLIGHT")
            title.contains("PMDG", ignoreCase = true) ||
                title.contains("737") || title.contains("777") ->
                status(simulator, "NO CDU DATA FROM PMDG", "SEE SIM CDU README")
            title.contains("CJ4", ignoreCase = true) ->
                status(simulator, "CJ4 ADD-ON NOT CONNECTED", title.uppercase().take(24))
            else ->
                status(simulator, "NOT SUPPORTED", title.uppercase().take(24))
        }
    }

    /** Transmits one client event to the user aircraft at the highest priority. */
    private fun send(h: Pointer, e: Triple<Int, Int, String>) {
        val (ev, data, what) = e
        val result = lib?.SimConnect_TransmitClientEvent(h, 0, ev, data, 1, 0x10)
        if (System.getenv("SIMCDU_DEBUG") != null)
            log("$what → #$ev 0x${data.toString(16)}: $result")
    }

    // PMDG mouse flags: left button pressed / released.
    private fun click(down: Boolean) =
        if (down) 0x20000000 else 0x00020000

    override fun key(e: SimCdu.KeyEvent) {
        // Keys are ignored while no screen is shown. Otherwise the loaded aircraft's table picks
        // the event id, and keys without an event are dropped.
        if (screens.isEmpty()) return
        val ev = if (is777) Pmdg777.event(e.unit, e.key) else Pmdg737.event(e.unit, e.key)
        if (ev != null)
            // Queued rather than sent, because only the loop thread calls SimConnect.
            outbox.add(Triple(ev, click(e.down), "key ${e.unit.code} ${e.key} ${e.down}"))
    }

    override fun radioKey(e: SimCdu.RadioKeyEvent) {
        if (screens.isEmpty() || e.panel !in Pmdg737.RADIO_PANELS) return
        val ev = if (is777) Pmdg777.radioEvent(e.panel, e.button) else Pmdg737.radioEvent(e.panel, e.button)
        if (ev != null)
            outbox.add(Triple(ev, click(e.down), "radio ${e.panel.code} ${e.button} ${e.down}"))
    }

    override fun navKey(e: SimCdu.NavKeyEvent) {
        // NAV panels are handled only for the 737; with the 777 loaded they are ignored.
        if (screens.isEmpty() || is777) return
        val ev = Pmdg737.navEvent(e.panel, e.button) ?: return
        outbox.add(Triple(ev, click(e.down), "nav ${e.panel.code} ${e.button} ${e.down}"))
    }

    /** One transmit per click, as a mouse wheel step up or down. */
    override fun navKnob(e: SimCdu.NavKnobEvent) {
        if (screens.isEmpty() || is777) return
        val ev = Pmdg737.navKnobEvent(e.panel, e.knob) ?: return
        // For example, clicks = -3 queues three 0x2000 steps, clicks = 2 queues two 0x4000 steps,
        // and zero queues nothing.
        repeat(kotlin.math.abs(e.clicks)) {
            outbox.add(Triple(ev,
                if (e.clicks > 0) 0x4000 else 0x2000,
                "navknob ${e.panel.code} ${e.knob} ${e.clicks}"))
        }
    }

    override fun radioKnob(e: SimCdu.RadioKnobEvent) {
        if (screens.isEmpty() || e.panel !in Pmdg737.RADIO_PANELS) return
        // The direction is chosen once for all the clicks.
        val data = if (e.clicks > 0) 0x4000 else 0x2000
        val ev = if (is777) Pmdg777.knobEvent(e.panel, e.knob) else Pmdg737.knobEvent(e.panel, e.knob)
        repeat(kotlin.math.abs(e.clicks)) {
            outbox.add(Triple(ev, data, "knob ${e.panel.code} ${e.knob} ${e.clicks}"))
        }
    }

    override fun stop() {
        // The flag ends the loop after its current pass, and the interrupt cuts a sleep short.
        running = false
        thread?.interrupt()
    }

    private companion object {
        /**
         * Definition ids and request ids are separate SimConnect namespaces, so a DEF and a REQ
         * value may share a number.
         */
        const val DEF_TITLE = 1
        const val REQ_TITLE = 1
        const val REQ_ANNUN = 2
        const val DEF_RADIO = 2
        const val REQ_RADIO = 3
        const val DEF_NAV = 3
        const val REQ_NAV = 4
        const val REQ_BUS = 5
        const val REQ_ANNUN_777 = 6
        const val REQ_RADIO_777 = 7

        /** Request ids for each unit's CDU screen, for the 737 and the 777. */
        fun reqScreen(u: CduSide) = 10 + u.ordinal
        /**
         * Screen request ids start at 10 and 20. This keeps them clear of the fixed ids above, and
         * of each other, while CduSide has at most ten entries.
         */
        fun reqScreen777(u: CduSide) = 20 + u.ordinal
    }
}

// Pulls a PMDG 737 or 777 variant from an aircraft title, or null without either type.
fun pmdgVariant(title: String): String? =
    Regex("""\b(7[37]7)(?:[- ]?(\d{3}[A-Z]{0,2})|(F))?\b""", RegexOption.IGNORE_CASE)
        .find(title)
        ?.destructured
        ?.let { (type, sub, freighter) ->
            when {
                // "777-300er" gives "777-300ER".
                sub.isNotEmpty() -> "$type-${sub.uppercase()}"
                freighter.isNotEmpty() -> "${type}F"
                else -> type
            }
        }
