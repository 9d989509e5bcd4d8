/*
 * Starts the helper the ways a user would: main with command-line options inside the test JVM, or
 * a whole new JVM through startProgram. It also flies the demo through HelperCdu. eventually polls
 * a condition every 20 ms and throws an AssertionError once the time is up. The tests use it
 * wherever an adapter or a process answers on another thread. Each test gets its own temporary
 * directory and coroutine scope, both dropped in cleanUp.
 */
package com.dornetec.simcdu.helper

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.SetupPages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Waits up to [ms] for [cond]. */
fun eventually(ms: Long = 5000, cond: () -> Boolean) {
    // The deadline is checked only after a failed check, so a condition that holds at the last
    // moment still passes.
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $ms ms")
        Thread.sleep(20)
    }
}

/** The program started as a user starts it, in its own JVM (in [dir] when given). */
fun startProgram(vararg args: String, dir: File? = null): Process = ProcessBuilder(
    File(System.getProperty("java.home"), "bin/java").path,
    "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
    "-Dsimcdu.bind=127.0.0.1", "-Djava.awt.headless=true",
    "-cp", System.getProperty("java.class.path"),
    "com.dornetec.simcdu.helper.MainKt", *args,
).directory(dir).redirectErrorStream(true).start()

/**
 * Gives the side's text rows joined by newlines, or an empty string when that side has no unit.
 */
fun AircraftState.text(side: CduSide) = units[side]?.text.orEmpty().joinToString("\n")

class StartTest {
    private val tmp = Files.createTempDirectory("start").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun cleanUp() { scope.cancel(); tmp.deleteRecursively() }

    @Test
    fun helpPrintsUsageAndABadOptionFails() {
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out))
        try { main(arrayOf("--help")) } finally { System.setOut(old) }
        assertTrue(out.toString().startsWith("sim-cdu [--demo] [--port N]"))
        // A non-numeric port ends main with an IllegalStateException carrying this exact message,
        // and an unknown unit letter fails too.
        assertEquals("--port needs a number", assertFailsWith<IllegalStateException> { main(arrayOf("--port", "x")) }.message)
        assertFailsWith<IllegalStateException> { main(arrayOf("--unit", "Q")) }
    }

    @Test
    fun snapshotAndIconsRenderHeadless() {
        val png = File(tmp, "snap.png")
        main(arrayOf("--snapshot", png.path, "--demo", "--model", "737", "--size", "500x800"))
        val img = ImageIO.read(png)
        assertEquals(500, img.width)
        assertEquals(800, img.height)
        // More than three distinct colours along row 400 show that something was drawn rather than
        // a blank image.
        assertTrue((0 until 500 step 7).map { img.getRGB(it, 400) }.toSet().size > 3)

        main(arrayOf("--icons", tmp.path))
        assertTrue(tmp.list()!!.any { it.startsWith("cdu-") && it.endsWith(".png") })
        // --icons must write at least one cdu-*.png and one foreground-* file into the directory.
        assertTrue(tmp.list()!!.any { it.startsWith("foreground-") })
    }

    @Test
    fun consoleServesOnItsPortAndAPortInUseEndsWithExitCode1() {
        // A free port is found by opening and closing a server socket on port 0.
        val port = ServerSocket(0).use { it.localPort }
        val p = startProgram("--console", "--port", "$port")
        try {
            val lines = p.inputStream.bufferedReader()
            // Reads the program's output until it reports listening on the port. A stream that
            // ends first fails the test.
            while (true) { val l = lines.readLine() ?: error("program ended"); if (l.contains("listening on port $port")) break }
            // A loopback connection shows the port is really served.
            Socket(InetAddress.getLoopbackAddress(), port).close()
            val second = startProgram("--console", "--port", "$port")
            // A second instance on the same port must exit within 60 seconds with status 1, and
            // its output must name the port.
            assertTrue(second.waitFor(60, TimeUnit.SECONDS))
            assertEquals(1, second.exitValue())
            assertTrue(second.inputStream.bufferedReader().readText().contains("can't use port $port"))
        } finally { p.destroy() }
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun demoFlightFromTheStartPageByMouseAndKeyboard() {
        var state = AircraftState()
        // The adapter starts outside demo, on the page that waits for a simulator.
        val adapter = SwitchingAdapter(simulators { })
        adapter.start { state = it }
        try {
            val cdu = HelperCdu(HelperSettings(), SetupPages(scope, desktop = true), adapter, { state })
            val left = CduSide.LEFT
            fun click(k: CduKey) { cdu.press(k, left); cdu.release(k, left) }
            eventually { state.text(left).contains("WAITING FOR A SIMULATOR") }
            // RSK5 sits beside row 10, where the start page puts DEMO MODE>.
            click(CduKey.Rsk(5))
            eventually { adapter.inDemo && state.text(left).contains("PROGRESS") }

            // Typed keys reach the demo; auto-repeat is swallowed.
            val keys = KeyboardInput { k, down -> if (down) cdu.press(k, left) else cdu.release(k, left) }
            fun type(key: Key, ch: Char) {
                keys.handle(KeyEvent(key, KeyEventType.KeyDown, ch.code))
                // The second KeyDown is an auto-repeat. Only one K may reach the demo.
                keys.handle(KeyEvent(key, KeyEventType.KeyDown, ch.code))
                keys.handle(KeyEvent(key, KeyEventType.KeyUp, ch.code))
            }
            type(Key.K, 'k'); type(Key.Seven, '7')
            // Row 13 is the scratchpad: K and 7, with no repeated K.
            eventually { state.units[left]!!.text[13].trim() == "K7" }

            click(CduKey.Menu)
            // MENU in demo brings up the exit prompt. RSK5 then leaves demo and returns to the
            // waiting page.
            eventually { state.text(left).contains(SwitchingAdapter.EXIT_PROMPT) }
            click(CduKey.Rsk(5))
            eventually { !adapter.inDemo && state.text(left).contains("WAITING FOR A SIMULATOR") }
        } finally { adapter.stop() }
    }
}
