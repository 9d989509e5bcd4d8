/*
 * Defines the contract every adapter keeps: start it with a state callback, pass it input events,
 * then stop it.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.SimCdu

/**
 * Common surface of every simulator adapter.
 */
interface Adapter {
    /** Name of the sim behind this adapter. */
    val name: String

    /** Start the adapter; [onState] is called with each new snapshot. */
    fun start(onState: (AircraftState) -> Unit)

    fun key(e: SimCdu.KeyEvent)

    /**
     * Radio and NAV handlers default to doing nothing, so an adapter without those panels ignores
     * that input.
     */
    fun radioKey(e: SimCdu.RadioKeyEvent) {}

    fun radioKnob(e: SimCdu.RadioKnobEvent) {}

    fun navKey(e: SimCdu.NavKeyEvent) {}

    fun navKnob(e: SimCdu.NavKnobEvent) {}

    fun stop()
}
