package com.dornetec.simcdu.core

/** Monotonic clock source (System.nanoTime). */
internal val nanoTimeClock: () -> Long = System::nanoTime
