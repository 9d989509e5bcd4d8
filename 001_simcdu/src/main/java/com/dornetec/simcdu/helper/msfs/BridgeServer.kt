/*
 * A small WebSocket server for the bridge to the CJ4 FMC, handing on to Java-WebSocket. Every
 * client gets one Connection object for its whole life, so callers can compare connections by
 * identity and keep their own tag on each. Text messages and closes are passed to the two
 * callbacks; start() returns only once the port is bound, and throws when it can't be.
 */
package com.dornetec.simcdu.helper.msfs

import org.java_websocket.WebSocket
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * WebSocket server on [port] of the loopback interface.
 */
class BridgeServer(
    private val port: Int,
    private val onMessage: (Connection, String) -> Unit,
    private val onClosed: (Connection) -> Unit,
    private val log: (String) -> Unit = {},
) {
    /** One client connection. [tag] is free for the caller's use; it starts as null. */
    class Connection internal constructor(private val socket: WebSocket) {
        @Volatile
        var tag: Any? = null

        /** Sends one text message; a connection that has already closed drops it. */
        fun send(text: String) {
            try {
                socket.send(text)
            } catch (_: WebsocketNotConnectedException) {
            }
        }
    }

    // Released by onStart, or by onError without a connection (the bind failed).
    private val started = CountDownLatch(1)
    @Volatile
    private var failure: Exception? = null

    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            conn.setAttachment(Connection(conn))
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            conn.getAttachment<Connection>()?.let(onClosed)
        }

        override fun onMessage(conn: WebSocket, message: String) {
            conn.getAttachment<Connection>()?.let { onMessage(it, message) }
        }

        override fun onError(conn: WebSocket?, ex: Exception) {
            if (conn == null) {
                failure = ex
                started.countDown()
            } else {
                log("CJ4 bridge: ${ex.message}")
            }
        }

        override fun onStart() {
            started.countDown()
        }
    }.apply {
        isReuseAddr = true
        isDaemon = true
    }

    /** Binds the port and starts serving; throws when the port can't be bound. */
    fun start() {
        server.start()
        if (!started.await(5, TimeUnit.SECONDS)) throw IllegalStateException("port $port: no answer")
        failure?.let { throw it }
    }

    fun stop() {
        try {
            server.stop(1000)
        } catch (_: InterruptedException) {
        }
    }
}
