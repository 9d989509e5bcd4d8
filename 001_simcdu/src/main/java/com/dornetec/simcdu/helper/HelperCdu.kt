/*
 * HelperCdu sits between the UI and the simulator adapter. CDU keys go to the setup pages first,
 * and only keys those pages do not consume reach the adapter as press and release events. Draw
 * states are rebuilt on demand from the `current` supplier, with setup pages, the menu prompt and
 * the long-press hint layered over the simulator's text. Radio and nav panels show standby values
 * from the shared RadioPrediction, which knob turns update before the simulator answers.
 * Brightness and lighting come only from the settings.
 */
package com.dornetec.simcdu.helper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.dornetec.simcdu.core.BacklightColour
import com.dornetec.simcdu.core.BrightnessMode
import com.dornetec.simcdu.core.CduBrightness
import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduLighting
import com.dornetec.simcdu.core.CduScreen
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.LightInputs
import com.dornetec.simcdu.core.LightingMode
import com.dornetec.simcdu.core.NavState
import com.dornetec.simcdu.core.RadioPrediction
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.RcpSide
import com.dornetec.simcdu.core.RcpState
import com.dornetec.simcdu.core.SetupContext
import com.dornetec.simcdu.core.SetupPages
import com.dornetec.simcdu.core.SimCdu
import com.dornetec.simcdu.core.opensSetupWhenHeld
import com.dornetec.simcdu.ui.cdu.CduDrawState

/**
 * The CDU and radio panel side of the helper: routes keys either to the setup pages or to the
 * simulator, and builds what the screens and panels draw.
 */
