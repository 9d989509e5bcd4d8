/*
 * Reads a SettingsScope from Preferences under the fixed key. It returns the caller's default d
 * when the key is absent or its value names no constant.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.SettingsScope
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnum1(private val key: String) : (Preferences, Enum<SettingsScope>) -> Enum<SettingsScope> {
    public override fun invoke(p: Preferences, d: Enum<SettingsScope>): Enum<SettingsScope> {
        return p.get(key, null)?.let { value -> SettingsScope.entries.firstOrNull { it.name == value } } ?: d
    }
}
