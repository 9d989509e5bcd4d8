/*
 * Returns the LightingMode whose name exactly equals the string stored under key, or default d
 * when absent or unmatched.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.LightingMode
import java.util.prefs.Preferences

class HelperSettingsSpecialEnumReader15(private val key: String) : (Preferences, Enum<*>) -> Enum<*> {
    override fun invoke(p: Preferences, d: Enum<*>): Enum<*> =
        p.get(key, null)
            ?.let { value -> LightingMode.entries.firstOrNull { it.name == value } }
            ?: d
}
