/*
 * Persists a RadioDisplay by writing v.name under key, so a later read with the same key finds the
 * constant by name.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.RadioDisplay
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault22(private val key: String) : (Preferences, Enum<RadioDisplay>) ->
        Unit {
    public override fun invoke(p: Preferences, v: Enum<RadioDisplay>) {
        p.put(key, v.name)
    }
}
