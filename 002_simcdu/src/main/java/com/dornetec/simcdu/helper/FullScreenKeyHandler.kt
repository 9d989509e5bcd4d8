/*
 * Routes window key events: full-screen and settings shortcuts are handled here only on key down.
 * Every other event, key ups included, goes to the keyboard input, and its result becomes the
 * handled flag.
 */
package com.dornetec.simcdu.helper

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Window key handler. The order of the checks matters: F11 toggles full-screen, Escape
 * closes the settings, then Escape leaves full-screen, and anything else goes to the
 * keyboard input. */
class FullScreenKeyHandler(private val ui: WindowUiState, private val keyboard: KeyboardInput) {
    fun handle(e: KeyEvent): Boolean = when {
        e.type == KeyEventType.KeyDown && e.key == Key.F11 -> { ui.fullScreen = !ui.fullScreen; true }
        // Esc closes the settings dialog first; a second Esc then leaves full-screen.
        e.type == KeyEventType.KeyDown && e.key == Key.Escape && ui.settingsOpen -> { ui.settingsOpen = false; true }
        // This branch is reached only when settings are closed, so a single Esc never both closes
        // the dialog and leaves full-screen.
        e.type == KeyEventType.KeyDown && e.key == Key.Escape && ui.fullScreen -> { ui.fullScreen = false; true }
        else -> keyboard.handle(e)
    }
}
