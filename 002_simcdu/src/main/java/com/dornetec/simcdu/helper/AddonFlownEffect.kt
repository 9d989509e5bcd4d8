/*
 * Records the current addon paired with the current aircraft. A null addon leaves the earlier
 * record untouched, so the last seen addon persists.
 */
package com.dornetec.simcdu.helper

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Remembers the addon that served this session, together with its aircraft. */
class AddonFlownEffect(
    private val state: State<AircraftState>,
    private val flown: MutableState<Pair<String, String?>?>,
) {
    suspend fun run() {
        state.value.addon?.let { a -> flown.value = a to state.value.aircraft }
    }
}
