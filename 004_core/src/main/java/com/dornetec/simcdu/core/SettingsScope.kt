/*
 * Lists the three scopes settings can be kept at, each with a stored key, a long label and a short
 * menu label.
 */
package com.dornetec.simcdu.core

/** How global the interface settings are — one set, or overridden per add-on or per aircraft. */
enum class SettingsScope(val key: String, val label: String, val menuLabel: String) {
    GLOBAL("global", "Global (one for all)", "GLOBAL"),
    ADDON("addon", "Per add-on", "ADD-ON"),
    AIRCRAFT("aircraft", "Per aircraft", "AIRCRAFT");

    companion object {
        /**
         * Returns null for a null or unknown key, since matching is exact and case-sensitive.
         */
        fun fromKey(k: String?) = entries.firstOrNull { it.key == k }
    }
}
