/*
 * Saves a CduSide as its enum name under key, overwriting any earlier stored value for that key.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduSide
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault20(private val key: String) : (Preferences, Enum<CduSide>) -> Unit {
    public override fun invoke(p: Preferences, v: Enum<CduSide>) {
        p.put(key, v.name)
    }
}
