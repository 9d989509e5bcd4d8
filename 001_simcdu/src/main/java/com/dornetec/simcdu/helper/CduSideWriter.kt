/*
 * Stores a CduSide under the key as its enum name, which is the form the matching reader looks up.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.CduSide
import java.util.prefs.Preferences

class CduSideWriter(private val key: String) :
    (Preferences, CduSide) -> Unit {
    override fun invoke(p: Preferences, v: CduSide) {
        p.put(key, v.name)
    }
}
