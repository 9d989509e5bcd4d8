package com.dornetec.simcdu.core

/** A VOR with its frequency and geographic position. */
private class Vor(val ident: String, val freq: String, val pos: DemoNav.Point)
