/*
 * Declares the persisted Settings options as properties grouped into connection, display, display
 * unit, input and click sections. Each platform supplies an implementation backed by its own
 * store, and shared code reads and assigns these properties directly. demoMode has no setter here,
 * while SetupContext carries a setDemo callback. clickLevel and alwaysOnTop have default getters
 * and no-op setters, so an implementation that does not override them always reports 50 and false
 * and drops any value written; settingsScope likewise stays GLOBAL.
 */
package com.dornetec.simcdu.core

/**
 * The Settings screen's persisted options. Implemented per platform; the shared code
 * reads and writes through this and never touches the platform store directly.
 */
interface SetupSettings {
    // ── Connection ──
    /** Simulator host name or IP. */
    var host: String
    /**
     * Together with host, these two describe the connection target.
     */
    var simulator: Simulator
    var port: Int
    /** Recently used hosts. */
    var recentHosts: List<String>
    /** Reconnect automatically. */
    var autoConnect: Boolean
    /** Demo-only mode: run the demo flight without a live simulator. */
    val demoMode: Boolean

    // ── Display ──
    var style: ScreenStyle
    /**
     * These two pick the CDU model and the unit colour.
     */
    var cduModel: CduModel
    var unitColour: UnitColour
    /** CRT screen tint in percent, 0 (off) to 150 in steps of 25. */
    var crtTint: Int
    /** LCD screen tint in percent, 0 (off) to 150 in steps of 25. */
    var lcdTint: Int
    /** CRT text-glow level, one of [CRT_GLOW_LEVELS]. */
    var crtGlow: Int
    var screenFont: ScreenFont
    var screenWeight: ScreenWeight
    var keyFont: KeyFont
    var brightnessMode: BrightnessMode
    /** User's chosen constant brightness. */
    var localBrightness: Int
    /**
     * These three set how the key backlight is lit and coloured.
     */
    var lightingMode: LightingMode
    var backlightColour: BacklightColour
    var ngLights: Boolean

    // ── Display unit ──
    var unitSize: UnitSize
    /** Show two CDUs on a wide surface. */
    var dualOnWide: Boolean
    /** Which CDU is the second one. */
    var secondSide: CduSide
    /** Show a COM panel with the second CDU. */
    var secondCom: Boolean

    // ── CDU input / radio ──
    /** Number or configuration of COM panels. */
    var comPanels: Int
    /** Swipe across the knobs to turn them. */
    var knobSwipe: Boolean
    /** COM radio panel display layout. */
    var radioDisplay: RadioDisplay
    var touchHighlight: Boolean
    /** Screen standby timeout setting. */
    var screenStandby: Int
    /** Switch position and presence. */
    var switchVisibility: SwitchVisibility
    /** Swipe inside the CDU screen to open the selector. */
    var swipeForSelector: Boolean
    /** Haptic pulse on key taps. */
    var haptics: Boolean
    /** Key-click sound on or off. */
    var clickOn: Boolean
    /** Key-click sound style. */
    var clickStyle: ClickStyle

    // ── Click loudness (default 50) ──
    /** Click loudness; implementations that don't store it keep 50. */
    var clickLevel: Int get() = ClickVolume.DEFAULT_LEVEL; set(_) {}

    // ── Window (default no-op) ──
    /** Keep the window above other windows; defaults to false. */
    var alwaysOnTop: Boolean get() = false; set(_) {}

    /** Whether the interface settings are one global set, or kept per add-on or per aircraft. */
    var settingsScope: SettingsScope
        get() = SettingsScope.GLOBAL
        set(_) = Unit
}
