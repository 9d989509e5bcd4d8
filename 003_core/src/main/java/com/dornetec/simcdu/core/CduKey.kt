/*
 * Every key of every CDU keyboard (737, 747, 777 and CJ4): digits, letters, the line select keys
 * and the named function keys. The wire ID of each key is in SimCduProtocol.
 */
package com.dornetec.simcdu.core

sealed class CduKey {
    data class Digit(val d: Int) : CduKey()
    data class Letter(val c: Char) : CduKey()
    /** Left line select key 1–6, counted from the top. */
    data class Lsk(val n: Int) : CduKey()
    /** Right line select key 1–6, counted from the top. */
    data class Rsk(val n: Int) : CduKey()

    data object Menu : CduKey()
    data object NavRad : CduKey()
    data object InitRef : CduKey()
    data object Rte : CduKey()
    data object DepArr : CduKey()
    data object Atc : CduKey()
    data object Vnav : CduKey()
    data object Fix : CduKey()
    data object Legs : CduKey()
    data object Hold : CduKey()
    data object FmcComm : CduKey()
    data object Prog : CduKey()
    data object Clb : CduKey()
    data object Crz : CduKey()
    data object Des : CduKey()
    data object N1Limit : CduKey()
    data object Altn : CduKey()
    data object Idx : CduKey()
    data object Fpln : CduKey()
    data object Perf : CduKey()
    data object DsplMenu : CduKey()
    data object MfdAdv : CduKey()
    data object MfdData : CduKey()
    data object Dir : CduKey()
    data object Msg : CduKey()
    data object Tun : CduKey()
    data object Exec : CduKey()
    data object Clr : CduKey()
    data object Del : CduKey()
    data object Space : CduKey()
    data object Slash : CduKey()
    data object Dot : CduKey()
    data object PlusMinus : CduKey()
    data object PrevPage : CduKey()
    data object NextPage : CduKey()

    /** The key's number in the keyboard register (`Qh<keyboard>=<code>`): its place in [ALL_CDU_KEYS]. */
    val code: Int get() = ALL_CDU_KEYS.indexOf(this)

    /** CLR acts on how long it is held (a long press clears the whole scratchpad). */
    val isHoldable: Boolean get() = this == Clr

    companion object
}
