/*
 * Reads a ScreenFont stored under the key by its enum name, and returns the default when the key
 * is missing or the name matches no entry.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.ScreenFont
import java.util.prefs.Preferences

class ScreenFontReader(private val key: String) :
    (Preferences, ScreenFont) -> ScreenFont {
    override fun invoke(p: Preferences, d: ScreenFont): ScreenFont =
        p.get(key, null)?.let { n -> ScreenFont.entries.firstOrNull { it.name == n } } ?: d
}
