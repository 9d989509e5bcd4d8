/*
 * Translates CDU keys to the string IDs sent over the wire and back again. A master list names
 * every key that can be sent, an extension property gives each key its ID, and a lazily built map
 * inverts that property for incoming IDs. The two directions only agree for keys that appear in
 * the list: a key left out of it still gets an ID but cannot be resolved from one.
 */
package com.dornetec.simcdu.core

import com.dornetec.simcdu.core.CduKey.*

/** Every key that can be sent, each with its own wire ID. */
val ALL_CDU_KEYS: List<CduKey> = buildList {
    for (d in 0..9) add(CduKey.Digit(d))
    for (c in 'A'..'Z') add(CduKey.Letter(c))
    // The loops yield 10 digits, 26 letters and 6 left plus 6 right select keys, 48 in all; the 35
    // named keys bring the list to 83.
    for (n in 1..6) { add(CduKey.Lsk(n)); add(CduKey.Rsk(n)) }
    addAll(listOf(
        Space, Del, Slash, Clr, Exec, Menu, NavRad, PrevPage, NextPage,
        InitRef, Rte, DepArr, Atc, Vnav, Fix, Legs, Hold, FmcComm,
        Prog, Dot, PlusMinus, Clb, Crz, Des, N1Limit, Altn, Idx,
        Fpln, Perf, DsplMenu, MfdAdv, MfdData, Dir, Msg, Tun,
    ))
}

/**
 * Digits and letters map to their single character, so Digit(7) gives "7". Select keys take a side
 * prefix, so Lsk(3) gives "L3" and Rsk(3) gives "R3".
 */
val CduKey.wireId: String
    get() = when (this) {
        is CduKey.Digit -> d.toString()
        is CduKey.Letter -> c.toString()
        is CduKey.Lsk -> "L$n"
        is CduKey.Rsk -> "R$n"
        Space -> "SP"
        Del -> "DEL"
        Slash -> "SLASH"
        Clr -> "CLR"
        Exec -> "EXEC"
        Menu -> "MENU"
        NavRad -> "NAVRAD"
        PrevPage -> "PREV"
        NextPage -> "NEXT"
        InitRef -> "INITREF"
        Rte -> "RTE"
        DepArr -> "DEPARR"
        Atc -> "ATC"
        Vnav -> "VNAV"
        Fix -> "FIX"
        Legs -> "LEGS"
        Hold -> "HOLD"
        FmcComm -> "FMCCOMM"
        Prog -> "PROG"
        Dot -> "DOT"
        PlusMinus -> "PLUSMINUS"
        Clb -> "CLB"
        Crz -> "CRZ"
        Des -> "DES"
        N1Limit -> "N1LIMIT"
        Altn -> "ALTN"
        Idx -> "IDX"
        Fpln -> "FPLN"
        Perf -> "PERF"
        DsplMenu -> "DSPLMENU"
        MfdAdv -> "MFDADV"
        MfdData -> "MFDDATA"
        Dir -> "DIR"
        Msg -> "MSG"
        Tun -> "TUN"
    }

/**
 * Built on the first lookup; associateBy keeps the last key if two share an ID.
 */
private val KEYS_BY_WIRE_ID: Map<String, CduKey> by lazy {
    ALL_CDU_KEYS.associateBy { it.wireId }
}

/** Resolve a wire ID to a key (null if unknown). */
fun CduKey.Companion.fromWireId(id: String): CduKey? = KEYS_BY_WIRE_ID[id]
