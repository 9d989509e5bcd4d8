/*
 * Returns the BrightnessMode whose name exactly equals the string stored under key, or default d
 * when absent or unmatched.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.BrightnessMode
import java.util.prefs.Preferences

class HelperSettingsSpecialEnumReader13(private val key: String) : (Preferences, Enum<*>) -> Enum<*> {
    override fun invoke(p: Preferences, d: Enum<*>): Enum<*> =
        p.get(key, null)
            ?.let { value -> BrightnessMode.entries.firstOrNull { it.name == value } }
            ?: d
}
