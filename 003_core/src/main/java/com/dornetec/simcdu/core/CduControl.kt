/*
 * A closed set of CDU inputs, so a when over CduControl can be exhaustive without an else branch.
 */
package com.dornetec.simcdu.core

/**
 * A CDU control input: a key press, the brightness knob, or the BRT up/down buttons.
 */
sealed interface CduControl {
    data class Key(val key: CduKey) : CduControl
    data object Knob : CduControl
    data object BrtUp : CduControl

    data object BrtDown : CduControl

}
