/*
 * Returns the ClickStyle whose name exactly equals the string stored under key, or default d when
 * absent or unmatched.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.ClickStyle
import java.util.prefs.Preferences

class HelperSettingsSpecialEnumReader23(private val key: String) : (Preferences, Enum<*>) -> Enum<*> {
    override fun invoke(p: Preferences, d: Enum<*>): Enum<*> =
        p.get(key, null)
            ?.let { value -> ClickStyle.entries.firstOrNull { it.name == value } }
            ?: d
}
