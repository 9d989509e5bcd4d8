/*
 * Writes a BacklightColour into Preferences as the string v.name under key, replacing whatever
 * value that key held before.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.BacklightColour
import java.util.prefs.Preferences

public class HelperSettingsSpecialInlinedEnumDefault18(private val key: String) : (Preferences, Enum<BacklightColour>)
        -> Unit {
    public override fun invoke(p: Preferences, v: Enum<BacklightColour>) {
        p.put(key, v.name)
    }
}
