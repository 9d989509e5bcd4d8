/*
 * Converts the string stored under key into a CduSide by exact name match, returning the default d
 * when the key is missing or unmatched.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduSide
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault19(private val key: String) : (Preferences, Enum<CduSide>) -> Enum<CduSide> {
    public override fun invoke(p: Preferences, d: Enum<CduSide>): Enum<CduSide> {
        return p.get(key, null)?.let { value -> CduSide.entries.firstOrNull { it.name == value } } ?: d
    }
}
