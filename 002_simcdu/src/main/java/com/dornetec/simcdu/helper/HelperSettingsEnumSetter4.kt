/*
 * Writes any enum constant's name into Preferences under the fixed key, replacing earlier values.
 */
package com.dornetec.simcdu.helper

import java.util.prefs.Preferences

class HelperSettingsEnumSetter4(private val key: String) : (Preferences, Enum<*>) -> Unit {
    override fun invoke(store: Preferences, value: Enum<*>) = store.put(key, value.name)
}
