/*
 * Stores a LightingMode as its constant name under key, and because the value is a plain string,
 * readers match it by name.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.LightingMode
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault16(private val key: String) : (Preferences, Enum<LightingMode>) ->
        Unit {
    public override fun invoke(p: Preferences, v: Enum<LightingMode>) {
        p.put(key, v.name)
    }
}
