/*
 * Writes v.name under key, so a matching reader can restore it by name.
 */
package com.dornetec.simcdu.helper

import java.util.prefs.Preferences

class HelperSettingsSpecialEnumWriter10(private val key: String) : (Preferences, Enum<*>) -> Unit {
    override fun invoke(p: Preferences, v: Enum<*>) {
        p.put(key, v.name)
    }
}
