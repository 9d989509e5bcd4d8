/*
 * Returns the KeyFont whose name exactly matches the string under key, or default d when missing
 * or unmatched.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.KeyFont
import java.util.prefs.Preferences

class HelperSettingsSpecialEnumReader11(private val key: String) : (Preferences, Enum<*>) -> Enum<*> {
    override fun invoke(p: Preferences, d: Enum<*>): Enum<*> =
        p.get(key, null)
            ?.let { value -> KeyFont.entries.firstOrNull { it.name == value } }
            ?: d
}
