/*
 * Reads the LightingMode saved under key by scanning LightingMode.entries for an equal name, so an
 * unrecognised or absent value returns the supplied default d.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.LightingMode
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault15(private val key: String) : (Preferences, Enum<LightingMode>) ->
        Enum<LightingMode> {
    public override fun invoke(p: Preferences, d: Enum<LightingMode>): Enum<LightingMode> {
        return p.get(key, null)?.let { value -> LightingMode.entries.firstOrNull { it.name == value } } ?: d
    }
}
