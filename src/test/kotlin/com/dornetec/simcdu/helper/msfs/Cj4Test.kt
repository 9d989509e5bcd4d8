package com.dornetec.simcdu.helper.msfs

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.CduSide.LEFT
import com.dornetec.simcdu.core.CduSide.RIGHT
import com.dornetec.simcdu.core.SimCdu.KeyEvent
import com.dornetec.simcdu.helper.AircraftState
import com.dornetec.simcdu.helper.eventually
import com.dornetec.simcdu.helper.text
import stubs.Cj4FmcStandIn
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class Cj4Test {
    private val tmp = Files.createTempDirectory("cj4")
    private val screens = tmp.resolve("screens.txt")
    /**
     * The port is found by binding 0 and releasing it at once, so the adapter can bind it later.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val said = CopyOnWriteArrayList<String>()
    private val closing = ArrayList<AutoCloseable>()

    @AfterTest
    fun cleanUp() {
        closing.asReversed().forEach { runCatching { it.close() } }
        tmp.toFile().deleteRecursively()
    }

    private fun adapter(log: (String) -> Unit = {}, onState: (AircraftState) -> Unit) =
        Cj4Adapter(port, log).also { it.start(onState); closing += AutoCloseable(it::stop) }

    private fun standIn(text: String) {
        screens.writeText(text)
        closing += Cj4FmcStandIn.start(screens, port) { said += it }
    }

    /**
     * A click is a press followed by a release, as a short tap on the CDU.
     */
    private fun Cj4Adapter.click(side: CduSide, key: CduKey) {
        key(KeyEvent(side, key, true)); key(KeyEvent(side, key, false))
    }

    @Test
    fun screensOfBothFmcsKeysBackAndTheLongClrThroughTheStandIn() {
        var state = AircraftState()
        val cj4 = adapter { state = it }
        standIn(FILE)
        eventually { state.text(LEFT).contains("ACT FPLN") && state.text(RIGHT).contains("INDEX") }
        val left = state.units[LEFT]!!
        assertEquals(15, left.text.size)
        // A text row is 24 characters of text followed by 24 size marks; the file's "sss" at
        // columns 20 to 22 marks small cells as '-', and the rest are '+'.
        assertEquals("     ACT FPLN       1/2 " + "+".repeat(20) + "---+", left.text[0])
        // The row's "s-text" style makes every cell small.
        assertEquals("-".repeat(24), left.text[1].drop(24)) // a row of small text
        // The colour field "gggg", 16 spaces, "gggg" decodes with spaces shown white.
        assertEquals("gggg" + "w".repeat(16) + "gggg", left.colour[2])
        assertEquals(CduKeyboard.CJ4, left.keyboard)
        assertFalse(left.blank)
        assertTrue(state.units[RIGHT]!!.text[2].startsWith("<STATUS           GNSS1>"))

        cj4.click(LEFT, CduKey.Lsk(1))
        cj4.click(RIGHT, CduKey.Rsk(3))
        cj4.click(LEFT, CduKey.Clr) // a short CLR
        cj4.key(KeyEvent(RIGHT, CduKey.Clr, true)) // CLR held
        eventually { said.contains("key BTN_CLR_LONG 2") }
        cj4.key(KeyEvent(RIGHT, CduKey.Clr, false))
        // Sorting by the unit digit is stable, so each FMC's own order survives; a held CLR on
        // unit 2 yields BTN_CLR and then BTN_CLR_LONG.
        assertEquals(
            listOf("key BTN_L1 1", "key BTN_CLR 1", "key BTN_R3 2", "key BTN_CLR 2", "key BTN_CLR_LONG 2"),
            said.filter { it.startsWith("key ") }.sortedBy { it.last() },
        )
    }

    @Test
    fun aSecondAdapterOnTheTakenPortTapsTheFirst() {
        // This adapter owns the port; the second below cannot bind it and must log that it tapped
        // in instead.
        adapter { }
        standIn(FILE)
        var tapped = AircraftState()
        val log = CopyOnWriteArrayList<String>()
        val tap = adapter(log::add) { tapped = it }
        eventually { tapped.text(LEFT).contains("ACT FPLN") && tapped.text(RIGHT).contains("INDEX") }
        eventually { log.any { it.contains("tapped into") } }

        tap.click(RIGHT, CduKey.Rsk(3))
        tap.key(KeyEvent(LEFT, CduKey.Clr, true))
        eventually { said.contains("key BTN_CLR_LONG 1") }
        tap.key(KeyEvent(LEFT, CduKey.Clr, false))
        assertTrue(said.containsAll(listOf("key BTN_R3 2", "key BTN_CLR 1")))

        // The FMCs' changes reach the tap too: a new page on the left, the right FMC gone (blank).
        screens.writeText("unit 1\n|      PERF MENU\n")
        // The new file names only unit 1, so the right FMC counts as gone and shows blank.
        eventually { tapped.text(LEFT).contains("PERF MENU") && tapped.units[RIGHT]!!.blank }
    }

    @Test
    fun malformedMessagesPowerOffAndAnFmcGone() {
        var state = AircraftState()
        val cj4 = adapter { state = it }
        val got = CopyOnWriteArrayList<String>()
        // A raw client plays one FMC; its listener asks for the next message after each one so
        // none are held back.
        val fmc = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI("ws://127.0.0.1:$port/"), object : WebSocket.Listener {
            override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                got += data.toString(); ws.request(1); return null
            }
        }).join()
        fun send(text: String) = fmc.sendText(text, true).join()

        // Not a screen: ignored, and the connection is no FMC yet, so keys for it are dropped.
        listOf("{not json", """{"t":"hello","unit":1}""", """{"t":"screen","unit":"one"}""").forEach(::send)
        cj4.click(LEFT, CduKey.Lsk(1))
        // The text is upper-cased, the degree sign shown as 'o', and everything past column 24
        // dropped; row 1, absent from the message, comes out empty.
        send("""{"t":"screen","unit":1,"rows":[{"c":"s-text","t":"2°c|long text past the twenty-fourth column","s":["d-text green"]}]}""")
        // The first valid screen replaces the start page.
        eventually { !state.startPage }
        assertEquals("2oC|LONG TEXT PAST THE T" + "+" + "-".repeat(23), state.units[LEFT]!!.text[0])
        assertEquals('g', state.units[LEFT]!!.colour[0][0])
        assertEquals("", state.units[LEFT]!!.text[1])

        cj4.click(LEFT, CduKey.Menu) // no such key on the CJ4
        cj4.click(RIGHT, CduKey.Dot) // no right FMC
        cj4.click(LEFT, CduKey.Dot)
        eventually { got.isNotEmpty() }
        // Only the left Dot reaches this FMC, as JSON without a unit, since each FMC has its own
        // connection.
        assertEquals(listOf("""{"t":"key","key":"BTN_DOT"}"""), got)

        send("""{"t":"screen","unit":1,"on":false}""")
        eventually { state.units[LEFT]!!.blank }

        fmc.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
        // Closing the FMC's connection brings the SIM CDU start page back.
        eventually { state.startPage && state.units[LEFT]!!.text[0].contains("SIM CDU") }
    }

    private companion object {
        /**
         * Each "unit" line starts an FMC; each row after it splits at '|' into text, colours,
         * small-cell marks and a row style, and trailing fields may be left off.
         */
        val FILE = """
            unit 1
            |     ACT FPLN       1/2 |     ccc|                    sss
            | ORIGIN             DEST|||s-text
            |KBOS                KPWM|gggg                gggg
            unit 2
            |       INDEX        1/2 ||                    sss
            |
            |<STATUS           GNSS1>
        """.trimIndent()
    }
}
