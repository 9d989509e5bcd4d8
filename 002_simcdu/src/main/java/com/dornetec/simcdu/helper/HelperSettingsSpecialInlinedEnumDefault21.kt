/*
 * Reads the RadioDisplay saved under key: a stored name equal to a constant's name returns that
 * constant, and otherwise the caller's default d comes back.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.RadioDisplay
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault21(private val key: String) : (Preferences, Enum<RadioDisplay>) ->
        Enum<RadioDisplay> {
    public override fun invoke(p: Preferences, d: Enum<RadioDisplay>): Enum<RadioDisplay> {
        return p.get(key, null)?.let { value -> RadioDisplay.entries.firstOrNull { it.name == value } } ?: d
    }
}
