/*
 * Saves a KeyFont as its enum name under key, overwriting any earlier value so the next read
 * returns this constant.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.KeyFont
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault12(private val key: String) : (Preferences, Enum<KeyFont>) ->
        Unit {
    public override fun invoke(p: Preferences, v: Enum<KeyFont>) {
        p.put(key, v.name)
    }
}
