package com.dornetec.simcdu.core

/** A device tuned on a NAV receiver. */
private class Tuned(
    val freq: String,
    val ident: String,
    val mode: String,
    val pos: DemoNav.Point?
)
