/*
 * Closes a socket, swallowing IOException so cleanup paths never raise it.
 */
package com.dornetec.simcdu.core

import java.io.IOException
import java.net.Socket

internal suspend fun closeSocketQuietly(sock: Socket) {
    try { sock.close() } catch (_: IOException) {}
}
