/*
 * A stand-in for X-Plane 12's web API, used for tests and tries. One TCP server on 127.0.0.1
 * answers plain HTTP (GET /api/capabilities, and the dataref and command lookups by name under
 * /api/v2) and takes the WebSocket upgrade at /api/v2 on the same port, with the RFC 6455
 * handshake and framing written out here. Over the WebSocket it takes dataref_subscribe_values,
 * dataref_unsubscribe_values and command_set_is_active, and pushes dataref_update_values.
 *
 * Dataref values come from a file the tester writes; it is read again whenever it changes (looked
 * at every 200 ms) and changed values go out to the subscribers. Every command press and release
 * is printed as `command <name> <true|false>[ <duration>]`; a command may set datarefs.
 *
 *   mvn -q -B test-compile exec:java -Dexec.mainClass=stubs.XPlaneStandIn \
 *       -Dexec.args="stubs/xplane-zibo.txt [port, 8086] [version, 12.1.4]"
 *
 * In a test: `XPlaneStandIn.start(file, port).use { ... }` serves on daemon threads; closing it
 * ends every connection as X-Plane quitting does. `XPlaneStandIn.log` takes the printed lines.
 *
 * The file, one entry a line; blank lines and lines starting with # are skipped:
 *   name=value        a dataref. The value is a number (1, 118.5), an array of numbers ([1,2,3])
 *                     or text; text is served base64 as X-Plane serves byte datarefs. Text in
 *                     double quotes is taken exactly (spaces kept); bare text is trimmed.
 *   dataref PATTERN   datarefs that exist without a value in the file (empty text, which reads
 *                     as "" or 0); a pattern ending in * takes every name that begins so.
 *   command PATTERN   commands that exist, the same way.
 *   on COMMAND: a=value; b=$c; d+=5; e-=5
 *                     what pressing COMMAND does: sets datarefs to a value, to another dataref's
 *                     value (all are read before any is set, so a=$b; b=$a swaps them), or adds
 *                     to / takes from a number. The command exists by being named here.
 * A value set by a command stays until the file changes that dataref's line.
 */
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess

object XPlaneStandIn {

    // ---- values --------------------------------------------------------------------------

    private sealed interface Value
    private data class Num(val v: Double, val whole: Boolean) : Value
    private data class Arr(val v: List<Double>, val whole: Boolean) : Value
    private data class Text(val v: String) : Value

    private val NUMBER = Regex("""-?(\d+\.?\d*|\.\d+)([eE][-+]?\d+)?""")

    private fun number(s: String): Num? {
        val t = s.trim()
        if (!NUMBER.matches(t)) return null
        val d = t.toDouble()
        return Num(d, t.none { it == '.' || it == 'e' || it == 'E' })
    }

    private fun parseValue(raw: String): Value {
        val s = raw.trim()
        if (s.length >= 2 && s.startsWith('"') && s.endsWith('"')) return Text(s.substring(1, s.length - 1))
        number(s)?.let { return it }
        if (s.startsWith('[') && s.endsWith(']')) {
            val inner = s.substring(1, s.length - 1)
            val parts = if (inner.isBlank()) emptyList() else inner.split(',').map { number(it) }
            if (parts.all { it != null }) return Arr(parts.map { it!!.v }, parts.all { it!!.whole })
        }
        return Text(s)
    }

    private fun json(v: Value): JsonElement = when (v) {
        is Num -> if (v.whole) JsonPrimitive(v.v.toLong()) else JsonPrimitive(v.v)
        is Arr -> JsonArray(v.v.map { if (v.whole) JsonPrimitive(it.toLong()) else JsonPrimitive(it) })
        is Text -> JsonPrimitive(Base64.getEncoder().encodeToString(v.v.toByteArray(Charsets.UTF_8)))
    }

    private fun valueType(v: Value): String = when (v) {
        is Num -> if (v.whole) "int" else "float"
        is Arr -> if (v.whole) "int_array" else "float_array"
        is Text -> "data"
    }

    private fun show(v: Value): String = when (v) {
        is Num -> if (v.whole) v.v.toLong().toString() else v.v.toString()
        is Arr -> v.v.joinToString(",", "[", "]") { if (v.whole) it.toLong().toString() else it.toString() }
        is Text -> "\"${v.v}\""
    }

    /** One assignment of an `on` line: [target] = [value] / $[ref], or [target] += [delta]. */
    private class Assign(val target: String, val value: Value?, val ref: String?, val delta: Double?)

