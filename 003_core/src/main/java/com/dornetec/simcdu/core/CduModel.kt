/*
 * Picks the keyboard to show from a user model choice and the sim's keyboard.
 */
package com.dornetec.simcdu.core

/** Selectable CDU model; AUTO follows the sim's keyboard. */
enum class CduModel(val key: String, val label: String, val keyboard: CduKeyboard?) {
    AUTO("auto", "Auto (follow SIM)", null),
    B737("737", "737", CduKeyboard.B737),
    B747("747", "747", CduKeyboard.B747),
    B777("777", "777", CduKeyboard.B777);

    /** A CJ4 sim keeps the CJ4 keyboard; otherwise this model's keyboard, or the sim's for AUTO. */
    fun resolve(sim: CduKeyboard) = if (sim == CduKeyboard.CJ4) sim else keyboard ?: sim

    /**
     * AUTO shows "AUTO"; the other models show their key.
     */
    val menuLabel: String get() = if (this == AUTO) "AUTO" else key

    companion object {
        /**
         * A null or unknown key gives null rather than a default.
         */
        fun fromKey(k: String?) = entries.firstOrNull { it.key == k }
    }
}
