/*
 * Changes the active settings profile only when a profile is wanted and it differs from the active
 * one. It saves the current window bounds, activates the profile, and then applies the newly
 * active profile's window layout.
 */
package com.dornetec.simcdu.helper

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

/** Switches to the wanted settings profile and applies its window layout. */
class WindowProfileSwitch(
    private val wanted: String?,
    private val settings: HelperSettings,
    private val floating: SavedBounds,
    private val windowState: WindowState,
    private val ui: WindowUiState,
    private val placementBeforeFull: MutableState<WindowPlacement>,
) {
    suspend fun run() {
        if (wanted != null && wanted != settings.activeProfile) {
            saveWindow(floating, settings, windowState)             // old profile's bounds first
            settings.activate(wanted)
            applyWindow(settings, floating, ui, windowState, placementBeforeFull)
        }
    }
}
