/*
 * Closed set of connection states whose label gives display text; a Failed state shows its own
 * reason string verbatim.
 */
package com.dornetec.simcdu.core

sealed interface ConnState {
    data object Disconnected : ConnState
    data object Connecting : ConnState
    data object Connected : ConnState
    data class Failed(val why: String) : ConnState

    val label: String
        get() = when (this) {
            is Disconnected -> "Disconnected"
            is Connecting -> "Connecting…"
            is Connected -> "Connected"
            is Failed -> why
        }
}
