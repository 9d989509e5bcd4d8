/*
 * Recovers a ClickStyle from the string under key by exact name match, and an absent key or
 * unknown name falls back to the default d.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.ClickStyle
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault23(private val key: String) : (Preferences, Enum<ClickStyle>) ->
        Enum<ClickStyle> {
    public override fun invoke(p: Preferences, d: Enum<ClickStyle>): Enum<ClickStyle> {
        return p.get(key, null)?.let { value -> ClickStyle.entries.firstOrNull { it.name == value } } ?: d
    }
}
