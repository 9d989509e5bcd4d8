/*
 * Reads a ScreenWeight setting by matching the stored name against the constants, returning the
 * caller's default when the key is absent or unmatched.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.ScreenWeight
import java.util.prefs.Preferences

class HelperSettingsScreenWeightGetter(private val key: String) : (Preferences, Enum<*>) -> Enum<*> {
    override fun invoke(store: Preferences, default: Enum<*>): Enum<*> {
        val name = store.get(key, null) ?: return default
        return enumValues<ScreenWeight>().firstOrNull { it.name == name } ?: default
    }
}
