/*
 * Drains the connection's outbox to the socket, flushing after each line. Every exit path closes
 * the socket, and only non-IO errors escape.
 */
package com.dornetec.simcdu.core

import java.io.IOException
import java.net.Socket

// TCP writer: writes each outbox line followed by a newline. The socket is closed when the
// outbox ends, when writing fails, or on any other error (which is rethrown).
internal suspend fun writeLoop(sock: Socket, c: PsxClient.Conn) {
    try {
        val out = sock.getOutputStream()
        for (line in c.outbox) {
            // Encoded as UTF-8, Kotlin's default for toByteArray; a line that itself contains a
            // newline reaches the peer as several lines.
            out.write((line + "\n").toByteArray())
            out.flush()
        }
        closeSocketQuietly(sock)   // outbox closed
    } catch (e: IOException) {
        closeSocketQuietly(sock)   // write failed
    } catch (e: Throwable) {
        closeSocketQuietly(sock)
        throw e
    }
}
