/*
 * A stand-in for the CJ4 FMC inside the simulator (MSFS), used for tests and tries. Each FMC unit
 * named in a file the tester writes connects as a WebSocket client to the program's CJ4 bridge on
 * ws://127.0.0.1:<port>/ (default 10849), sends its screen as
 * {"t":"screen","unit":N,"on":true,"rows":[{"c":...,"t":...,"s":[...]}, ...]} and sends it again
 * whenever the file changes (looked at every 200 ms). Every key the program sends back is printed
 * as `key <BTN_...> <unit>`. A unit that can't connect or loses its connection tries again every
 * two seconds.
 *
 *   mvn -q -B test-compile exec:java -Dexec.mainClass=stubs.Cj4FmcStandIn \
 *       -Dexec.args="stubs/cj4-screen.txt [port, 10849]"
 *
 * Tests run it in their own process: Cj4FmcStandIn.start(file, port) { line -> ... } gets the
 * printed lines, and close() on what it returns disconnects the units.
 *
 * The file; blank lines and lines starting with # are skipped:
 *   unit N                  starts the screen of FMC N (1 = left, 2 = right)
 *   off                     this unit's screen is off ("on":false)
 *   |TEXT|COLOURS|SIZES|ROW  one screen row, top to bottom, up to 15. TEXT is taken exactly as
 *                           written between the first two bars. COLOURS has a letter for each
 *                           character: w white, g green, c cyan, m magenta, y yellow, a amber,
 *                           r red, b blue, d disabled (grey), i inverse white, j inverse blue;
 *                           space or a short string means white. SIZES has a letter for each
 *                           character: s small, d big, anything else as the row says. ROW is the
 *                           row's own classes, e.g. s-text for a row of small text. The fields
 *                           after TEXT may be left out.
 */
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.CompletionStage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object Cj4FmcStandIn {

    private const val ROWS = 15
    private const val COLUMNS = 24

    private val COLOUR_CLASSES = mapOf(
        'w' to "white", 'g' to "green", 'c' to "cyan", 'm' to "magenta", 'y' to "yellow",
        'a' to "amber", 'r' to "red", 'b' to "blue", 'd' to "disabled", 'i' to "blackwhite",
        'j' to "bluebg",
    )

    private val parser = Json { ignoreUnknownKeys = true }

    /** The screen message of each unit in the file, by unit number. */
    private fun screens(text: String, say: (String) -> Unit): Map<Int, String> {
        class Fmc(val n: Int) {
            var on = true
            val rows = ArrayList<JsonObject>()
        }
        val units = LinkedHashMap<Int, Fmc>()
        var unit: Fmc? = null
        for ((i, raw) in text.lines().withIndex()) {
            val line = raw.trimEnd('\r')
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("#")) continue
            when {
                t.startsWith("unit ") -> {
                    val n = t.removePrefix("unit ").trim().toIntOrNull()
                    if (n == null) say("line ${i + 1}: no unit number")
                    else unit = units.getOrPut(n) { Fmc(n) }
                }
                t == "off" -> unit?.on = false
                t.startsWith("|") -> {
                    val u = unit ?: run { say("line ${i + 1}: a row before any 'unit N'"); null } ?: continue
                    if (u.rows.size >= ROWS) say("line ${i + 1}: more than $ROWS rows for unit ${u.n}")
                    else u.rows += row(line.substring(line.indexOf('|') + 1))
                }
                else -> say("line ${i + 1}: cannot read '$t'")
            }
        }
        return units.values.associate { u ->
            u.n to buildJsonObject {
                put("t", "screen")
                put("unit", u.n)
                put("on", u.on)
                putJsonArray("rows") { if (u.on) for (r in u.rows) add(r) }
            }.toString()
        }
    }

    /** One row from `TEXT|COLOURS|SIZES|ROW` (the first bar already taken off). */
    private fun row(spec: String): JsonObject {
        val f = spec.split('|')
        val text = f[0]
        val colours = f.getOrElse(1) { "" }
        val sizes = f.getOrElse(2) { "" }
        val rowClass = f.getOrElse(3) { "" }.trim()
        return buildJsonObject {
            put("c", rowClass)
            put("t", text)
            putJsonArray("s") {
                for (i in 0 until maxOf(COLUMNS, text.length)) {
                    val cls = ArrayList<String>()
                    COLOUR_CLASSES[colours.getOrElse(i) { 'w' }]?.let { cls += it }
                    when (sizes.getOrElse(i) { ' ' }) {
                        's' -> cls += "s-text"
                        'd' -> cls += "d-text"
                    }
                    add(cls.joinToString(" "))
                }
            }
        }
    }

    /** One FMC unit's connection to the bridge, kept up until [stop]. */
    private class Link(val unit: Int, val port: Int, @Volatile var screen: String, val say: (String) -> Unit) {
        @Volatile
        private var ws: WebSocket? = null
        @Volatile
        private var stopped = false
        private val http = HttpClient.newHttpClient()

        fun start() = Thread(::run, "cj4-unit-$unit").apply { isDaemon = true }.start()

        private fun run() {
            var said = false
            while (!stopped) {
                val closed = CountDownLatch(1)
                try {
                    val text = StringBuilder()
                    val listener = object : WebSocket.Listener {
                        override fun onText(w: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                            text.append(data)
                            if (last) {
                                received(text.toString())
                                text.setLength(0)
                            }
                            w.request(1)
                            return null
                        }

                        override fun onClose(w: WebSocket, code: Int, reason: String): CompletionStage<*>? {
                            closed.countDown()
                            return null
                        }

                        override fun onError(w: WebSocket, error: Throwable) {
                            closed.countDown()
                        }
                    }
                    val w = http.newWebSocketBuilder()
                        .connectTimeout(Duration.ofSeconds(3))
                        .buildAsync(URI("ws://127.0.0.1:$port/"), listener)
                        .get(5, TimeUnit.SECONDS)
                    ws = w
                    if (stopped) w.abort()
                    said = false
                    say("unit $unit connected to 127.0.0.1:$port")
                    send(screen)
                    closed.await()
                    if (!stopped) say("unit $unit: connection closed")
                } catch (e: Exception) {
                    if (!said) say("unit $unit: no bridge on 127.0.0.1:$port (${e.cause ?: e}); trying every 2 s")
                    said = true
                } finally {
                    ws = null
                }
                if (!stopped) Thread.sleep(2000)
            }
        }

        private fun received(message: String) {
            val o = try {
                parser.parseToJsonElement(message) as? JsonObject
            } catch (_: Exception) {
                null
            }
            val t = (o?.get("t") as? JsonPrimitive)?.contentOrNull
            val key = (o?.get("key") as? JsonPrimitive)?.contentOrNull
            if (t == "key" && key != null) say("key $key $unit")
            else say("unit $unit received: $message")
        }

        /** Sends [message] when connected; one send at a time, as the JDK's WebSocket wants. */
        fun send(message: String) {
            val w = ws ?: return
            synchronized(this) {
                try {
                    w.sendText(message, true).get(5, TimeUnit.SECONDS)
                    say("unit $unit: screen sent")
                } catch (e: Exception) {
                    say("unit $unit: send failed: ${e.cause ?: e}")
                }
            }
        }

        fun stop() {
            stopped = true
            ws?.let { w ->
                try {
                    w.sendClose(WebSocket.NORMAL_CLOSURE, "").get(1, TimeUnit.SECONDS)
                } catch (_: Exception) {
                }
                w.abort()
            }
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val file: Path = Paths.get(args.getOrNull(0) ?: "stubs/cj4-screen.txt")
        val port = args.getOrNull(1)?.toIntOrNull() ?: 10849
        watch(file, port, ::println) { false }
    }

    /**
     * Runs the stand-in in this process on a daemon thread (for tests): what it would print goes
     * to [say]; close() stops it and disconnects its units.
     */
    fun start(file: Path, port: Int, say: (String) -> Unit = ::println): AutoCloseable {
        val stop = AtomicBoolean()
        val t = Thread({ watch(file, port, say, stop::get) }, "cj4-stand-in").apply { isDaemon = true; start() }
        return AutoCloseable { stop.set(true); t.join(2000) }
    }

    private fun watch(file: Path, port: Int, say: (String) -> Unit, stop: () -> Boolean) {
        val links = HashMap<Int, Link>()
        var last: ByteArray? = null
        var unreadable = false
        var shown: Map<Int, String> = emptyMap()
        say("CJ4 FMC stand-in: screens from $file to ws://127.0.0.1:$port/")
        while (!stop()) {
            val bytes = try {
                Files.readAllBytes(file)
            } catch (e: IOException) {
                if (!unreadable) say("cannot read $file: $e")
                unreadable = true
                null
            }
            if (bytes != null) unreadable = false
            if (bytes != null && (last == null || !bytes.contentEquals(last))) {
                if (last != null) say("file read again")
                last = bytes
                val now = screens(String(bytes, Charsets.UTF_8), say)
                for ((unit, message) in now) {
                    val link = links[unit]
                    if (link == null) {
                        links[unit] = Link(unit, port, message, say).also { it.start() }
                    } else if (shown[unit] != message) {
                        link.screen = message
                        link.send(message)
                    }
                }
                // A unit left out of the file goes away, as an FMC does when its aircraft is unloaded.
                for (unit in links.keys - now.keys) {
                    links.remove(unit)?.stop()
                    say("unit $unit: gone from the file, disconnected")
                }
                shown = now
            }
            Thread.sleep(200)
        }
        for (link in links.values) link.stop()
    }
}
