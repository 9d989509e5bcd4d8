/*
 * Returns the RadioDisplay whose name exactly equals the string stored under key, or default d
 * when absent or unmatched.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.RadioDisplay
import java.util.prefs.Preferences

class HelperSettingsSpecialEnumReader21(private val key: String) : (Preferences, Enum<*>) -> Enum<*> {
    override fun invoke(p: Preferences, d: Enum<*>): Enum<*> =
        p.get(key, null)
            ?.let { value -> RadioDisplay.entries.firstOrNull { it.name == value } }
            ?: d
}
