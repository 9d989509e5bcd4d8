/*
 * Bundles the settings store with the connection status, version strings, device traits and
 * connection callbacks the Setup screen needs. As a data class it can be rebuilt with copy when
 * the status changes, and the callbacks let the screen act on the connection without owning it.
 */
package com.dornetec.simcdu.core

/**
 * Context the Setup/Settings screen needs beyond the plain settings: connection state,
 * versions, device traits and connection actions. Every field except [settings] has a
 * blank or no-op default.
 */
data class SetupContext(
    val settings: SetupSettings,
    val status: Status = Status.OFFLINE,
    val psxVersion: String = "",
    /** null = no FMC state known; otherwise the FMC connection state label. */
    val fmc: String? = null,
    /** Whether the device is a tablet. */
    val isTablet: Boolean = false,
    /** Whether the appearance renders LCD panels. */
    val lcd: Boolean = true,
    val appVersion: String = "",
    /** The simulator's CDU model, if the connection knows it; null otherwise. */
    val simModel: CduKeyboard? = null,
    val connect: () -> Unit = {},
    /** Disconnects from the simulator. */
    val disconnect: () -> Unit = {},
    /** Turns the demo mode on or off. */
    val setDemo: (Boolean) -> Unit = {},
) {
    // Connection states the screen can show; OFFLINE is used when no status is given.
    enum class Status { OFFLINE, CONNECTING, CONNECTED, FAILED, DEMO }
}
