package com.dornetec.simcdu.helper.xplane

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.RcpSide
import com.dornetec.simcdu.core.SetupPages
import com.dornetec.simcdu.helper.AircraftState
import com.dornetec.simcdu.helper.HelperCdu
import com.dornetec.simcdu.helper.HelperSettings
import com.dornetec.simcdu.helper.RadioState
import com.dornetec.simcdu.helper.eventually
import com.dornetec.simcdu.helper.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import stubs.XPlaneStandIn
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class XPlaneTest {
    private val tmp = Files.createTempDirectory("xplane")
    /**
     * With a SupervisorJob, a failing child coroutine of SetupPages does not cancel its siblings
     * or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val logged = CopyOnWriteArrayList<String>()
    private var standIn: XPlaneStandIn.Running? = null
    private var adapter: XPlaneAdapter? = null
    /**
     * Written by the adapter's thread and read by the test thread, hence volatile.
     */
    @Volatile private var state = AircraftState()

    @AfterTest
    fun cleanUp() {
        adapter?.stop(); standIn?.close(); scope.cancel(); tmp.toFile().deleteRecursively()
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }
    private fun serve(file: Path, port: Int) {
        XPlaneStandIn.log = { logged += it }
        standIn = XPlaneStandIn.start(file, port)
    }
    private fun connect(port: Int) = XPlaneAdapter(port).also { adapter = it; it.start { s -> state = s } }
    private fun write(file: Path, text: String) {
        val t = Files.writeString(tmp.resolve("next"), text)
        // Writing to a side file and then moving it atomically means readers see either the old
        // file or the whole new one.
        Files.move(t, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    @Test
    fun ziboCduKeysAndRadiosThroughTheStandIn() {
        val port = freePort()
        serve(Paths.get("stubs/xplane-zibo.txt"), port)
        val xp = connect(port)
        // HelperCdu turns presses and knob turns into calls on the adapter; the state is read
        // fresh from the field each time.
        val cdu = HelperCdu(HelperSettings(), SetupPages(scope, desktop = true), xp, { state })
        // All values come in one update after the subscription.
        eventually { !state.startPage && "IDENT" in state.text(CduSide.LEFT) }
        // The adapter's name reflects the profile it picked for the loaded aircraft.
        assertEquals("X-Plane: Zibo 737", xp.name)
        assertEquals("aircraft X-Plane: Zibo 737", state.lines()["aircraft"])
        val left = state.units[CduSide.LEFT]!!
        val right = state.units[CduSide.RIGHT]!!
        assertEquals("IDENT", left.text[0].take(24).trim())
        // "737-800W" large white, "26K" large green at the right edge.
        assertEquals("737-800W             26K" + "+".repeat(8) + "-".repeat(13) + "+++", left.text[2])
        // 21 white cells for "737-800W" and the gap, then three green cells for "26K".
        assertEquals("w".repeat(21) + "ggg", left.colour[2])
        assertEquals("KBOS", right.text[13].take(24).trim())
        // Each side's lights are read separately: the left CDU shows only EXEC and the right only
        // MSG.
        assertTrue(CduLights.EXEC in left.lights && CduLights.MSG !in left.lights)
        assertTrue(CduLights.MSG in right.lights && CduLights.EXEC !in right.lights)

        // EXEC goes to X-Plane as its command, pressed and released; the sim puts the light out.
        cdu.press(CduKey.Exec, CduSide.LEFT); cdu.release(CduKey.Exec, CduSide.LEFT)
        eventually { CduLights.EXEC !in state.units[CduSide.LEFT]!!.lights }
        eventually { "command laminar/B738/button/fmc1_exec false" in logged }
        assertTrue("command laminar/B738/button/fmc1_exec true" in logged)

        // COM 1 on the left panel (VHF 1 lit, panel on): transfer, then two kHz clicks up.
        assertEquals(RadioState("118.700", "121.500", 0x201), state.radios[RcpSide.LEFT])
        cdu.pressRadio(RcpButton.SWAP, RcpSide.LEFT, nav = false)
        cdu.releaseRadio(RcpButton.SWAP, RcpSide.LEFT, nav = false)
        eventually { state.radios[RcpSide.LEFT]!!.active == "121.500" }
        cdu.rotateRadio(RcpKnob.SMALL, 2, RcpSide.LEFT, nav = false)
        // The swap makes 118.700 the standby, and two small-knob clicks up move it 50 kHz to
        // 118.750, 25 kHz a click.
        eventually { state.radios[RcpSide.LEFT] == RadioState("121.500", "118.750", 0x201) }
        // NAV 1 standby one MHz down.
        assertEquals("109.70", state.navs[RcpSide.LEFT]!!.standby)
        // One big-knob step down on NAV 1 moves the standby by 1 MHz, from 109.70 to 108.70.
        cdu.rotateRadio(RcpKnob.BIG, -1, RcpSide.LEFT, nav = true)
        eventually { state.navs[RcpSide.LEFT]!!.standby == "108.70" }
    }

    @Test
    fun anAircraftNoProfileServesGetsItsStatusPageAndTheNextOneItsProfile() {
        val file = tmp.resolve("sim.txt")
        write(file, "sim/aircraft/view/acf_relative_path=\"Aircraft\\General Aviation\\Cessna 172 SP\\Cessna_172SP.acf\"\n")
        val port = freePort()
        serve(file, port)
        val xp = connect(port)
        // With no matching profile the adapter stays on its status page; rows 2, 4 and 6 give the
        // sim version, the status and the aircraft file's name upper-cased without ".acf".
        eventually { "NOT SUPPORTED" in state.text(CduSide.LEFT) }
        assertTrue(state.startPage)
        assertEquals(listOf("X-PLANE 12.1.4", "NOT SUPPORTED", "CESSNA_172SP"),
            listOf(2, 4, 6).map { state.units[CduSide.LEFT]!!.text[it].take(24).trim() })

        // The stock 737 is loaded: its text rows (UTF-8) and style bytes make the screen.
        val r = "sim/cockpit2/radios/indicators/"
        // The file is replaced while connected, so the same adapter must pick up the new aircraft
        // and switch profiles.
        write(file, """
            sim/aircraft/view/acf_relative_path="Aircraft/Laminar Research/Boeing 737-800/b738.acf"
            dataref ${r}fms_*
            ${r}fms_cdu1_text_line1="flaps 5°"
            ${r}fms_cdu1_style_line1=[132,132,132,132,132,0,132,65]
            ${r}fms_exec_light_pilot=1
        """.trimIndent())
        eventually { !state.startPage && "FLAPS" in state.text(CduSide.LEFT) }
        assertEquals("X-Plane: Laminar 737", xp.name)
        val left = state.units[CduSide.LEFT]!!
        // By this row, style byte 132 gives a large green cell, 0 a small white one and 65 a small
        // yellow one; cells past the eight bytes are small and white.
        assertEquals("FLAPS 5o".padEnd(24) + "+++++-+-" + "-".repeat(16), left.text[1])
        assertEquals("gggggwgy" + "w".repeat(16), left.colour[1])
        assertEquals(CduLights.EXEC, left.lights)
        assertEquals(CduLights(0), state.units[CduSide.RIGHT]!!.lights)
    }

    @Test
    fun xPlaneGoingAwayBringsBackTheWaitingPageAndItsReturnTheCdu() {
        val port = freePort()
        // The adapter starts before anything listens, so it must show the waiting page and keep
        // retrying.
        connect(port)
        eventually { "WAITING FOR X-PLANE" in state.text(CduSide.LEFT) }
        serve(Paths.get("stubs/xplane-zibo.txt"), port)
        eventually(8000) { !state.startPage }
        standIn!!.close()
        eventually { "WAITING FOR X-PLANE" in state.text(CduSide.LEFT) }
        assertTrue(state.startPage)
        serve(Paths.get("stubs/xplane-zibo.txt"), port)
        eventually(8000) { !state.startPage && "IDENT" in state.text(CduSide.LEFT) }
    }

    @Test
    fun profileChoiceAndRowDecodingRules() {
        val zibo = ZiboProfile.probe
        val laminar = LaminarFmsProfile.probe
        val stock = "Aircraft\\Laminar Research\\Boeing 737-800\\b738.acf"
        // Zibo goes by its dataref alone; the stock profile also needs the stock aircraft's folder.
        assertTrue(ZiboProfile.matches("Aircraft/B737-800X/b738.acf", setOf(zibo, laminar)))
        assertTrue(LaminarFmsProfile.matches(stock, setOf(laminar)))
        assertFalse(LaminarFmsProfile.matches("Aircraft/B737-800X/b738.acf", setOf(laminar)))
        // The stock path is not enough for Zibo when its own probe is missing from the set.
        assertFalse(ZiboProfile.matches(stock, setOf(laminar)))

        // Zibo layers: the first layer with a character at a cell wins; `*` is the box, ` the degree.
        val (text, colour) = ZiboProfile.compose(listOf(Layer("ab", true, 'y'), Layer(" CD*`", false, 'w')))
        // Cells 0 and 1 come from the large yellow first layer ("AB"), so its 'b' hides 'C'; cells
        // 2 to 4 come from the small white second layer, giving "D", the box and the degree sign.
        assertEquals("ABDbo".padEnd(24) + "++---" + "-".repeat(19), text)
        assertEquals("yywww" + "w".repeat(19), colour)

        // Web API values: byte datarefs are base64 text up to the first NUL; numbers take an
        // array's first element or a boolean.
        val b64 = JsonPrimitive(Base64.getEncoder().encodeToString("KBOS\u0000junk".toByteArray()))
        assertEquals("KBOS", XPlaneWebApi.text(b64))
        assertEquals(3.0, XPlaneWebApi.number(JsonArray(listOf(JsonPrimitive(3), JsonPrimitive(4)))))
        assertEquals(1.0, XPlaneWebApi.number(JsonPrimitive(true)))
        // Input that is not base64 yields an empty array rather than an exception.
        assertEquals(0, XPlaneWebApi.bytes(JsonPrimitive("not base64!")).size)
    }
}
