/*
 * Looks up the string stored under key and maps it to the ScreenStyle constant with that exact,
 * case-sensitive name, falling back to d otherwise.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.ScreenStyle
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault1(private val key: String) : (Preferences, Enum<ScreenStyle>) ->
        Enum<ScreenStyle> {
    public override fun invoke(p: Preferences, d: Enum<ScreenStyle>): Enum<ScreenStyle> {
        return p.get(key, null)?.let { value -> ScreenStyle.entries.firstOrNull { it.name == value } } ?: d
    }
}