    private fun parseAssign(s: String): Assign? {
        val eq = s.indexOf('=')
        if (eq <= 0) return null
        val op = s[eq - 1]
        val name = s.substring(0, if (op == '+' || op == '-') eq - 1 else eq).trim()
        val rhs = s.substring(eq + 1).trim()
        if (name.isEmpty()) return null
        if (op == '+' || op == '-') {
            val d = number(rhs)?.v ?: return null
            return Assign(name, null, null, if (op == '-') -d else d)
        }
        if (rhs.startsWith('$')) return Assign(name, null, rhs.substring(1).trim(), null)
        return Assign(name, parseValue(rhs), null, null)
    }

    // ---- the sim's state, from the file ---------------------------------------------------

    private class Sim(private val file: Path) {
        val lock = Any()
        private val values = LinkedHashMap<String, Value>()
        private var fromFile: Map<String, Value> = emptyMap()
        private var refPatterns: List<String> = emptyList()
        private var cmdPatterns: List<String> = emptyList()
        private var effects: Map<String, List<Assign>> = emptyMap()
        private var lastBytes: ByteArray? = null

        // Ids live for the whole run, so a name keeps its id across reloads.
        private var nextId = 1000L
        private val refIds = HashMap<String, Long>()
        private val refNames = HashMap<Long, String>()
        private val cmdIds = HashMap<String, Long>()
        private val cmdNames = HashMap<Long, String>()
        private val reported: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

        private fun matches(name: String, patterns: List<String>) = patterns.any { p ->
            if (p.endsWith('*')) name.startsWith(p.dropLast(1)) else name == p
        }

        fun isDataref(name: String) = name in values || matches(name, refPatterns)
        fun isCommand(name: String) = name in effects || matches(name, cmdPatterns)
        fun value(name: String): Value = values[name] ?: Text("")

        fun refId(name: String): Long = refIds.getOrPut(name) { (nextId++).also { refNames[it] = name } }
        fun cmdId(name: String): Long = cmdIds.getOrPut(name) { (nextId++).also { cmdNames[it] = name } }
        fun idOf(name: String): Long? = refIds[name]
        fun refName(id: Long): String? = refNames[id]
        fun cmdName(id: Long): String? = cmdNames[id]

        val datarefCount get() = values.size
        val commandCount get() = cmdPatterns.size + effects.size

        /** Reads the file when it changed; gives the datarefs whose value changed (null: file unchanged). */
        fun reload(): Set<String>? {
            val bytes = try {
                Files.readAllBytes(file)
            } catch (e: IOException) {
                if (lastBytes != null || reported.add("file")) log("cannot read $file: $e")
                lastBytes = null
                return null
            }
            if (lastBytes != null && bytes.contentEquals(lastBytes)) return null
            lastBytes = bytes
            val read = LinkedHashMap<String, Value>()
            val refs = ArrayList<String>()
            val cmds = ArrayList<String>()
            val on = LinkedHashMap<String, List<Assign>>()
            for ((n, raw) in String(bytes, Charsets.UTF_8).lines().withIndex()) {
                val line = raw.trimEnd('\r')
                val t = line.trim()
                if (t.isEmpty() || t.startsWith("#")) continue
                when {
                    t.startsWith("dataref ") -> refs += t.removePrefix("dataref ").trim()
                    t.startsWith("command ") -> cmds += t.removePrefix("command ").trim()
                    t.startsWith("on ") && ':' in t -> {
                        val name = t.substring(3, t.indexOf(':')).trim()
                        val list = t.substring(t.indexOf(':') + 1).split(';')
                            .filter { it.isNotBlank() }
                            .map { parseAssign(it) ?: run { log("line ${n + 1}: cannot read '$it'"); null } }
                        on[name] = list.filterNotNull()
                    }
                    '=' in t -> read[t.substring(0, t.indexOf('=')).trim()] = parseValue(t.substring(t.indexOf('=') + 1))
                    else -> log("line ${n + 1}: cannot read '$t'")
                }
            }
            synchronized(lock) {
                refPatterns = refs
                cmdPatterns = cmds
                effects = on
                val changed = LinkedHashSet<String>()
                for ((name, v) in read) {
                    if (fromFile[name] != v) {
                        if (values[name] != v) changed += name
                        values[name] = v
                    }
                }
                fromFile = read
                return changed
            }
        }

