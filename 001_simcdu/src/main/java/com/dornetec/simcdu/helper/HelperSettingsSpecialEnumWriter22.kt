/*
 * Stores v.name under key; an existing entry with that key is overwritten.
 */
package com.dornetec.simcdu.helper

import java.util.prefs.Preferences

class HelperSettingsSpecialEnumWriter22(private val key: String) : (Preferences, Enum<*>) -> Unit {
    override fun invoke(p: Preferences, v: Enum<*>) {
        p.put(key, v.name)
    }
}
