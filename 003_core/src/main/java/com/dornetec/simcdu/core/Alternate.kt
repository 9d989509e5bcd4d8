package com.dornetec.simcdu.core

/** An alternate airport with its distance, ETA and fuel. */
data class Alternate(val ident: String, val dist: Double, val eta: Double, val fuel: Double)
