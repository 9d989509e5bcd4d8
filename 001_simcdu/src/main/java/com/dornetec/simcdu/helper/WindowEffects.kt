/*
 * Coroutine helpers that keep a Compose desktop window in step with WindowUiState.
 * collectFloatingBounds keeps the last floating position and size in SavedBounds. syncFullscreen
 * reads those bounds when leaving fullscreen and uses placementBeforeFull to choose between
 * maximized and floating. The remaining helpers clear shown on minimize and raise the window while
 * it is shown.
 */
package com.dornetec.simcdu.helper

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import java.awt.Window

import kotlinx.coroutines.delay

suspend fun collectFloatingBounds(
    windowState: WindowState,
    floating: SavedBounds,
) {
    // Emits whenever placement, position or size changes; values seen while maximized or
    // fullscreen are skipped, so the saved floating bounds stay as they were before.
    snapshotFlow { Triple(windowState.placement, windowState.position, windowState.size) }
        .collect { (placement, position, size) ->
            if (placement == WindowPlacement.Floating) {
                floating.position = position
                floating.size = size
            }
        }
}

suspend fun syncFullscreen(
    ui: WindowUiState,
    windowState: WindowState,
    floating: SavedBounds,
    placementBeforeFull: MutableState<WindowPlacement>,
    awtWindow: MutableState<Window?>,
) {
    if (ui.fullScreen) {
        // Without this check, a repeated call while already fullscreen would overwrite the saved
        // placement with Fullscreen.
        if (windowState.placement != WindowPlacement.Fullscreen)
            placementBeforeFull.value = windowState.placement
        windowState.placement = WindowPlacement.Fullscreen
    } else if (windowState.placement == WindowPlacement.Fullscreen) {
        // Captured before placement changes, because switching to Floating lets
        // collectFloatingBounds overwrite floating with the window's current size.
        val savedPosition = floating.position
        val savedSize = floating.size
        windowState.placement = if (placementBeforeFull.value == WindowPlacement.Maximized)
            WindowPlacement.Maximized else WindowPlacement.Floating
        if (windowState.placement == WindowPlacement.Floating) {
            delay(300)
            awtWindow.value?.let { w ->
                val x = (savedPosition as? WindowPosition.Absolute)?.x?.value?.toInt() ?: w.x
                val y = (savedPosition as? WindowPosition.Absolute)?.y?.value?.toInt() ?: w.y
                val width  = if (savedSize.isSpecified) savedSize.width.value.toInt() else w.width
                val height = if (savedSize.isSpecified) savedSize.height.value.toInt() else w.height
                // Apply a different size first so the final bounds are really set again
                w.setBounds(x, y, width + 1, height)
                w.setBounds(x, y, width, height)
            }
        }
    }
}

suspend fun refreshWindowsStartup() = WindowsStartup.refresh()

/**
 * This only ever sets shown to false and never back to true.
 */
suspend fun collectMinimized(windowState: WindowState, shown: MutableState<Boolean>) =
    snapshotFlow { windowState.isMinimized }
        .collect { minimized -> if (minimized) shown.value = false }

suspend fun bringToFrontIfShown(thisWindow: FrameWindowScope, shown: MutableState<Boolean>) {
    // Does nothing while shown is false.
    if (shown.value) {
        thisWindow.window.toFront()
        thisWindow.window.requestFocus()
    }
}
