/*
 * Stores a ScreenStyle as its constant name under key, which is the same text the ScreenStyle
 * reader compares against entry names.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.ScreenStyle
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault2(private val key: String) : (Preferences, Enum<ScreenStyle>) ->
        Unit {
    public override fun invoke(p: Preferences, v: Enum<ScreenStyle>) {
        p.put(key, v.name)
    }
}
