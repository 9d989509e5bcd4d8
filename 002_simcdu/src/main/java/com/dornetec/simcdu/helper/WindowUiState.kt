/*
 * Holds three Compose-observable window flags, all starting false; composables that read one
 * recompose whenever it is assigned.
 */
package com.dornetec.simcdu.helper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Window UI toggles. */
class WindowUiState {
    var landscape by mutableStateOf(false)
    var settingsOpen by mutableStateOf(false)
    var fullScreen by mutableStateOf(false)
}
