/*
 * Turns the string stored under key back into a KeyFont by exact name, and a missing key or
 * unknown name yields the default d.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.KeyFont
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault11(private val key: String) : (Preferences, Enum<KeyFont>) ->
        Enum<KeyFont> {
    public override fun invoke(p: Preferences, d: Enum<KeyFont>): Enum<KeyFont> {
        return p.get(key, null)?.let { value -> KeyFont.entries.firstOrNull { it.name == value } } ?: d
    }
}
