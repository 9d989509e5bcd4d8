/*
 * Holds window toggles as Compose state, so composables reading them recompose on change.
 */
package com.dornetec.simcdu.helper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** UI-only toggles of the app window. */
class WindowUiState {
    var fullScreen by mutableStateOf(false)
    var landscape by mutableStateOf(false)
}
