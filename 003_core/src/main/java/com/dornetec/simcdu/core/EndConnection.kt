package com.dornetec.simcdu.core

// Closes the connection's socket. Closing the socket unblocks any blocking InputStream.read().
internal suspend fun endConnection(c: PsxClient.Conn) = closeSocketQuietly(c.socket)
