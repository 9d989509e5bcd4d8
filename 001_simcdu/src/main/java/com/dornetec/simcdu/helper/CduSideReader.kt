/*
 * Reads a CduSide stored under the key by its enum name, and returns the default when the key is
 * missing or the name matches no entry.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduSide
import java.util.prefs.Preferences

class CduSideReader(private val key: String) :
    (Preferences, CduSide) -> CduSide {
    override fun invoke(p: Preferences, d: CduSide): CduSide =
        p.get(key, null)?.let { n -> CduSide.entries.firstOrNull { it.name == n } } ?: d
}
