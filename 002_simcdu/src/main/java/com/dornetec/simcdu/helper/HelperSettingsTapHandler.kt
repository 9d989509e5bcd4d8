/*
 * Runs Compose's detectTapGestures with an empty onTap for as long as the pointer-input block
 * stays active, usable wherever a PointerInputEventHandler is expected.
 */
package com.dornetec.simcdu.helper

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps without acting on them. */
internal object HelperSettingsTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
