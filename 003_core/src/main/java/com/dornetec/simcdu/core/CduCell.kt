package com.dornetec.simcdu.core

/** One character cell of the simulated CDU screen. */
data class CduCell(
    val char: Char = ' ',
    val big: Boolean = true,
    val colour: CduColour = CduColour.GREEN,
    val highlight: Boolean = false,
    val inverse: Boolean = false,
)
