/*
 * Connects on the client's IO context. If the connection is still current afterwards, it starts
 * the writer, signals readiness, then runs the read loop in this coroutine.
 */
package com.dornetec.simcdu.core

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

// Opens the TCP connection, then starts the writer and the read loop.
internal suspend fun openConnection(client: PsxClient, c: PsxClient.Conn, name: String, port: Int) {
    val sock = c.socket
    try {
        withContext(client.io) { connectSocket(sock, name, port, client) }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation propagates instead of being reported as a connect failure.
        throw e
    } catch (e: Exception) {
        withContext(client.io) { closeSocketQuietly(sock) }
        // Only report the failure when this connection is still the current one.
        if (c === client.connection) client.fail("Failed: ${e.message ?: e.javaClass.simpleName}")
        return
    }
    // This connection was superseded while connecting; do not start the writer or run onReady.
    if (c !== client.connection) return
    // Marked as writing before the writer is started, so the flag is already set when the writer
    // runs.
    c.writing = true
    client.startWriter(c, sock)
    client.onReady()
    // Start the read loop.
    client.readLoop(c, sock)
}
