/*
 * Stores the constant's name string under key, overwriting any value saved there before.
 */
package com.dornetec.simcdu.helper

import java.util.prefs.Preferences

class HelperSettingsSpecialEnumWriter16(private val key: String) : (Preferences, Enum<*>) -> Unit {
    override fun invoke(p: Preferences, v: Enum<*>) {
        p.put(key, v.name)
    }
}
