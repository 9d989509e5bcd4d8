/*
 * A stand-in for the PSX simulator's network server, used for tests and tries: a TCP server on
 * 127.0.0.1 (default port 10747) that speaks PSX's text lines (Windows-1252, one a line). A client
 * that connects gets `id=<n>`, the `version=` line and then every value from a file the tester
 * writes; `bang` asks for all values again; when the file changes (looked at every 200 ms) the
 * changed lines go to every client. Values a client sends (`Qs/Qi/Qh<n>=...`) are kept and passed
 * on to the other clients; `exit` from a client ends its connection. Every line received is
 * printed as `recv <client> <line>`. Lines typed on standard input (e.g. `load1`, `load3`, `exit`,
 * `Qs62=...`) are sent to every client as they are.
 *
 *   mvn -q -B test-compile exec:java -Dexec.mainClass=stubs.PsxStandIn \
 *       -Dexec.args="stubs/psx-cdu.txt [port, 10747]"
 *
 * The file holds the lines as they are on the wire, `Qs62=...`, `Qi86=1`, `Qh404=4713`, and may
 * hold a `version=...` line; blank lines and lines starting with # are skipped. Nothing is trimmed
 * from a value (only a line-ending CR), so screen rows keep their spaces.
 */
package stubs

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.exitProcess

object PsxStandIn {

    private val CP1252: Charset = Charset.forName("windows-1252")
    private const val DEFAULT_VERSION = "10.0.0"

    private class Client(val n: Int, private val socket: Socket) {
        private val out: OutputStream = socket.getOutputStream()

        fun send(lines: List<String>) {
            if (lines.isEmpty()) return
            val b = lines.joinToString("") { "$it\n" }.toByteArray(CP1252)
            synchronized(this) {
                try {
                    out.write(b)
                    out.flush()
                } catch (_: IOException) {
                    close()
                }
            }
        }

        fun close() = try {
            socket.close()
        } catch (_: IOException) {
        }
    }

    private val lock = Any()
    // Everything the clients may ask for, key (Qs62, version, ...) → value, in file order.
    private val values = LinkedHashMap<String, String>()
    private var fromFile: Map<String, String> = emptyMap()
    private val clients = CopyOnWriteArrayList<Client>()
    private val nextClient = AtomicInteger()

    private fun line(key: String, value: String) = "$key=$value"

    /** Every value as a line, the version line first. */
    private fun all(): List<String> = synchronized(lock) {
        listOf(line("version", values["version"] ?: DEFAULT_VERSION)) +
            values.filterKeys { it != "version" }.map { (k, v) -> line(k, v) }
    }

    /** The file's lines as key → value; null when it can't be read. */
    private fun read(file: Path): Map<String, String>? {
        val text = try {
            String(Files.readAllBytes(file), Charsets.UTF_8)
        } catch (_: IOException) {
            return null
        }
        val out = LinkedHashMap<String, String>()
        for ((i, raw) in text.split('\n').withIndex()) {
            val l = raw.removeSuffix("\r")
            if (l.isBlank() || l.startsWith("#")) continue
            val eq = l.indexOf('=')
            if (eq <= 0) {
                println("line ${i + 1}: not a key=value line: '$l'")
                continue
            }
            out[l.substring(0, eq)] = l.substring(eq + 1)
        }
        return out
    }

    /** Takes the file in; gives the lines whose value changed. */
    private fun load(read: Map<String, String>): List<String> = synchronized(lock) {
        val changed = ArrayList<String>()
        for ((k, v) in read) {
            if (fromFile[k] != v) {
                if (values[k] != v) changed += line(k, v)
                values[k] = v
            }
        }
        fromFile = read
        changed
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val file = Paths.get(args.getOrNull(0) ?: "stubs/psx-cdu.txt")
        val port = args.getOrNull(1)?.toIntOrNull() ?: 10747
        var unreadable = false
        read(file)?.let { load(it) } ?: run { println("cannot read $file"); unreadable = true }
        val server = ServerSocket()
        try {
            server.reuseAddress = true
            server.bind(InetSocketAddress("127.0.0.1", port))
        } catch (e: IOException) {
            println("PSX stand-in: cannot listen on 127.0.0.1:$port: ${e.message}")
            exitProcess(1)
        }
        println("PSX stand-in on 127.0.0.1:$port, ${synchronized(lock) { values.size }} values from $file")

        Thread({
            var last = synchronized(lock) { fromFile }
            while (true) {
                Thread.sleep(200)
                val now = read(file)
                if (now == null) {
                    if (!unreadable) println("cannot read $file")
                    unreadable = true
                    continue
                }
                unreadable = false
                if (now == last) continue
                last = now
                val changed = load(now)
                println("file read again: ${changed.size} lines changed")
                for (c in clients) c.send(changed)
            }
        }, "file").apply { isDaemon = true }.start()

        Thread({
            val stdin = BufferedReader(InputStreamReader(System.`in`))
            while (true) {
                val l = try { stdin.readLine() } catch (_: IOException) { null } ?: break
                if (l.isEmpty()) continue
                println("send $l")
                for (c in clients) c.send(listOf(l))
            }
        }, "stdin").apply { isDaemon = true }.start()

        while (true) {
            val s = server.accept()
            Thread({ serve(s) }, "client").apply { isDaemon = true }.start()
        }
    }

    private fun serve(socket: Socket) {
        val c = Client(nextClient.incrementAndGet(), socket)
        println("client ${c.n} connected")
        clients += c
        try {
            socket.tcpNoDelay = true
            // The greeting: who the client is, then the whole state.
            c.send(listOf("id=${c.n}") + all())
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), CP1252))
            while (true) {
                val l = reader.readLine() ?: break
                println("recv ${c.n} $l")
                when {
                    l == "bang" -> c.send(all())
                    l == "exit" -> break
                    l.length >= 3 && l[0] == 'Q' && l[1] in "sih" && '=' in l -> {
                        val k = l.substringBefore('=')
                        if (k.substring(2).toIntOrNull() != null) {
                            synchronized(lock) { values[k] = l.substringAfter('=') }
                            for (o in clients) if (o !== c) o.send(listOf(l))
                        }
                    }
                }
            }
        } catch (_: IOException) {
        } finally {
            clients -= c
            c.close()
            println("client ${c.n} gone")
        }
    }
}
