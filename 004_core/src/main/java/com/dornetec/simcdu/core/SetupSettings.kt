/*
 * Declares the settings a CDU front end reads and writes: connection, screen look, lighting,
 * layout and sound. Most members are abstract for an implementation to supply. clickLevel,
 * alwaysOnTop and settingsScope have defaults that return constants and drop writes, so they stay
 * fixed unless an implementation overrides them.
 */
package com.dornetec.simcdu.core

/** Portable CDU settings model. */
interface SetupSettings {
    var host: String
    var simulator: Simulator
    var port: Int
    var recentHosts: List<String>
    var autoConnect: Boolean
    /**
     * Read-only here, unlike the connection fields above, so callers cannot switch demo mode
     * through this interface.
     */
    val demoMode: Boolean

    // screen appearance
    var style: ScreenStyle
    var cduModel: CduModel
    var unitColour: UnitColour
    var crtTint: Int
    var lcdTint: Int
    var crtGlow: Int
    var screenFont: ScreenFont
    var screenWeight: ScreenWeight
    var keyFont: KeyFont
    var brightnessMode: BrightnessMode
    var localBrightness: Int
    var lightingMode: LightingMode
    var backlightColour: BacklightColour
    var ngLights: Boolean
    var unitSize: UnitSize
    var dualOnWide: Boolean
    var secondSide: CduSide
    var secondCom: Boolean
    var comPanels: Int
    var knobSwipe: Boolean
    var radioDisplay: RadioDisplay
    var touchHighlight: Boolean
    var screenStandby: Int
    var switchVisibility: SwitchVisibility
    var swipeForSelector: Boolean

    var haptics: Boolean
    var clickOn: Boolean
    var clickStyle: ClickStyle
    var clickLevel: Int
        get() = 50
        set(_) = Unit
    var alwaysOnTop: Boolean
        get() = false
        set(_) = Unit

    /** Whether the interface settings are one global set, or kept per add-on or per aircraft. */
    var settingsScope: SettingsScope
        get() = SettingsScope.GLOBAL
        set(_) = Unit
}
