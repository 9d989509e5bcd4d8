/*
 * Restores a BacklightColour saved under key by comparing the stored string with each constant's
 * name, returning d when nothing is stored or no name matches.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.BacklightColour
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault17(private val key: String) : (Preferences, Enum<BacklightColour>)
        -> Enum<BacklightColour> {
    public override fun invoke(p: Preferences, d: Enum<BacklightColour>): Enum<BacklightColour> {
        return p.get(key, null)?.let { value -> BacklightColour.entries.firstOrNull { it.name == value } } ?: d
    }
}
