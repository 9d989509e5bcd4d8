/*
 * Immutable snapshot of active and standby text plus an integer lights value.
 */
package com.dornetec.simcdu.helper

data class RadioState(
    val active: String = "",
    val standby: String = "",
    val lights: Int = 0,
)
