/*
 * Reads the string under key, but matches it against an empty array, so a stored name and a
 * missing key both return the default d unchanged.
 */
package com.dornetec.simcdu.helper

import java.util.prefs.Preferences

class HelperSettingsEnumReader(private val key: String) : (Preferences, Enum<*>) -> Enum<*> {
    // Template for the inlined readers: the reified enum values are supplied at each inline site,
    // so this copy has no values to match against and falls back to the default.
    override fun invoke(p: Preferences, d: Enum<*>): Enum<*> =
        p.get(key, null)
            ?.let { value -> emptyArray<Enum<*>>().firstOrNull { it.name == value } }
            ?: d
}