        /** Presses [command]: applies its assignments; gives the datarefs that changed. */
        fun press(command: String): Set<String> = synchronized(lock) {
            val list = effects[command] ?: return emptySet()
            // Every right-hand side is read before anything is set.
            val planned = list.map { a ->
                a.target to when {
                    a.ref != null -> value(a.ref)
                    a.delta != null -> when (val old = value(a.target)) {
                        is Num -> Num(old.v + a.delta, old.whole && a.delta % 1.0 == 0.0)
                        is Arr -> Arr(old.v.map { it + a.delta }, old.whole && a.delta % 1.0 == 0.0)
                        is Text -> number(old.v)?.let { Num(it.v + a.delta, it.whole && a.delta % 1.0 == 0.0) } ?: old
                    }
                    else -> a.value!!
                }
            }
            val changed = LinkedHashSet<String>()
            for ((name, v) in planned) {
                if (values[name] != v) {
                    values[name] = v
                    changed += name
                    log("set $name=${show(v)}")
                }
            }
            changed
        }

        /** Answer to a lookup by names: the entries, or null when a name is unknown. */
        fun lookup(names: List<String>, commands: Boolean): JsonArray? = synchronized(lock) {
            val all = names.ifEmpty { if (commands) effects.keys.toList() else values.keys.toList() }
            val unknown = all.filter { if (commands) !isCommand(it) else !isDataref(it) }
            if (unknown.isNotEmpty()) {
                for (n in unknown) if (reported.add((if (commands) "c:" else "d:") + n))
                    log("unknown ${if (commands) "command" else "dataref"} $n")
                return null
            }
            JsonArray(all.map { n ->
                buildJsonObject {
                    if (commands) {
                        // Every command's description is given as empty text here, while X-Plane
                        // returns the command's own description for each entry.
                        put("id", cmdId(n)); put("name", n); put("description", "")
                    } else {
                        // An entry carries only id, name and value_type here; X-Plane's dataref
                        // entries also carry is_writable, so a client that reads that field finds
                        // it missing.
                        put("id", refId(n)); put("name", n); put("value_type", valueType(value(n)))
                    }
                }
            })
        }
    }

    // ---- WebSocket sessions ---------------------------------------------------------------

    private class Session(private val out: OutputStream) {
        val subscribed = LinkedHashSet<Long>()   // guarded by Sim.lock

        fun frame(opcode: Int, payload: ByteArray) = synchronized(this) {
            out.write(0x80 or opcode)                       // FIN, no extension bits
            val n = payload.size
            when {
                n < 126 -> out.write(n)                     // the server never masks
                n < 65536 -> { out.write(126); out.write(n ushr 8); out.write(n and 0xff) }
                else -> { out.write(127); for (s in 56 downTo 0 step 8) out.write(((n.toLong() ushr s) and 0xff).toInt()) }
            }
            out.write(payload)
            out.flush()
        }

        fun send(text: String) = try {
            frame(OP_TEXT, text.toByteArray(Charsets.UTF_8))
        } catch (_: IOException) {
        }
    }

    private const val OP_CONT = 0
    private const val OP_TEXT = 1
    private const val OP_BINARY = 2
    private const val OP_CLOSE = 8
    private const val OP_PING = 9
    private const val OP_PONG = 10
    private const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

    private lateinit var sim: Sim
    private var version = "12.1.4"
    private val sessions = CopyOnWriteArrayList<Session>()
    private val parser = Json { ignoreUnknownKeys = true }

    /** Sends the values of [names] to every session that subscribes to them. */
    private fun push(names: Set<String>) {
        if (names.isEmpty()) return
        for (s in sessions) {
            val data = synchronized(sim.lock) {
                names.mapNotNull { n -> sim.idOf(n)?.takeIf { it in s.subscribed }?.let { it to json(sim.value(n)) } }
            }
            if (data.isNotEmpty()) s.send(updateMessage(data))
        }
    }

    private fun updateMessage(data: List<Pair<Long, JsonElement>>): String = buildJsonObject {
        put("type", "dataref_update_values")
        putJsonObject("data") { for ((id, v) in data) put(id.toString(), v) }
    }.toString()

    /** Where the stand-in's lines go: stdout from main; a test may collect them. */
    @Volatile
    var log: (String) -> Unit = ::println
    private val clients = CopyOnWriteArrayList<Socket>()

