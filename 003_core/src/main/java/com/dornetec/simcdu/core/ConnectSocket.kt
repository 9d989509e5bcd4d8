/*
 * Sets low-latency socket options, connects, then lets the client apply further configuration.
 */
package com.dornetec.simcdu.core

import java.net.InetSocketAddress
import java.net.Socket

internal suspend fun connectSocket(sock: Socket, name: String, port: Int, client: PsxClient) {
    sock.tcpNoDelay = true            // disable Nagle
    sock.keepAlive = true
    // Throws if the connect timeout elapses first.
    sock.connect(InetSocketAddress(name, port), client.connectTimeoutMs)
    client.configureSocket(sock)
}
