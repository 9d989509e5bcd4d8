/*
 * Holds every SetupSettings value in a plain field, so tests can build settings and read them back
 * without any storage. The starting values matter to the tests that use this class: they expect
 * the font, style and tint to start exactly here. The lines extension turns a CduScreen into one
 * string per row.
 */
package com.dornetec.simcdu.core

/** Test helper: SetupSettings held in memory. */
class MemorySettings : SetupSettings {
    override var host = ""
    override var simulator = Simulator.HELPER
    override var port = 10847
    override var recentHosts = emptyList<String>()
    override var autoConnect = false
    /**
     * demoMode is a val here, so a test can't switch it on through this class.
     */
    override val demoMode = false
    /**
     * SettingsSyncTest checks that refused records leave style at AUTO and crtTint at 0.
     */
    override var style = ScreenStyle.AUTO
    override var cduModel = CduModel.AUTO
    override var unitColour = UnitColour.AUTO
    override var crtTint = 0
    override var lcdTint = 0
    override var crtGlow = 0
    /**
     * SetupPagesTest starts from B612: one LSK4 step moves it to PLEX, and a refused entry leaves
     * it at B612.
     */
    override var screenFont = ScreenFont.B612
    override var screenWeight = ScreenWeight.REGULAR
    override var keyFont = KeyFont.VECTOR
    override var brightnessMode = BrightnessMode.PSX_SYNC
    override var localBrightness = 100
    override var lightingMode = LightingMode.BRIGHT
    override var backlightColour = BacklightColour.ORIGINAL
    override var ngLights = false
    override var unitSize = UnitSize.MAXIMUM
    override var dualOnWide = false
    override var secondSide = CduSide.RIGHT
    override var secondCom = false
    override var comPanels = 0
    override var knobSwipe = false
    override var radioDisplay = RadioDisplay.WHITE
    override var touchHighlight = false
    override var screenStandby = 0
    override var switchVisibility = SwitchVisibility.ALWAYS
    override var swipeForSelector = false
    override var haptics = false
    override var clickOn = false
    override var clickStyle = ClickStyle.COCKPIT
}

/** The screen's rows as plain text. */
fun CduScreen.lines(): List<String> = cells.map { row -> row.map { it.char }.joinToString("") }
