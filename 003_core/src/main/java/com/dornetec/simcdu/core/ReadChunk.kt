package com.dornetec.simcdu.core

import java.io.InputStream

// Returns bytes read, or -1 at end of stream.
internal suspend fun readChunk(input: InputStream, buf: ByteArray): Int = input.read(buf)
