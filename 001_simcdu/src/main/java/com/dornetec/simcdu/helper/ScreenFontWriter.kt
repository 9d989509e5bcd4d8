/*
 * Stores a ScreenFont under the key as its enum name, which is the form the matching reader
 * compares against entry names.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.ScreenFont
import java.util.prefs.Preferences

class ScreenFontWriter(private val key: String) :
    (Preferences, ScreenFont) -> Unit {
    override fun invoke(p: Preferences, v: ScreenFont) {
        p.put(key, v.name)
    }
}
