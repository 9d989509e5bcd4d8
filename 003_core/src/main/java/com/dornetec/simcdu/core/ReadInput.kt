package com.dornetec.simcdu.core

import java.io.InputStream
import java.net.Socket

// Returns the socket's input stream.
internal suspend fun inputStreamOf(sock: Socket): InputStream = sock.getInputStream()
