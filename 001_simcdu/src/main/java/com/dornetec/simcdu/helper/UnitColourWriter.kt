/*
 * Stores a UnitColour under the key as its enum name, which is the form the matching reader
 * compares against entry names.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.UnitColour
import java.util.prefs.Preferences

class UnitColourWriter(private val key: String) :
    (Preferences, UnitColour) -> Unit {
    override fun invoke(p: Preferences, v: UnitColour) {
        p.put(key, v.name)
    }
}
