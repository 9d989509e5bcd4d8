package com.dornetec.simcdu.core

import com.dornetec.simcdu.helper.eventually
import kotlinx.coroutines.asCoroutineDispatcher
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class PsxClientTest {
    private val main = Executors.newSingleThreadExecutor()
    private val client = PsxClient(main.asCoroutineDispatcher(), retryDelayMs = 300)
    private var standIn: Process? = null

    @AfterTest
    fun cleanUp() {
        main.submit { client.shutdown() }.get()
        main.shutdownNow()
        standIn?.destroy()
    }

    private fun on(block: PsxClient.() -> Unit) = main.submit { client.block() }.get()
    private fun row(side: CduSide, i: Int) = client.snapshot.value.screen(side, true).lines()[i]
    private fun waitFor(cond: () -> Boolean) = eventually(10_000, cond)

    @Test
    fun psxModeReadsTheScreenSendsKeysAndReconnects() {
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "stubs.PsxStandIn", "stubs/psx-cdu.txt", "$port").redirectErrorStream(true).start()
        standIn = p
        val log = CopyOnWriteArrayList<String>()
        Thread { p.inputStream.bufferedReader().forEachLine { log += it } }.apply { isDaemon = true }.start()
        waitFor { log.any { it.startsWith("PSX stand-in on") } }

        on { connect("127.0.0.1:$port", Simulator.PSX) }
        waitFor { client.snapshot.value.state == ConnState.Connected && row(CduSide.LEFT, 0).contains("IDENT") }
        assertEquals("10.0.0", client.snapshot.value.psxVersion)
        assertTrue(CduLights.EXEC in client.snapshot.value.lights(CduSide.LEFT))
        assertEquals(1000.0, client.snapshot.value.windowBrightness)   // noon in June: full daylight
        waitFor { log.any { it == "recv 1 bang" } }

        on { press(CduKey.Exec, CduSide.LEFT); release(CduKey.Exec, CduSide.LEFT) }
        // A tap on the left unit arrives as Qh401 set to the key's code, which is its index in
        // ALL_CDU_KEYS.
        waitFor { log.any { it == "recv 1 Qh401=${CduKey.Exec.code}" } }
        on { press(CduKey.Clr, CduSide.RIGHT) }
        on { release(CduKey.Clr, CduSide.RIGHT) }
        // Releasing CLR on the right unit sends -1 on Qh403.
        waitFor { log.any { it == "recv 1 Qh403=-1" } }    // a held key is let go

        // PSX says exit: the client fails over and comes back by itself.
        p.outputStream.write("exit\n".toByteArray()); p.outputStream.flush()
        waitFor { client.snapshot.value.state is ConnState.Failed }
        waitFor { client.snapshot.value.state == ConnState.Connected && log.any { it == "client 2 connected" } }
        on { disconnect() }
        waitFor { log.any { it == "recv 2 exit" } }
    }

    @Test
    fun demoModeAnswersKeysAndTunesTheRadios() {
        on { startDemo() }
        waitFor { row(CduSide.CENTER, 0).contains("MENU") }
        on { press(CduKey.Letter('Z'), CduSide.CENTER); release(CduKey.Letter('Z'), CduSide.CENTER) }
        waitFor { row(CduSide.CENTER, 13).trim() == "Z" }

        val before = client.snapshot.value.rcp(RcpSide.LEFT)
        on { rotateRcp(RcpKnob.BIG, 2, RcpSide.LEFT) }
        waitFor { client.snapshot.value.rcp(RcpSide.LEFT) != before }
        val tuned = client.snapshot.value.rcp(RcpSide.LEFT)
        on { pressRcp(RcpButton.SWAP, RcpSide.LEFT); releaseRcp(RcpButton.SWAP, RcpSide.LEFT) }
        // After the knob changed the left panel, SWAP must change it again.
        waitFor { client.snapshot.value.rcp(RcpSide.LEFT) != tuned }
        assertNotEquals(tuned, client.snapshot.value.rcp(RcpSide.LEFT))
    }
}
