/*
 * Returned by Rcp777Geometry.control to tell which button or knob a point hits.
 */
package com.dornetec.simcdu.core

// A control on the radio control panel face: a button or a knob.
sealed interface RcpControl {
    data class Button(val button: RcpButton) : RcpControl
    data class Knob(val knob: RcpKnob) : RcpControl
}
