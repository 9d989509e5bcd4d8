package com.dornetec.simcdu.helper.msfs

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.NavState
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.RcpSide
import com.dornetec.simcdu.core.SetupPages
import com.dornetec.simcdu.helper.AircraftState
import com.dornetec.simcdu.helper.HelperCdu
import com.dornetec.simcdu.helper.HelperSettings
import com.dornetec.simcdu.helper.RadioState
import com.dornetec.simcdu.helper.eventually
import com.dornetec.simcdu.helper.startProgram
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The PMDG adapter and `--msfs-probe` against the SimConnect stand-in (stubs/simconnect), built with
 * gcc into one folder for the whole class: JNA keeps a library loaded by its path for the life of
 * the JVM. Each case rewrites the stand-in's file in that folder.
 */
class MsfsTest {
    private val userDir = System.getProperty("user.dir")
    private val scope = CoroutineScope(Dispatchers.Default)
    private var adapter: MsfsAdapter? = null
    @Volatile private var state = AircraftState()

    @AfterTest
    fun cleanUp() {
        adapter?.stop()
        scope.cancel()
        System.setProperty("user.dir", userDir)
    }

    /** The real adapter, loading SimConnect.dll from [from] (user.dir) as the program does. */
    private fun start(from: File = dir): MsfsAdapter {
        System.setProperty("user.dir", from.path)
        return MsfsAdapter().also { adapter = it; it.start { s -> state = s } }
    }

    /** The stand-in's log since the file was last written. */
    private fun log() = File(dir, "sc.log").readText()

    private fun status() = state.units[CduSide.LEFT]?.text.orEmpty().map { it.take(24).trim() }

    private fun row(side: CduSide, n: Int) = state.units[side]?.text?.get(n)?.take(24)?.trim()

    @Test
    fun pmdg737ScreensLightsAndRadiosShowAndKeysAndRadioControlsGoBackAsEvents() {
        sim(File(stubs, "pmdg737.txt").readText())
        val adapter = start()
        val cdu = HelperCdu(HelperSettings(null), SetupPages(scope, desktop = true), adapter, { state })
        // Up to the frame's last records: the annunciator lights, then the bus that powers the NAV radios.
        eventually { row(CduSide.RIGHT, 13) == "INVALID ENTRY" && state.radios.size == 3 &&
            state.units[CduSide.LEFT]?.lights == CduLights.MSG && state.navs.size == 2 && state.navs.values.all { it.on } }

        assertEquals("MSFS: PMDG 737", state.title)
        assertEquals("737-800", state.aircraft)
        val left = state.units.getValue(CduSide.LEFT)
        assertEquals("IDENT", row(CduSide.LEFT, 0))
        assertEquals("POS INIT    1/3", row(CduSide.RIGHT, 0))
        assertEquals(" MODEL        ENG RATING" + "-".repeat(24), left.text[1])       // small font
        assertEquals("w".repeat(11) + "g".repeat(13), left.colour[4])
        assertEquals("yyyyyyyyyyyyywwwwwwwwwww", state.units.getValue(CduSide.RIGHT).colour[13])   // reverse video
        assertEquals("bbbob", state.units.getValue(CduSide.RIGHT).text[10].take(5))   // boxes, degree sign
        assertEquals(CduLights.MSG, left.lights)
        assertEquals(CduLights(CduLights.EXEC.bits or CduLights.MSG.bits), state.units.getValue(CduSide.RIGHT).lights)
        assertEquals(CduKeyboard.B737, left.keyboard)
        assertTrue(!left.blank)
        // Each panel on its own radio (VHF1/2/3 = COM1/2/3, bits 1/2/4), so no OFFSIDE (0x40).
        assertEquals(mapOf(
            RcpSide.LEFT to RadioState("118.250", "121.900", 0x201),
            RcpSide.CENTER to RadioState("131.550", "129.000", 0x204),
            RcpSide.RIGHT to RadioState("124.350", "121.500", 0x202),
        ), state.radios)
        assertEquals(mapOf(RcpSide.LEFT to NavState("110.50", "113.40", true),
            RcpSide.RIGHT to NavState("116.80", "109.90", true)), state.navs)

        // Left LSK 1 (PMDG 534), right radio SWAP (837), left small knob two steps down (727),
        // right and left NAV big knobs one step up (848, 732: the left ids are the right ones less 116);
        // event id = 0x11000 + number.
        cdu.press(CduKey.Lsk(1), CduSide.LEFT); cdu.release(CduKey.Lsk(1), CduSide.LEFT)
        cdu.pressRadio(RcpButton.SWAP, RcpSide.RIGHT, nav = false); cdu.releaseRadio(RcpButton.SWAP, RcpSide.RIGHT, nav = false)
        cdu.rotateRadio(RcpKnob.SMALL, -2, RcpSide.LEFT, nav = false)
        cdu.rotateRadio(RcpKnob.BIG, 1, RcpSide.RIGHT, nav = true)
        cdu.rotateRadio(RcpKnob.BIG, 1, RcpSide.LEFT, nav = true)
        val sent = listOf(
            "#70166 id=70166 data=0x20000000", "#70166 id=70166 data=0x20000",
            "#70469 id=70469 data=0x20000000", "#70469 id=70469 data=0x20000",
            "#70359 id=70359 data=0x2000", "#70359 id=70359 data=0x2000",
            "#70480 id=70480 data=0x4000", "#70364 id=70364 data=0x4000",
        )
        eventually { events().size >= sent.size }
        assertEquals(sent, events())
    }

