/*
 * Raises and focuses the frame window when the shown flag is true; otherwise run does nothing.
 */
package com.dornetec.simcdu.helper

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

/** Brings the window to the front and focuses it while it is shown. */
class WindowFocusEffect(private val window: FrameWindowScope, private val shown: MutableState<Boolean>) {
    suspend fun run() {
        if (shown.value) {
            window.window.toFront()
            window.window.requestFocus()
        }
    }
}
