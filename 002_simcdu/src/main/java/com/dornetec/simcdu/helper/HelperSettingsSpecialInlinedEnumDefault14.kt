/*
 * Persists a BrightnessMode by storing v.name under key, so renaming a constant later leaves
 * stored values unmatched and reads fall back to defaults.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.BrightnessMode
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault14(private val key: String) : (Preferences, Enum<BrightnessMode>)
        -> Unit {
    public override fun invoke(p: Preferences, v: Enum<BrightnessMode>) {
        p.put(key, v.name)
    }
}
