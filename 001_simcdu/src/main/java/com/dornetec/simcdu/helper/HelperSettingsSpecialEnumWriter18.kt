/*
 * Writes v.name under key, so the constant can be restored by exact name.
 */
package com.dornetec.simcdu.helper

import java.util.prefs.Preferences

class HelperSettingsSpecialEnumWriter18(private val key: String) : (Preferences, Enum<*>) -> Unit {
    override fun invoke(p: Preferences, v: Enum<*>) {
        p.put(key, v.name)
    }
}
