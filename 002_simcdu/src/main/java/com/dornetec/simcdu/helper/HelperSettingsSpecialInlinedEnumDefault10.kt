/*
 * Writes a SettingsScope into Preferences as its constant name under key, which is the form the
 * SettingsScope reader matches back by name.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.SettingsScope
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault10(private val key: String) : (Preferences, Enum<SettingsScope>) ->
        Unit {
    public override fun invoke(p: Preferences, v: Enum<SettingsScope>) {
        p.put(key, v.name)
    }
}