    /** A running stand-in. [close] stops it and ends every connection, as X-Plane quitting does. */
    class Running internal constructor(val port: Int, private val server: ServerSocket, private val reader: Thread) : AutoCloseable {
        override fun close() {
            reader.interrupt()
            server.close()
            for (c in clients) try { c.close() } catch (_: IOException) {}
        }
    }

    /** Serves [file] on 127.0.0.1:[port] (0: any free port) on daemon threads; throws when the port is taken. */
    fun start(file: Path, port: Int = 8086, version: String = "12.1.4"): Running {
        this.version = version
        sim = Sim(file)
        sim.reload()
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress("127.0.0.1", port))
        log("X-Plane $version stand-in on 127.0.0.1:${server.localPort}, ${sim.datarefCount} datarefs and " +
            "${sim.commandCount} command entries from $file")
        val reader = Thread({
            try {
                while (true) {
                    Thread.sleep(200)
                    val changed = sim.reload() ?: continue
                    log("file read again: ${changed.size} datarefs changed")
                    push(changed)
                }
            } catch (_: InterruptedException) {
            }
        }, "file").apply { isDaemon = true }
        reader.start()
        Thread({
            try {
                while (true) {
                    val s = server.accept()
                    clients += s
                    Thread({ try { serve(s) } finally { clients -= s } }, "client").apply { isDaemon = true }.start()
                }
            } catch (_: IOException) {
            }
        }, "accept").apply { isDaemon = true }.start()
        return Running(server.localPort, server, reader)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val file = Paths.get(args.getOrNull(0) ?: "stubs/xplane-zibo.txt")
        val port = args.getOrNull(1)?.toIntOrNull() ?: 8086
        try {
            start(file, port, args.getOrNull(2) ?: version)
        } catch (e: IOException) {
            println("X-Plane stand-in: cannot listen on 127.0.0.1:$port: ${e.message}")
            exitProcess(1)
        }
        Thread.currentThread().join()   // the daemon threads serve until the process is stopped
    }

    // ---- HTTP -----------------------------------------------------------------------------

    /** Reads a request head (up to the blank line); null at the end of the stream. */
    private fun readHead(inp: InputStream): String? {
        val buf = ByteArrayOutputStream()
        var tail = 0
        while (true) {
            val b = inp.read()
            if (b < 0) return if (buf.size() == 0) null else throw EOFException()
            buf.write(b)
            tail = (tail shl 8) or b
            if (tail == 0x0d0a0d0a || (tail and 0xffff) == 0x0a0a) break
            if (buf.size() > 65536) throw IOException("request head too long")
        }
        return buf.toString(Charsets.ISO_8859_1)
    }

    private fun serve(sock: Socket) {
        try {
            sock.use {
                sock.tcpNoDelay = true
                val inp = BufferedInputStream(sock.getInputStream())
                val out = BufferedOutputStream(sock.getOutputStream())
                while (true) {
                    val head = readHead(inp) ?: return
                    val lines = head.split("\r\n", "\n").filter { it.isNotEmpty() }
                    val parts = lines.firstOrNull()?.split(' ') ?: return
                    val method = parts.getOrNull(0) ?: return
                    val target = parts.getOrNull(1) ?: return
                    val headers = lines.drop(1).mapNotNull { l ->
                        val c = l.indexOf(':')
                        if (c <= 0) null else l.substring(0, c).trim().lowercase() to l.substring(c + 1).trim()
                    }.toMap()
                    // A request body (none is expected) is read past.
                    headers["content-length"]?.toLongOrNull()?.let { n -> var left = n; while (left > 0) { val k = inp.skip(left); if (k <= 0) break; left -= k } }
                    val path = target.substringBefore('?')
                    val query = target.substringAfter('?', "")
                    if (headers["upgrade"]?.equals("websocket", ignoreCase = true) == true) {
                        if (method == "GET" && path == "/api/v2") return webSocket(headers, inp, out)
                        respond(out, 404, error("not_found", "no WebSocket at $path"), close = true)
                        return
                    }
                    val close = headers["connection"]?.contains("close", ignoreCase = true) == true
                    val (status, body) = if (method != "GET") 405 to error("method_not_allowed", method)
                        else route(path, query)
                    respond(out, status, body, close)
                    if (close) return
                }
            }
        } catch (_: IOException) {
        }
    }

    private fun error(code: String, message: String) = buildJsonObject {
        put("error_code", code); put("error_message", message)
    }.toString()

    /**
     * Only /api/capabilities and the two name lookups are answered here; any other path, such as
     * /api/v2/datarefs/{id}/value or /api/v2/datarefs/count, which X-Plane serves, gets a 404, and
     * every method but GET gets a 405, so reading or writing a single dataref over HTTP (GET or
     * PATCH on its value) cannot be tried against this server.
     */
    private fun route(path: String, query: String): Pair<Int, String> {
        val params = query.split('&').filter { it.isNotEmpty() }.map { p ->
            URLDecoder.decode(p.substringBefore('='), Charsets.UTF_8) to
                URLDecoder.decode(p.substringAfter('=', ""), Charsets.UTF_8)
        }
        val names = params.filter { it.first == "filter[name]" }.map { it.second }
        return when (path.trimEnd('/')) {
            "/api/capabilities" -> 200 to buildJsonObject {
                putJsonObject("api") { putJsonArray("versions") { add(JsonPrimitive("v1")); add(JsonPrimitive("v2")) } }
                putJsonObject("x-plane") { put("version", version) }
            }.toString()
            "/api/v2/datarefs", "/api/v2/commands" -> {
                val commands = path.trimEnd('/').endsWith("commands")
                val data = sim.lookup(names, commands)
                if (data == null) 404 to error("${if (commands) "command" else "dataref"}_not_found", "unknown name among ${names.size}")
                else 200 to buildJsonObject { put("data", data) }.toString()
            }
            else -> 404 to error("not_found", path)
        }
    }

    private fun respond(out: OutputStream, status: Int, body: String, close: Boolean) {
        val reason = when (status) { 200 -> "OK"; 404 -> "Not Found"; 405 -> "Method Not Allowed"; else -> "Error" }
        val b = body.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $status $reason\r\n" +
            "Content-Type: application/json\r\n" +
            "Content-Length: ${b.size}\r\n" +
            (if (close) "Connection: close\r\n" else "") +
            "\r\n"
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.write(b)
        out.flush()
    }

    // ---- WebSocket (RFC 6455) -------------------------------------------------------------

    private fun webSocket(headers: Map<String, String>, inp: InputStream, out: OutputStream) {
        val key = headers["sec-websocket-key"]
        if (key == null || headers["sec-websocket-version"] != "13") {
            respond(out, 400, error("bad_request", "not a WebSocket version 13 handshake"), close = true)
            return
        }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + WS_GUID).toByteArray(Charsets.ISO_8859_1)))
        out.write(("HTTP/1.1 101 Switching Protocols\r\n" +
            "Upgrade: websocket\r\n" +
            "Connection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        out.flush()
        val session = Session(out)
        sessions += session
        log("websocket open")
        try {
            val message = ByteArrayOutputStream()
            var messageOp = -1
            while (true) {
                val b0 = inp.read()
                if (b0 < 0) break
                val b1 = readByte(inp)
                val fin = b0 and 0x80 != 0
                val op = b0 and 0x0f
                var len = (b1 and 0x7f).toLong()
                if (len == 126L) len = readLong(inp, 2) else if (len == 127L) len = readLong(inp, 8)
                if (b1 and 0x80 == 0) {                 // a client must mask its frames
                    session.frame(OP_CLOSE, closePayload(1002, "unmasked frame"))
                    break
                }
                if (len > 16L shl 20) {
                    session.frame(OP_CLOSE, closePayload(1009, "message too big"))
                    break
                }
                val mask = readBytes(inp, 4)
                val payload = readBytes(inp, len.toInt())
                for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
                when (op) {
                    OP_PING -> session.frame(OP_PONG, payload)
                    OP_PONG -> {}
                    OP_CLOSE -> {
                        // The close is answered with the client's status code.
                        session.frame(OP_CLOSE, payload.copyOf(minOf(2, payload.size)))
                        break
                    }
                    OP_TEXT, OP_BINARY, OP_CONT -> {
                        if (op != OP_CONT) { message.reset(); messageOp = op }
                        message.write(payload)
                        if (fin) {
                            if (messageOp == OP_TEXT) received(session, message.toString(Charsets.UTF_8))
                            message.reset()
                        }
                    }
                    else -> {
                        session.frame(OP_CLOSE, closePayload(1002, "unknown opcode $op"))
                        break
                    }
                }
            }
        } catch (_: IOException) {
        } finally {
            sessions -= session
            log("websocket closed")
        }
    }

    private fun closePayload(code: Int, reason: String) =
        byteArrayOf((code ushr 8).toByte(), code.toByte()) + reason.toByteArray(Charsets.UTF_8)

    private fun readByte(inp: InputStream): Int = inp.read().also { if (it < 0) throw EOFException() }

    private fun readLong(inp: InputStream, n: Int): Long {
        var v = 0L
        repeat(n) { v = (v shl 8) or readByte(inp).toLong() }
        return v
    }

    private fun readBytes(inp: InputStream, n: Int): ByteArray {
        val b = ByteArray(n)
        var off = 0
        while (off < n) {
            val k = inp.read(b, off, n - off)
            if (k < 0) throw EOFException()
            off += k
        }
        return b
    }

    // ---- requests over the WebSocket ------------------------------------------------------

    private fun result(s: Session, reqId: JsonElement?, error: String? = null) = s.send(buildJsonObject {
        reqId?.let { put("req_id", it) }
        put("type", "result")
        put("success", error == null)
        if (error != null) { put("error_code", "invalid_request"); put("error_message", error) }
    }.toString())

    /**
     * Only the id of each entry is read, so an index list in a subscribe entry is ignored and
     * whole array values are always sent, whereas X-Plane then sends only the requested elements.
     */
    private fun ids(list: JsonElement?): List<Long>? = (list as? JsonArray)?.mapNotNull {
        ((it as? JsonObject)?.get("id") as? JsonPrimitive)?.longOrNull
    }

    private fun received(s: Session, text: String) {
        val o = try {
            parser.parseToJsonElement(text) as? JsonObject
        } catch (_: Exception) {
            null
        }
        if (o == null) {
            log("websocket: not a JSON object: $text")
            return
        }
        val reqId = o["req_id"]
        val params = o["params"] as? JsonObject
        // Only three message types are handled; any other, including dataref_set_values, which
        // X-Plane accepts, gets an error result here and changes no value.
        when (val type = (o["type"] as? JsonPrimitive)?.contentOrNull) {
            "dataref_subscribe_values" -> {
                val ids = ids(params?.get("datarefs")) ?: return result(s, reqId, "params.datarefs must be a list")
                val (known, unknown) = synchronized(sim.lock) {
                    val (k, u) = ids.partition { sim.refName(it) != null }
                    s.subscribed += k
                    k.map { it to json(sim.value(sim.refName(it)!!)) } to u
                }
                log("subscribe ${known.size} datarefs")
                result(s, reqId, if (unknown.isEmpty()) null else "unknown dataref ids $unknown")
                if (known.isNotEmpty()) s.send(updateMessage(known))
            }
            "dataref_unsubscribe_values" -> {
                val refs = params?.get("datarefs")
                if ((refs as? JsonPrimitive)?.contentOrNull == "all") {
                    synchronized(sim.lock) { s.subscribed.clear() }
                    log("unsubscribe all")
                    result(s, reqId)
                } else {
                    val ids = ids(refs) ?: return result(s, reqId, "params.datarefs must be a list or \"all\"")
                    synchronized(sim.lock) { s.subscribed -= ids.toSet() }
                    log("unsubscribe ${ids.size} datarefs")
                    result(s, reqId)
                }
            }
            "command_set_is_active" -> {
                val list = (params?.get("commands") as? JsonArray)?.mapNotNull { it as? JsonObject }
                    ?: return result(s, reqId, "params.commands must be a list")
                val changed = LinkedHashSet<String>()
                var bad: String? = null
                for (c in list) {
                    val id = (c["id"] as? JsonPrimitive)?.longOrNull
                    val name = id?.let { synchronized(sim.lock) { sim.cmdName(it) } }
                    val active = (c["is_active"] as? JsonPrimitive)?.booleanOrNull
                    if (name == null || active == null) {
                        bad = "unknown command id $id or no is_active"
                        continue
                    }
                    val duration = (c["duration"] as? JsonPrimitive)?.doubleOrNull
                    log("command $name $active" + (duration?.let { " $it" } ?: ""))
                    // A press applies the command's assignments once, and a release changes
                    // nothing; duration is only printed and never releases the command, unlike
                    // X-Plane, which holds a command with a duration active for that long.
                    if (active) changed += sim.press(name)
                }
                result(s, reqId, bad)
                push(changed)
            }
            else -> result(s, reqId, "unknown type $type")
        }
    }
}
