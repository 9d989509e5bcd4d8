package com.dornetec.simcdu.core

/** Abeam status: bearing, distance, distance to go and an optional prediction. */
private class Abeam(val brg: Int, val dist: Int, val dtg: Double, val pred: DemoFlight.Prediction?)
