/*
 * Writes a ClickStyle as its constant name under key, replacing any earlier value stored there.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.ClickStyle
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault24(private val key: String) : (Preferences, Enum<ClickStyle>) ->
        Unit {
    public override fun invoke(p: Preferences, v: Enum<ClickStyle>) {
        p.put(key, v.name)
    }
}
