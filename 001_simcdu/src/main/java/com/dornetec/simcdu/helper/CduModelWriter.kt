/*
 * Stores a CduModel under the key as its enum name, which is the form the matching reader looks
 * up.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduModel
import java.util.prefs.Preferences

class CduModelWriter(private val key: String) :
    (Preferences, CduModel) -> Unit {
    override fun invoke(p: Preferences, v: CduModel) {
        p.put(key, v.name)
    }
}
