/*
 * Shared key rules and glow levels for Setup and the menus: which CDU keys count as mode keys, and
 * which open Setup when held.
 */
package com.dornetec.simcdu.core

/**
 * The CRT text-glow levels, 0 (off) to 6 (heaviest).
 */
val CRT_GLOW_LEVELS: List<Int> = (0..6).toList()

/**
 * The mode keys that open menu pages.
 */
fun CduKey.isModeKey(): Boolean = when (this) {
    // Only the keys named here return true; any other CduKey falls to false, so a new mode key
    // must be added to this list.
    CduKey.Menu, CduKey.NavRad, CduKey.InitRef, CduKey.Rte,
    CduKey.DepArr, CduKey.Atc, CduKey.Vnav, CduKey.Fix,
    CduKey.Legs, CduKey.Hold, CduKey.FmcComm, CduKey.Prog, CduKey.Clb,
    CduKey.Crz, CduKey.Des, CduKey.N1Limit, CduKey.Altn,
    CduKey.Idx, CduKey.Fpln, CduKey.Perf, CduKey.DsplMenu,
    CduKey.MfdAdv, CduKey.MfdData, CduKey.Dir, CduKey.Msg, CduKey.Tun -> true
    else -> false
}

/**
 * The keys that open Setup when held.
 */
val CduKey.opensSetupWhenHeld: Boolean get() = this == CduKey.InitRef || this == CduKey.Idx
