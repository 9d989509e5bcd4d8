/*
 * Tests the helper's tablet server over loopback sockets. Each test starts a HelperServer on a
 * free port with a fake, demo or switching adapter, then connects either raw line-based Tablet
 * sockets or the core's PsxClient. It checks the lines sent back and what reaches the adapter or
 * the shared HelperSettings. Sockets, servers and executors are registered in closers and closed
 * in reverse order after each test, and then the test's Preferences node is removed. Reads end
 * after 300 ms of silence, so each check expects the server to send a whole burst of lines
 * promptly.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.ConnState
import com.dornetec.simcdu.core.PsxClient
import com.dornetec.simcdu.core.ScreenStyle
import com.dornetec.simcdu.core.SettingsSync
import com.dornetec.simcdu.core.SimCdu
import com.dornetec.simcdu.core.lines
import com.dornetec.simcdu.core.Simulator
import kotlinx.coroutines.asCoroutineDispatcher
import java.io.BufferedReader
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.prefs.Preferences
import javax.jmdns.JmDNS
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class TabletTest {
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * The nanoTime suffix gives each test instance its own Preferences node, so stored settings
     * never leak between runs; cleanUp removes it.
     */
    private val node = Preferences.userRoot().node("tablet-test-${System.nanoTime()}")
    private val settings = HelperSettings(node)
    private val closers = mutableListOf<AutoCloseable>()

    /**
     * Closing in reverse order shuts the tablets' sockets before the server that accepted them,
     * and runCatching keeps one failing close from skipping the rest or the node removal.
     */
    @AfterTest
    fun cleanUp() { closers.reversed().forEach { runCatching { it.close() } }; node.removeNode() }

    /** An adapter whose state the test sets and whose input it records. */
    private class FakeAdapter : Adapter {
        override val name = "Fake"
        /**
         * Replaced by the server's callback when start runs, so calling it pushes a new
         * AircraftState to the server as if the sim had changed.
         */
        var publish: (AircraftState) -> Unit = {}
        /**
         * A thread-safe list, because the test thread polls it while the server calls the adapter
         * from its own threads.
         */
        val events = CopyOnWriteArrayList<Any>()
        override fun start(onState: (AircraftState) -> Unit) { publish = onState }
        override fun key(e: SimCdu.KeyEvent) { events += e }
        override fun radioKey(e: SimCdu.RadioKeyEvent) { events += e }
        override fun navKnob(e: SimCdu.NavKnobEvent) { events += e }
        override fun stop() {}
    }

    private inner class Tablet(port: Int) {
        /**
         * The 300 ms read timeout is what lets read() tell that a burst of lines has ended.
         */
        val sock = Socket(loopback, port).also { it.soTimeout = 300; closers += it }
        val input: BufferedReader = sock.getInputStream().bufferedReader()
        /**
         * Each command gets a newline and an immediate flush, so the server sees it at once rather
         * than when a buffer fills.
         */
        fun say(line: String) { sock.getOutputStream().write("$line\n".toByteArray()); sock.getOutputStream().flush() }
        /** The lines that arrive until the stream goes quiet. */
        fun read(): List<String> {
            val out = mutableListOf<String>()
            // Collects lines in arrival order and stops at end of stream or at the first 300 ms
            // gap, so every call costs at least that wait.
            while (true) out += try { input.readLine() ?: return out } catch (_: SocketTimeoutException) { return out }
        }
    }

    /**
     * Port 0 lets the OS pick a free port, read back through localPort; settingsSync is attached
     * before start so the first greeting already carries the settings.
     */
    private fun server(adapter: Adapter): HelperServer =
        HelperServer(adapter, 0, bind = loopback).also { closers += it; it.settingsSync = SettingsSync(settings); it.start() }

    @Test
    fun tabletGetsGreetingSettingsAndStateThenOnlyChangesAndItsKeysReachTheAdapter() {
        val adapter = FakeAdapter()
        val server = server(adapter)
        // Fourteen empty rows; each published state copies them and sets only row 0, so exactly
        // one row differs between the two states.
        val rows = List(14) { "" }
        adapter.publish(AircraftState(title = "B738", units = mapOf(CduSide.LEFT to UnitState(text = rows.toMutableList().also { it[0] = "IDENT" }))))

        val t = Tablet(server.localPort)
        t.say("key L R1 down")                  // before hello: ignored
        t.say("hello simcdu 1 test")
        // The first burst is the version greeting, then one setting line per SettingsSync name,
        // then the full aircraft state.
        val first = t.read()
        assertEquals("simcdu 1 ${HelperServer.VERSION}", first[0])
        assertEquals(SettingsSync.NAMES.size, first.count { it.startsWith("setting ") })
        assertTrue("aircraft B738" in first && first.any { it.startsWith("text L 0 IDENT") })
        eventually { server.clientCount == 1 }

        // Only row 0 changed, so the server must send just that one text line rather than the
        // whole screen again.
        adapter.publish(AircraftState(title = "B738", units = mapOf(CduSide.LEFT to UnitState(text = rows.toMutableList().also { it[0] = "POS INIT" }))))
        val diff = t.read()
        assertEquals(1, diff.size, "$diff")
        assertTrue(diff[0].startsWith("text L 0 POS INIT"))

        // An unknown key, a line with no command and an incomplete radioknob must yield no adapter
        // event and must not drop the connection, so only the three valid lines after them count.
        t.say("key L NOPE down"); t.say("garbage"); t.say("radioknob X")
        t.say("key L R1 down"); t.say("radiokey L SWAP down"); t.say("navknob R SMALL 2")
        eventually { adapter.events.size == 3 }
        assertEquals(SimCdu.KeyEvent(CduSide.LEFT, CduKey.Rsk(1), true), adapter.events[0])
        t.say("bye")
        eventually { server.clientCount == 0 }
    }

    @Test
    fun settingsSyncBetweenTabletsAndTheDesktop() {
        val server = server(FakeAdapter())
        // Each tablet drains its greeting here so later reads see only the setting traffic.
        val a = Tablet(server.localPort).apply { say("hello a"); read() }
        val b = Tablet(server.localPort).apply { say("hello b"); read() }
        val now = System.currentTimeMillis()
        // The current time as timestamp is newer than the stored one, so the server applies it to
        // the desktop settings and forwards it to the other tablet.
        a.say("setting style ng $now")
        assertEquals(listOf("setting style ng $now"), b.read())
        assertEquals(ScreenStyle.NG, settings.style)
        a.say("setting style legacy 5")          // stale: answered with ours
        // The older timestamp loses, and the sender gets the stored newer value back.
        assertEquals(listOf("setting style ng $now"), a.read())
        settings.style = ScreenStyle.LEGACY
        // A desktop-side change is broadcast only when localChanges is called, and then to every
        // connected tablet.
        server.settingsSync!!.localChanges()
        assertTrue(a.read().single().startsWith("setting style legacy "))
        assertTrue(b.read().single().startsWith("setting style legacy "))
    }

    @Test
    fun theCoresClientInBridgeModeShowsTheDemoAndSendsKeys() {
        val adapter = SwitchingAdapter(DemoAdapter(), startInDemo = true)
        val server = server(adapter)
        // A single thread plays the client's main thread; each call on the client is submitted
        // there and awaited with get().
        val main = Executors.newSingleThreadExecutor().also { ex -> closers += AutoCloseable { ex.shutdownNow() } }
        val client = PsxClient(main.asCoroutineDispatcher(), clientName = "test").also { c -> closers += AutoCloseable { c.shutdown() } }
        val settingLines = CopyOnWriteArrayList<String>()
        client.onSetting = { settingLines += it }
        var desk = AircraftState()
        server.onState = { desk = it }
        main.submit { client.connect("127.0.0.1:${server.localPort}", Simulator.HELPER) }.get()
        eventually { client.snapshot.value.state == ConnState.Connected && client.snapshot.value.screen(CduSide.LEFT, true).cells[0].any { it.char != ' ' } }
        fun row(i: Int) = client.snapshot.value.screen(CduSide.LEFT, true).lines()[i]
        // The desktop copy shows the same first row the client renders, compared over the first 24
        // characters with spaces trimmed.
        eventually { desk.units[CduSide.LEFT]?.text?.get(0)?.take(24)?.trim() == row(0).trim() }
        assertEquals(SettingsSync.NAMES.size, settingLines.size)

        // A letter pressed on the client travels to the demo adapter and comes back as the
        // scratchpad on row 13.
        main.submit { client.press(CduKey.Letter('Q'), CduSide.LEFT); client.release(CduKey.Letter('Q'), CduSide.LEFT) }.get()
        eventually { row(13).trim() == "Q" }
        main.submit { client.send("setting nglights 1 ${System.currentTimeMillis()}") }.get()
        eventually { settings.ngLights }
    }

    @Test
    fun discoveryAnnouncesTheBridgeOnThisMachine() {
        // Discovery must be bound to loopback for this test, so the property has to be set before
        // announce runs.
        assertEquals("127.0.0.1", System.getProperty(Discovery.BIND_PROPERTY))
        val announce = Discovery.announce(12345)
        val browser = JmDNS.create(loopback, "test-browser")
        try {
            var info = browser.list(Discovery.TYPE, 6000).firstOrNull { it.port == 12345 }
            // mDNS answers can arrive late, so after one 6 s listing the browser retries up to
            // five more times for 2 s each.
            for (i in 0 until 5) if (info == null) info = browser.list(Discovery.TYPE, 2000).firstOrNull { it.port == 12345 }
            assertNotNull(info)
            assertEquals("1", info.getPropertyString("proto"))
            announce.close()
            // After the announcement closes, the service must drop out of listings within 8 s; the
            // finally block closes both announcer and browser even when an assertion fails.
            eventually(8000) { browser.list(Discovery.TYPE, 500).none { it.port == 12345 } }
        } finally { announce.close(); browser.close() }
    }
}
