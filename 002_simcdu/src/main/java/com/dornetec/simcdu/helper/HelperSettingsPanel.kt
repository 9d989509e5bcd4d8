/*
 * The settings panel of the window: the settings the CDU's own setup pages offer on the desktop,
 * as chips, grouped by the same pages (SCREEN, MODEL, LIGHTING, LAYOUT, COM, KEYS), followed by
 * where settings are kept, the window's start-up option and a few facts about the bridge. Every
 * chip writes straight into the settings object; the next recomposition reads the value back, so
 * the CDU and the panel always show the same choice.
 */
package com.dornetec.simcdu.helper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornetec.simcdu.core.BacklightColour
import com.dornetec.simcdu.core.BrightnessMode
import com.dornetec.simcdu.core.CRT_GLOW_LEVELS
import com.dornetec.simcdu.core.CduBrightness
import com.dornetec.simcdu.core.CduModel
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.ClickStyle
import com.dornetec.simcdu.core.ComPanels
import com.dornetec.simcdu.core.KeyFont
import com.dornetec.simcdu.core.LightingMode
import com.dornetec.simcdu.core.RadioDisplay
import com.dornetec.simcdu.core.ScreenFont
import com.dornetec.simcdu.core.ScreenStyle
import com.dornetec.simcdu.core.ScreenWeight
import com.dornetec.simcdu.core.SettingsScope
import com.dornetec.simcdu.core.UnitColour
import kotlin.math.roundToInt

/**
 * The settings panel. [lcd] says whether the shown unit has an LCD, which picks the tint setting
 * and the lowest brightness; [about] lines are shown at the end; [windowOptions] adds the
 * start-up option where the host has one; [margin] is the inner margin of the card it sits in.
 */
