/*
 * Translates Compose key events into CduKey press and release callbacks. handle maps each KeyDown
 * through mapKey and records the result in down under the physical key. On KeyUp it reports the
 * release of that same recorded CduKey, so each release matches its press and held-key repeats
 * produce no extra callbacks.
 */
package com.dornetec.simcdu.helper

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.HardwareKeys
import com.dornetec.simcdu.core.HardwareKeys.Special

class KeyboardInput(private val onKey: (CduKey, Boolean) -> Unit) {
    /**
     * Keyed by physical Key, so a release reports the CduKey chosen at press time even if the
     * typed character has changed since.
     */
    private val down = HashMap<Key, CduKey>()

    /**
     * Named keys are checked first; any other key falls back to its typed character, and a zero
     * code point gives null.
     */
    private fun mapKey(e: KeyEvent): CduKey? {
        val k = e.key
        return when {
            k == Key.Enter || k == Key.NumPadEnter      -> HardwareKeys.map(Special.ENTER)
            k == Key.Backspace || k == Key.Delete       -> HardwareKeys.map(Special.DELETE)
            k == Key.Spacebar                           -> HardwareKeys.map(Special.SPACE)
            k == Key.PageUp || k == Key.DirectionUp     -> HardwareKeys.map(Special.UP)
            k == Key.PageDown || k == Key.DirectionDown -> HardwareKeys.map(Special.DOWN)
            else -> e.utf16CodePoint.takeIf { it > 0 }?.toChar()
                ?.let { HardwareKeys.map(it) }
        }
    }

    fun handle(e: KeyEvent): Boolean {
        return when (e.type) {
            KeyEventType.KeyDown -> {
                // Auto-repeat KeyDown events for a held key are consumed without a second
                // callback.
                if (e.key in down) return true
                val key = mapKey(e) ?: return false
                down[e.key] = key
                onKey(key, true); true
            }
            KeyEventType.KeyUp -> {
                // A KeyUp with no recorded press returns false so the event propagates.
                val key = down.remove(e.key) ?: return false
                onKey(key, false); true
            }
            else -> false
        }
    }
}
