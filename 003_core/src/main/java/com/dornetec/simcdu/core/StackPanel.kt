package com.dornetec.simcdu.core

/** A panel for one RCP side; nav selects the nav panel instead of the radio panel. */
data class StackPanel(val side: RcpSide, val nav: Boolean = false)