@Composable
fun HelperSettingsPanel(
    cdu: HelperCdu,
    about: List<Pair<String, String>>,
    lcd: Boolean,
    windowOptions: WindowOptions?,
    onClose: () -> Unit,
    margin: Dp,
) {
    val s = cdu.settings
    val comLabel = HelperSettingsComPanelsLabel(ComPanels)
    Column(
        Modifier.fillMaxSize()
            // Taps on the card's empty parts stop here instead of closing the overlay behind it.
            .pointerInput(Unit, HelperSettingsTapHandler)
            .verticalScroll(rememberScrollState())
            .padding(margin),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BasicText("Settings", Modifier.weight(1f), TextStyle(Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold))
            Chip("Close", false, onClose)
        }

        Section("Screen")
        Choice("Style", ScreenStyle.entries, s.style, { it.label }) { s.style = it }
        // Tint steps 0, 25, ... 150 %, 0 being off. The CRT adds a text glow; the other screen
        // type's settings are kept but hidden.
        val tints = (0..150 step 25).toList()
        if (lcd) {
            Choice("Screen tint % (LCD)", tints, s.lcdTint, ::offOr) { s.lcdTint = it }
        } else {
            Choice("Screen tint % (CRT)", tints, s.crtTint, ::offOr) { s.crtTint = it }
            Choice("Text glow", CRT_GLOW_LEVELS, s.crtGlow, ::offOr) { s.crtGlow = it }
        }
        Choice("Font", ScreenFont.entries, s.screenFont, { it.menuLabel }) { s.screenFont = it }
        Choice("Text weight", ScreenWeight.entries, s.screenWeight, { it.label }) { s.screenWeight = it }
        Choice("Key font", KeyFont.entries, s.keyFont, { it.label }) { s.keyFont = it }

        Section("Model")
        Choice("CDU model", CduModel.entries, s.cduModel, { it.label }) { s.cduModel = it }
        Choice("Colour", UnitColour.entries, s.unitColour, { it.label }) { s.unitColour = it }

        Section("Lighting")
        // The desktop app has no sim sync.
        Choice("Brightness", BrightnessMode.entries.filter { it != BrightnessMode.PSX_SYNC }, s.brightnessMode, { it.label }) {
            s.brightnessMode = it
        }
        if (s.brightnessMode == BrightnessMode.STANDALONE) {
            // In percent of full; a step goes to the next multiple of ten.
            val pct = (s.localBrightness / CduBrightness.MAX.toDouble() * 100).roundToInt()
            Stepper("Own level", "$pct%", { (pct - 1) / 10 * 10 }, { (pct / 10 + 1) * 10 }) {
                cdu.setBrightness((it.coerceIn(0, 100) / 100.0 * CduBrightness.MAX).roundToInt(), lcd)
            }
        }
        Choice("Cockpit lighting", LightingMode.entries.filter { it != LightingMode.PSX_SYNC }, s.lightingMode, { it.label }) {
            s.lightingMode = it
        }
        Choice("Key backlight", BacklightColour.entries, s.backlightColour, { it.label }) { s.backlightColour = it }
        Choice("Annunciators", listOf(false, true), s.ngLights, { if (it) "New gen" else "Standard" }) { s.ngLights = it }

        Section("Layout")
        Toggle("Two units (wide window)", s.dualOnWide) { s.dualOnWide = it }
        if (s.dualOnWide) {
            // The second device: another CDU (C or R) or the COM panels.
            Choice("Second device", listOf("C", "R", "COM"), if (s.secondCom) "COM" else s.secondSide.code, { it }) { v ->
                if (v == "COM") s.secondCom = true
                else { s.secondCom = false; s.secondSide = CduSide.fromCode(v) ?: CduSide.RIGHT }
            }
        }
        Toggle("Always on top", s.alwaysOnTop) { s.alwaysOnTop = it }
        Choice("Settings kept", SettingsScope.entries, s.settingsScope, { it.label }) { s.settingsScope = it }

        Section("COM")
        Choice("Devices", ComPanels.CHOICES, s.comPanels, comLabel) { s.comPanels = it }
        Choice("Knob operation", listOf(false, true), s.knobSwipe, { if (it) "Swipe" else "Circle" }) { s.knobSwipe = it }
        Choice("Display", RadioDisplay.entries, s.radioDisplay, { it.label }) { s.radioDisplay = it }

        Section("Keys")
        Toggle("Key click", s.clickOn) { s.clickOn = it }
        Choice("Click sound", ClickStyle.entries, s.clickStyle, { it.label }) { s.clickStyle = it }
        Toggle("Touch highlight", s.touchHighlight) { s.touchHighlight = it }
        val level = s.clickLevel
        Stepper("Click volume", "$level%", { (level - 1) / 10 * 10 }, { (level / 10 + 1) * 10 }) {
            s.clickLevel = it.coerceIn(0, 100)
        }

        val startup = windowOptions?.startWithWindows
        if (windowOptions != null && startup != null) {
            Section("Window")
            Toggle("Start with Windows", startup) { windowOptions.onStartWithWindows(it) }
        }

        if (about.isNotEmpty()) {
            Section("About")
            for ((label, value) in about) {
                Row(Modifier.fillMaxWidth()) {
                    BasicText(label, Modifier.weight(1f), TextStyle(Color(0xFFB0B0B0), fontSize = 13.sp))
                    BasicText(value, style = TextStyle(Color.White, fontSize = 13.sp))
                }
            }
        }
    }
}

/** A value label that reads OFF for 0. */
private fun offOr(v: Int): String = if (v == 0) "OFF" else "$v"

/** A group heading, named like the CDU setup page it matches. */
@Composable
private fun Section(title: String) {
    Spacer(Modifier.height(6.dp))
    BasicText(title.uppercase(), style = TextStyle(Color(0xFF8E8E93), fontSize = 12.sp, fontWeight = FontWeight.Bold))
}

/** One setting with a chip per value; the current value's chip is selected. */
@Composable
private fun <T> Choice(label: String, values: List<T>, current: T, name: (T) -> String, set: (T) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        BasicText(label, style = TextStyle(Color(0xFFD0D0D0), fontSize = 13.sp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            for (v in values) Chip(name(v), v == current) { set(v) }
        }
    }
}

/** An on/off setting. */
@Composable
private fun Toggle(label: String, on: Boolean, set: (Boolean) -> Unit) =
    Choice(label, listOf(false, true), on, { if (it) "On" else "Off" }, set)

/** A percentage with a step down and a step up; [set] gets the stepped value. */
@Composable
private fun Stepper(label: String, shown: String, down: () -> Int, up: () -> Int, set: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        BasicText(label, style = TextStyle(Color(0xFFD0D0D0), fontSize = 13.sp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Chip("−", false) { set(down()) }
            BasicText(shown, style = TextStyle(Color.White, fontSize = 13.sp))
            Chip("+", false) { set(up()) }
        }
    }
}