    @Test
    fun pmdg777ThreeCdusAndRadioPanelsShowAndAKeyUsesThe777Events() {
        sim(File(stubs, "pmdg777.txt").readText())
        val adapter = start()
        // Up to the frame's last records: the 777 annunciator lights, then its radio panels.
        // Selection codes L 0, R 2, C 1: VHF L = COM1, VHF R = COM2, VHF C = COM3, each its own.
        val radios = mapOf(
            RcpSide.LEFT to RadioState("118.250", "121.900", 0x201),
            RcpSide.RIGHT to RadioState("124.350", "121.500", 0x204),
            RcpSide.CENTER to RadioState("131.550", "129.000", 0x202),
        )
        eventually { row(CduSide.RIGHT, 0) == "MENU" && state.units.size == 3 &&
            state.units[CduSide.LEFT]?.lights == CduLights.EXEC && state.radios == radios }

        assertEquals("MSFS: PMDG 777", state.title)
        assertEquals("777-300ER", state.aircraft)
        assertEquals("IDENT", row(CduSide.LEFT, 0))
        assertTrue(state.units.getValue(CduSide.CENTER).blank)            // power byte 0
        assertEquals(CduLights.EXEC, state.units.getValue(CduSide.LEFT).lights)
        assertEquals(CduLights.MSG, state.units.getValue(CduSide.RIGHT).lights)
        assertEquals(CduKeyboard.B777, state.units.getValue(CduSide.LEFT).keyboard)
        assertEquals(radios, state.radios)
        assertEquals(emptyMap(), state.navs)

        // EXEC on the right CDU: 0x11000 + 0x15D + 0x49; the center panel's big knob one step up:
        // 0x11000 + 0x256, after its SWAP (0x255) as on the left panel (0x20E, 0x20F).
        adapter.key(com.dornetec.simcdu.core.SimCdu.KeyEvent(CduSide.RIGHT, CduKey.Exec, true))
        adapter.radioKnob(com.dornetec.simcdu.core.SimCdu.RadioKnobEvent(RcpSide.CENTER, RcpKnob.BIG, 1))
        eventually { events().size >= 2 }
        assertEquals(listOf("#70054 id=70054 data=0x20000000", "#70230 id=70230 data=0x4000"), events())
    }

    @Test
    fun statusPagesFollowTheSimAndTheAdapterRetries() {
        sim("app SunRise\n")
        start(File(dir, "no-dll").apply { mkdirs() })
        Thread.sleep(300)
        assertEquals(listOf("NONE", "WAITING FOR MSFS"), listOf(status()[2], status()[4]))   // no SimConnect.dll
        assertTrue(state.startPage)

        System.setProperty("user.dir", dir.path)                          // the dll turns up
        // The version follows once the OPEN record has named the sim.
        eventually(8000) { status().getOrNull(4) == "WAITING FOR A FLIGHT" && status()[2] == "MSFS 2024" }

        sim("app SunRise\ntitle Asobo Cessna 172\n")
        eventually { status().getOrNull(4) == "NOT SUPPORTED" }
        assertEquals("ASOBO CESSNA 172", status()[6])

        sim("app SunRise\ntitle PMDG 737-800 (N737SC)\n")                // no CDU data broadcast
        eventually { status().getOrNull(4) == "NO CDU DATA FROM PMDG" }

        sim("app SunRise\nquit\n")                                       // the sim goes away
        eventually { status().getOrNull(4) == "WAITING FOR MSFS" }
        assertEquals("NONE", status()[2])
        eventually { "refused" in log() }                                // Open fails while quit stays

        sim("app SunRise\n")                                             // and comes back
        eventually(8000) { status().getOrNull(4) == "WAITING FOR A FLIGHT" }
    }

    @Test
    fun probePrintsTheVariablesAndFiresTheEvents() {
        sim(File(stubs, "pmdg737.txt").readText())
        val p = startProgram("--msfs-probe", "2", "COM_ACTIVE_FREQUENCY:1..2@kHz", "L:switch_928_73X", "!534", dir = dir)
        try {
            assertTrue(p.waitFor(30, TimeUnit.SECONDS))
            val out = p.inputStream.bufferedReader().readText()
            assertEquals(0, p.exitValue(), out)
            assertTrue("COM ACTIVE FREQUENCY:1=118250  COM ACTIVE FREQUENCY:2=124350  L:switch_928_73X=1" in out, out)
            assertTrue("press 534" in out, out)
        } finally { p.destroyForcibly() }
        assertTrue("open \"SIM CDU probe\"" in log())
        assertEquals(listOf("#70166 id=70166 data=0x20000000", "#70166 id=70166 data=0x20000"), events())
        assertTrue(Regex("close session=\\d+\\n$").containsMatchIn(log()))
    }

    /** The `event` lines of the stand-in's log, without the fixed tail. */
    private fun events() = log().lines().filter { it.startsWith("event ") }
        .map { it.removePrefix("event ").substringBefore(" object=") }

    companion object {
        private val stubs = File("stubs/simconnect").absoluteFile
        /** One folder a JVM: SimConnect.dll built from the stand-in by its build.sh. */
        val dir: File by lazy {
            val d = Files.createTempDirectory("msfs").toFile()
            Runtime.getRuntime().addShutdownHook(Thread { d.deleteRecursively() })
            val b = ProcessBuilder("sh", File(stubs, "build.sh").path, d.path).redirectErrorStream(true).start()
            val out = b.inputStream.bufferedReader().readText()
            check(b.waitFor(60, TimeUnit.SECONDS) && b.exitValue() == 0) { "build.sh failed: $out" }
            d
        }

        /** Writes the stand-in's file atomically, logging to sc.log (emptied). */
        fun sim(text: String) {
            File(dir, "sc.log").writeText("")
            val tmp = File(dir, "standin.tmp")
            tmp.writeText("log sc.log\n$text")
            Files.move(tmp.toPath(), File(dir, "simconnect-standin.txt").toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }
}
