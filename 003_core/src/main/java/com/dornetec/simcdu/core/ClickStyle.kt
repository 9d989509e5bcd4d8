/*
 * Lists the selectable click sounds: key is the text fromKey matches, label is display text, and
 * isPhysical marks three of them.
 */
package com.dornetec.simcdu.core

/**
 * Key click sound styles, each identified by a stable [key] and shown with a [label].
 */
enum class ClickStyle(val key: String, val label: String) {
    COCKPIT("cockpit", "Cockpit"),
    MECHANICAL("mechanical", "Mechanical"),
    DOME("dome", "Rubber dome"),
    CLACK("clack", "Clack"),
    CLICK("click", "Click"),
    TICK("tick", "Tick"),
    BEEP("beep", "Beep"),
    POP("pop", "Pop");

    val isPhysical get() = this == MECHANICAL || this == DOME || this == COCKPIT

    companion object {
        val DEFAULT = COCKPIT
        /**
         * Gives null for null or an unmatched key, since no entry has a null key.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key }
    }
}
