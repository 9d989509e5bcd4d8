/*
 * Reads a CduSide from the value under key, matching constant names exactly and returning d when
 * no value is stored or none matches.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduSide
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault25(private val key: String) : (Preferences, Enum<CduSide>) -> Enum<CduSide> {
    public override fun invoke(p: Preferences, d: Enum<CduSide>): Enum<CduSide> {
        return p.get(key, null)?.let { value -> CduSide.entries.firstOrNull { it.name == value } } ?: d
    }
}
