/*
 * Reads a CduModel stored under the key by its enum name, and returns the default when the key is
 * missing or the name matches no entry.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduModel
import java.util.prefs.Preferences

class CduModelReader(private val key: String) :
    (Preferences, CduModel) -> CduModel {
    override fun invoke(p: Preferences, d: CduModel): CduModel =
        p.get(key, null)?.let { n -> CduModel.entries.firstOrNull { it.name == n } } ?: d
}
