/*
 * Holds a NAV radio's values; when on, asRcp sets flag 0x0200, otherwise zero.
 */
package com.dornetec.simcdu.core

/** Plain NAV-radio state; [asRcp] turns it into an [RcpState]. */
data class NavState(val active: String = "", val standby: String = "", val on: Boolean = false) {
    fun asRcp(): RcpState = RcpState(active, standby, if (on) RcpState.PANEL_ON else 0)
}
