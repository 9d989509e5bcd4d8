/*
 * Restores a BrightnessMode from Preferences: p.get returns null for a missing key and an
 * unmatched name also gives null, so both cases return d.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.BrightnessMode
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault13(private val key: String) : (Preferences, Enum<BrightnessMode>)
        -> Enum<BrightnessMode> {
    public override fun invoke(p: Preferences, d: Enum<BrightnessMode>): Enum<BrightnessMode> {
        return p.get(key, null)?.let { value -> BrightnessMode.entries.firstOrNull { it.name == value } } ?: d
    }
}
