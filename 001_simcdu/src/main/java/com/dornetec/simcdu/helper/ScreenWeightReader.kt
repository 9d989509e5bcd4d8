/*
 * Reads a ScreenWeight stored under the key by its enum name, and returns the given default
 * whenever the key is missing or the stored name matches no entry.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.ScreenWeight
import java.util.prefs.Preferences

class ScreenWeightReader(private val key: String) :
    (Preferences, ScreenWeight) -> ScreenWeight {
    override fun invoke(p: Preferences, d: ScreenWeight): ScreenWeight =
        p.get(key, null)?.let { n -> ScreenWeight.entries.firstOrNull { it.name == n } } ?: d
}
