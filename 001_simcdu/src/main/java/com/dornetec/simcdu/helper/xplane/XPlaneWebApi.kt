/*
 * Client of X-Plane 12's built-in web API (v2) on the local machine. REST gives the sim version
 * and turns dataref and command names into the numeric ids of this session; the WebSocket
 * subscribes to dataref values, which arrive as dataref_update_values messages, and presses and
 * releases commands. Values are handed over as raw JSON; the companion decodes them.
 */
package com.dornetec.simcdu.helper.xplane

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * One session with X-Plane's web API on [port]. [onValues] gets each batch of changed values
 * (dataref id → value) and [onClosed] a reason when the WebSocket ends without [close]; both run
 * on the WebSocket's thread.
 */
class XPlaneWebApi(
    private val port: Int = 8086,
    private val onValues: (Map<Long, JsonElement>) -> Unit,
    private val onClosed: (String) -> Unit,
) {
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()
    private val base = "http://127.0.0.1:$port/api"
    private val reqId = AtomicLong()

    @Volatile
    private var ws: WebSocket? = null
    // Set by close(), so a close we asked for is not reported as a lost connection.
    @Volatile
    private var closing = false

    val isOpen: Boolean
        get() = ws?.let { !closing && !it.isInputClosed && !it.isOutputClosed } == true

    /** The running X-Plane's version, or null when nothing answers on the port. */
    fun version(): String? {
        val o = try {
            val r = http.send(get("$base/capabilities"), HttpResponse.BodyHandlers.ofString())
            if (r.statusCode() != 200) return null
            json.parseToJsonElement(r.body()).jsonObject
        } catch (_: Exception) {
            return null
        }
        return (o["x-plane"] as? JsonObject)?.get("version")?.jsonPrimitive?.contentOrNull ?: ""
    }

    /**
     * Ids of the datarefs (or with [commands], the commands) among [names] that X-Plane knows,
     * by name. Names it doesn't know are left out.
     */
    fun lookup(names: Collection<String>, commands: Boolean = false): Map<String, Long> {
        val out = HashMap<String, Long>()
        // A name X-Plane doesn't know fails its whole request (404), so such a batch is asked
        // again name by name.
        for (batch in names.distinct().chunked(40)) {
            val found = query(batch, commands)
            if (found != null) out += found
            else if (batch.size > 1) for (n in batch) query(listOf(n), commands)?.let { out += it }
        }
        return out
    }

    // One filtered list request; null when X-Plane refuses it.
    private fun query(names: List<String>, commands: Boolean): Map<String, Long>? {
        val what = if (commands) "commands" else "datarefs"
        val filter = names.joinToString("&") { "filter[name]=" + URLEncoder.encode(it, Charsets.UTF_8) }
        val r = http.send(get("$base/v2/$what?$filter"), HttpResponse.BodyHandlers.ofString())
        if (r.statusCode() != 200) return null
        val data = json.parseToJsonElement(r.body()).jsonObject["data"]?.jsonArray ?: return emptyMap()
        return data.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val name = o["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val id = o["id"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
            name to id
        }.toMap()
    }

    private fun get(url: String): HttpRequest =
        HttpRequest.newBuilder(URI.create(url))
            .header("Accept", "application/json")
            .timeout(Duration.ofSeconds(5))
            .GET().build()

    /** Opens the WebSocket; throws when X-Plane doesn't take it. */
    fun connect() {
        val listener = object : WebSocket.Listener {
            private val text = StringBuilder()

            override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                // Messages may arrive in pieces; they are joined before parsing.
                text.append(data)
                if (last) {
                    val message = text.toString()
                    text.setLength(0)
                    received(message)
                }
                webSocket.request(1)
                return null
            }

            override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
                if (!closing) onClosed("closed ($statusCode${if (reason.isEmpty()) "" else " $reason"})")
                return null
            }

            override fun onError(webSocket: WebSocket, error: Throwable) {
                if (!closing) onClosed("lost: $error")
            }
        }
        ws = http.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .buildAsync(URI.create("ws://127.0.0.1:$port/api/v2"), listener)
            .get(5, TimeUnit.SECONDS)
    }

    private fun received(message: String) {
        val o = try {
            json.parseToJsonElement(message).jsonObject
        } catch (_: Exception) {
            return
        }
        // Results of our requests are not waited for; only value updates are passed on.
        if (o["type"]?.jsonPrimitive?.contentOrNull != "dataref_update_values") return
        val data = o["data"] as? JsonObject ?: return
        val values = data.entries.mapNotNull { (k, v) -> k.toLongOrNull()?.let { it to v } }.toMap()
        if (values.isNotEmpty()) onValues(values)
    }

    /** Subscribes to the values of the datarefs with these [ids]; adds to earlier subscriptions. */
    fun subscribe(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        request("dataref_subscribe_values") {
            putJsonArray("datarefs") { for (id in ids) addJsonObject { put("id", id) } }
        }
    }

    fun unsubscribeAll() {
        request("dataref_unsubscribe_values") { put("datarefs", "all") }
    }

    /**
     * Presses ([active]) or releases a command. With a [duration] (seconds) X-Plane releases it
     * by itself; 0 is a press and an immediate release.
     */
    fun setCommand(id: Long, active: Boolean, duration: Double? = null) {
        request("command_set_is_active") {
            putJsonArray("commands") {
                addJsonObject {
                    put("id", id)
                    put("is_active", active)
                    if (active && duration != null) put("duration", duration)
                }
            }
        }
    }

    /** One press and release of a command. */
    fun triggerCommand(id: Long) = setCommand(id, true, 0.0)

    // Sends one request; one at a time, since the JDK's WebSocket takes no second send while one
    // is pending.
    private fun request(type: String, params: JsonObjectBuilder.() -> Unit) {
        val s = ws ?: throw IllegalStateException("not connected")
        val msg = buildJsonObject {
            put("req_id", reqId.incrementAndGet())
            put("type", type)
            putJsonObject("params", params)
        }
        synchronized(this) {
            s.sendText(msg.toString(), true).get(5, TimeUnit.SECONDS)
        }
    }

    fun close() {
        closing = true
        val s = ws ?: return
        ws = null
        try {
            s.sendClose(WebSocket.NORMAL_CLOSURE, "").get(1, TimeUnit.SECONDS)
        } catch (_: Exception) {
        }
        s.abort()
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * A text dataref: X-Plane sends byte datarefs as base64, and their bytes come back one
         * char each (Latin-1), up to the first NUL. Other values give their JSON text; none gives "".
         */
        fun text(v: JsonElement?): String = when {
            v == null -> ""
            v is JsonPrimitive && !v.isString -> v.content
            else -> String(bytes(v), Charsets.ISO_8859_1).substringBefore('\u0000')
        }

        /** A number; an array gives its first element, anything else 0. */
        fun number(v: JsonElement?): Double = when (v) {
            is JsonPrimitive -> v.doubleOrNull ?: v.booleanOrNull?.let { if (it) 1.0 else 0.0 } ?: 0.0
            is JsonArray -> number(v.firstOrNull())
            else -> 0.0
        }

        /** The bytes of a byte dataref (base64) or of an array of numbers; anything else is empty. */
        fun bytes(v: JsonElement?): ByteArray = when {
            v is JsonPrimitive && v.isString -> try {
                Base64.getDecoder().decode(v.content)
            } catch (_: IllegalArgumentException) {
                ByteArray(0)
            }
            v is JsonArray -> ByteArray(v.size) { number(v[it]).toInt().toByte() }
            else -> ByteArray(0)
        }
    }
}
