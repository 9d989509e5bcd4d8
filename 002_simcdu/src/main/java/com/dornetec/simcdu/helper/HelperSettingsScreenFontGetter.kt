/*
 * Reads a ScreenFont setting by matching the stored name against the constants, returning the
 * caller's default when the key is absent or unmatched.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.ScreenFont
import java.util.prefs.Preferences

class HelperSettingsScreenFontGetter(private val key: String) : (Preferences, Enum<*>) -> Enum<*> {
    override fun invoke(store: Preferences, default: Enum<*>): Enum<*> {
        val name = store.get(key, null) ?: return default
        return enumValues<ScreenFont>().firstOrNull { it.name == name } ?: default
    }
}
