/*
 * Saves the constant's name under key, replacing any earlier value in this node.
 */
package com.dornetec.simcdu.helper

import java.util.prefs.Preferences

class HelperSettingsSpecialEnumWriter20(private val key: String) : (Preferences, Enum<*>) -> Unit {
    override fun invoke(p: Preferences, v: Enum<*>) {
        p.put(key, v.name)
    }
}