class HelperCdu(
    val settings: HelperSettings,
    val setup: SetupPages,
    private val adapter: Adapter,
    private val current: () -> AircraftState,
    private val version: String = "",
) {
    /**
     * Read whenever a setup context is built, so a change takes effect on the next key press or
     * redraw.
     */
    var lastKeyboard: CduKeyboard = CduKeyboard.B747

    val turning = RadioPrediction()
    /**
     * Compose snapshot state, bumped on every knob rotation, so anything reading it recomposes
     * even when the simulator's standby text has not changed yet.
     */
    var turns by mutableIntStateOf(0)
        private set
    var handBack by mutableIntStateOf(0)

    /**
     * A side with no unit counts as LCD before the style setting decides.
     */
    fun lcd(side: CduSide, state: AircraftState = current()) =
        settings.style.isLcd(state.units[side]?.lcd ?: true)

    private fun context(lcd: Boolean) = SetupContext(
        settings, SetupContext.Status.CONNECTED, lcd = lcd, appVersion = version,
        simModel = lastKeyboard,
    )

    /**
     * Returns null when the simulator sends no unit for this side, which skips the menu-prompt
     * check in press.
     */
    private fun simScreen(side: CduSide, state: AircraftState, lcd: Boolean): CduScreen? {
        val unit = state.units[side] ?: return null
        return CduScreen.build(unit.text, unit.colour, lcd)
    }

    /**
     * A key that setup.press consumes never reaches the simulator.
     */
    fun press(key: CduKey, side: CduSide) {
        val state = current()
        val lcd = lcd(side, state)

        // RSK 6 on a sim menu page that offers the settings prompt opens the setup pages
        // instead of going to the simulator.
        if (key == CduKey.Rsk(6) && !setup.isOpen(side)) {
            // The early return skips both setup.press and the hold tracking below, so this press
            // produces no simulator event.
            simScreen(side, state, lcd)?.let {
                if (SetupPages.menuOffersSettings(it)) {
                    setup.openFromMenu(side)
                    return
                }
            }
        }
        if (!setup.press(key, side, context(lcd))) adapter.key(SimCdu.KeyEvent(side, key, true))
        // Hold tracking runs after routing, whether the key went to the setup pages or to the
        // simulator.
        if (key.opensSetupWhenHeld) setup.initRefDown(side)
    }

    fun release(key: CduKey, side: CduSide) {
        // The hold is ended before the release is routed, mirroring the order in press.
        if (key.opensSetupWhenHeld) setup.initRefUp(side)
        if (!setup.release(key, side)) adapter.key(SimCdu.KeyEvent(side, key, false))
    }

    /**
     * In OFF mode the maximum, [CduBrightness.MAX], is always used. Otherwise the stored value is clamped with a
     * higher floor for LCDs: a stored 300 gives 850 on an LCD but stays 300 on a CRT.
     */
    fun brightness(lcd: Boolean): Int =
        when (settings.brightnessMode) {
            BrightnessMode.OFF -> CduBrightness.MAX
            else ->
                settings.localBrightness.coerceIn(if (lcd) CduBrightness.LCD_MIN else 0, CduBrightness.MAX)
        }

    fun setBrightness(v: Int, lcd: Boolean) {
        // Ignored in OFF mode, so the stored local value survives until the mode changes.
        if (settings.brightnessMode == BrightnessMode.OFF) return
        settings.localBrightness = v.coerceIn(if (lcd) CduBrightness.LCD_MIN else 0, CduBrightness.MAX)
    }

    fun lighting(): CduLighting {
        // PSX_SYNC is drawn as BRIGHT because only default LightInputs are passed. The backlight
        // colour from settings replaces whatever the resolved lighting had.
        val effective = settings.lightingMode.takeIf { it != LightingMode.PSX_SYNC }
            ?: LightingMode.BRIGHT
        return CduLighting.resolve(effective, LightInputs()).copy(
            whiteLegends = settings.backlightColour == BacklightColour.WHITE,
        )
    }

    fun drawState(side: CduSide, state: AircraftState = current()): CduDrawState? {
        val unit = state.units[side] ?: return null
        val lcd = lcd(side, state)
        val inSetup = setup.isOpen(side)

        // An open setup page fully replaces the simulator text for this side.
        var screen = if (inSetup) setup.screen(side, lcd, context(lcd))
        else CduScreen.build(unit.text, unit.colour, lcd)
        // The settings prompt is only added to simulator pages, never to setup pages.
        if (!inSetup && SetupPages.menuOffersSettings(screen)) {
            screen = SetupPages.withMenuPrompt(screen, lcd)
        }
        // The hint is written over either kind of screen.
        if (setup.showsHint(side)) {
            screen = screen.withScratchpadMessage(SetupPages.HOLD_HINT, lcd)
        }

        val brightness = brightness(lcd)
        val s = settings
        // Setup pages are never blanked, even when the simulator blanks the unit. In OFF mode
        // luminance stays at full (1.0) and the dim factor is not applied.
        return CduDrawState(
            screen = screen,
            blank = if (inSetup) false else unit.blank,
            dim = if (s.brightnessMode == BrightnessMode.OFF) 1.0
            else CduBrightness.dimFactor(brightness, lcd),
            lights = unit.lights, pressed = emptySet(), brightness = brightness,
            font = s.screenFont, weight = s.screenWeight, keyFont = s.keyFont,
            lighting = lighting(),
            // The CRT glow only applies to the CRT screen.
            glow = if (lcd) 0 else s.crtGlow,
            ngLights = s.ngLights,
            // The glass' own colour, per screen type.
            tint = if (lcd) s.lcdTint else s.crtTint,
        )
    }

    // ---- RCP -----------------------------------------------------------------------------

    fun radio(p: RcpSide, state: AircraftState = current()): RcpState =
        state.radios[p]?.let { RcpState(it.active, turning.shown(p, false, it.standby), it.lights) }
            ?: RcpState()

    /**
     * Unlike radio, a missing nav side still goes through the prediction, starting from a default
     * NavState.
     */
    fun nav(p: RcpSide, state: AircraftState = current()): RcpState {
        val n = state.navs[p] ?: NavState()
        return n.copy(standby = turning.shown(p, true, n.standby)).asRcp()
    }

    /**
     * Press and release send the same event type, differing only in the pressed flag.
     */
    fun pressRadio(b: RcpButton, p: RcpSide, nav: Boolean) {
        if (nav) adapter.navKey(SimCdu.NavKeyEvent(p, b, true))
        else adapter.radioKey(SimCdu.RadioKeyEvent(p, b, true))
    }

    fun releaseRadio(b: RcpButton, p: RcpSide, nav: Boolean) {
        if (nav) adapter.navKey(SimCdu.NavKeyEvent(p, b, false))
        else adapter.radioKey(SimCdu.RadioKeyEvent(p, b, false))
    }

    /**
     * The prediction is updated before the knob event is sent, so the panel shows the new standby
     * at once. A side with no standby predicts from an empty string.
     */
    fun rotateRadio(k: RcpKnob, clicks: Int, p: RcpSide, nav: Boolean) {
        val state = current()
        val standby = if (nav) state.navs[p]?.standby else state.radios[p]?.standby
        turning.turn(p, nav, k, clicks, standby.orEmpty())
        turns++
        if (nav) adapter.navKnob(SimCdu.NavKnobEvent(p, k, clicks))
        else adapter.radioKnob(SimCdu.RadioKnobEvent(p, k, clicks))
    }
}
