/*
 * Handles window shortcuts first and passes all other events on to KeyboardInput; it returns true
 * when the event is consumed.
 */
package com.dornetec.simcdu.helper

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class KeyEventHandler(
    private val ui: WindowUiState,
    private val keyboard: KeyboardInput
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean = when {
        // Only KeyDown toggles; the later F11 KeyUp reaches keyboard.handle, which returns false
        // because F11 was never recorded in down.
        e.type == KeyEventType.KeyDown && e.key == Key.F11    -> { ui.fullScreen = !ui.fullScreen; true }
        // Escape is taken here only in fullscreen; otherwise it goes to keyboard like any key.
        e.type == KeyEventType.KeyDown && e.key == Key.Escape &&
                ui.fullScreen                                  -> { ui.fullScreen = false; true }
        else                                                   -> keyboard.handle(e)
    }
}
