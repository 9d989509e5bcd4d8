package com.dornetec.simcdu.core

/** The NAV tab title for a device: LEFT RCP = NAV 1, RIGHT RCP = NAV 2. */
val RcpSide.navTitle: String
    get() = if (this == RcpSide.RIGHT) "NAV 2" else "NAV 1"
