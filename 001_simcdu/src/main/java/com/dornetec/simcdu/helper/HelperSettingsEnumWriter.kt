/*
 * Stores the enum constant's name under key, replacing any earlier value there.
 */
package com.dornetec.simcdu.helper

import java.util.prefs.Preferences

class HelperSettingsEnumWriter(private val key: String) : (Preferences, Enum<*>) -> Unit {
    override fun invoke(p: Preferences, v: Enum<*>) {
        p.put(key, v.name)
    }
}
