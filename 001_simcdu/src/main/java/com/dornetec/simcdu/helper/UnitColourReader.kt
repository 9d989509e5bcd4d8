/*
 * Reads a UnitColour stored under the key by its enum name, and returns the default when the key
 * is missing or the name matches no entry.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.UnitColour
import java.util.prefs.Preferences

class UnitColourReader(private val key: String) :
    (Preferences, UnitColour) -> UnitColour {
    override fun invoke(p: Preferences, d: UnitColour): UnitColour =
        p.get(key, null)?.let { n -> UnitColour.entries.firstOrNull { it.name == n } } ?: d
}
