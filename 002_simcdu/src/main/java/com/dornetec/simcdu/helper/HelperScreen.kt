/*
 * Builds the helper's main screen from the reported aircraft state and the saved settings: it
 * picks which slots to show (CDU units or the radio-head stack), decides between one and two
 * panels from the space available, and sizes each panel from its own geometry. The chips in the
 * top bar write straight into the settings object, and the next recomposition reads those values
 * back to redo the layout. Radio-knob turning is tracked through the turn and hand-back counters
 * on the helper CDU. The settings overlay is drawn last so that it sits over the panels.
 */
package com.dornetec.simcdu.helper

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornetec.simcdu.core.CduGeometry
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.ComPanels
import com.dornetec.simcdu.core.RcpGeometry
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.StackPanel
import com.dornetec.simcdu.core.navTitle
import com.dornetec.simcdu.ui.cdu.CduDrawState
import com.dornetec.simcdu.ui.cdu.CduView
import com.dornetec.simcdu.ui.cdu.ComStack
import com.dornetec.simcdu.ui.cdu.RcpView
import com.dornetec.simcdu.ui.cdu.LocalCduText

import kotlinx.coroutines.delay

/** Gap between the panels laid side by side. */
private val UNIT_GAP = 6.dp
/** Gap between the stacked radio-head panels. */
private val COM_GAP = 6.dp

/** Two panels go side by side only when the area is at least this many CDU widths wide. */
private const val DUAL_WIDTH = 1.5f

/**
 * The helper's main screen: one or two aircraft panels (CDU units or the radio-head stack), above
 * them an optional bar to pick the panels shown, the status line and the window controls, and the
 * settings panel as an overlay opened from the bar's gear. [feedback] adds key and detent feedback
 * where the host provides it.
 */
@Composable
fun HelperScreen(
    state: AircraftState,
    status: String,
    text: SkiaCduText,
    cdu: HelperCdu,
    fullScreen: Boolean,
    onToggleFullScreen: () -> Unit,
    landscape: Boolean = false,
    onToggleLandscape: (() -> Unit)? = null,
    feedback: DesktopKeyFeedback? = null,
    screenEdge: ((Offset, Boolean) -> Int)? = null,
    showBar: Boolean = true,
    barModifier: Modifier = Modifier,
    settingsOpen: Boolean = false,
    onSettingsOpen: ((Boolean) -> Unit)? = null,
    about: List<Pair<String, String>> = emptyList(),
    windowOptions: WindowOptions? = null,
) {
    // Read on every recomposition, so a value changed by a chip takes effect on the next pass.
    val s = cdu.settings
    // Passed down to the units so a setup change recomposes them.
    val setupTick by cdu.setup.changes.collectAsState()
    // Holds the most recently reported keyboard across recompositions. It starts as B747 so there
    // is a model before any unit has reported.
    var lastKeyboard by remember { mutableStateOf(CduKeyboard.B747) }

    // The radio knob currently held, with the panel it belongs to.
    var comKnob by remember { mutableStateOf<Pair<StackPanel, RcpKnob>?>(null) }

    // After each chunk of turning, hand the knobs back once the turning hold has passed. Keyed on
    // the chunk count, so a newer chunk restarts the wait.
    val turns = cdu.turns
    // Reading cdu.turns as the key restarts this effect each time the count changes, which cancels
    // the pending delay.
    LaunchedEffect(turns) {
        // Waits 20 ms past the turning hold. Incrementing handBack then makes every radio panel
        // recompose, because they read it for their redraw.
        if (turns > 0) { delay(cdu.turning.hold + 20); cdu.handBack++ }
    }

    // Sorting by ordinal fixes the order of the chips and of the fallback choices, whatever order
    // the map holds its keys in.
    val units = state.units.keys.sortedBy { it.ordinal }
    // Uses the preferred unit if it is reported, else the lowest reported unit. With no units
    // reported it still falls back to the preferred unit, so there is always a unit to key the
    // layout on.
    val firstUnit = s.unit.takeIf { it in units } ?: units.firstOrNull() ?: s.unit
    val said = state.units[firstUnit]?.keyboard
    // The write is deferred to SideEffect, so remembered state and cdu are only updated once the
    // composition is applied. Meanwhile `keyboard` below already uses `said`, so this frame is not
    // one step behind.
    if (said != null && said != lastKeyboard) {
        SideEffect { lastKeyboard = said; cdu.lastKeyboard = said }
    }
    val keyboard = said ?: lastKeyboard
    val model = s.cduModel.resolve(keyboard)
    val grey = s.unitColour.isGrey(model)
    // This depends on the resolved model, so a settings override can show or hide the radio heads
    // even for the same reported keyboard.
    val radios = model.isBoeing   // radio heads are offered only on the Boeing keyboards
    // The first slot: the radio-head stack when picked and available, else the first CDU unit.
    val first: Slot = if (s.firstCom && radios) Slot.Com else Slot.Cdu(firstUnit)

    CompositionLocalProvider(LocalCduText provides text) {
        BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
            // Dual vs single is decided by the space the screens get, measured against their own
            // size - not the window. The first CDU unit sets the reference aspect.
            val barH: Dp = if (fullScreen || !showBar) 0.dp else 36.dp
            // The 8dp taken off each dimension matches the 4dp padding on every side of the panel
            // row below.
            val areaW = maxWidth - 8.dp
            val areaH = maxHeight - barH - 8.dp
            // A unit that is not reported is treated as having lcd true, the same default cduWidth
            // uses, so the dual test and the slot widths agree.
            val aspect = CduGeometry.model(state.units[firstUnit]?.lcd ?: true, model).aspect
            val wantedSecond: Slot = if (s.secondCom && radios) Slot.Com else Slot.Cdu(s.secondSide)
            // The picked second slot if it differs from the first and is available, else another unit
            // or the radio heads.
            val wantedPair: Slot? = when {
                // The cast is reached only when wantedSecond is not Com, because `||` stops early.
                // For example, with first Cdu(LEFT) and a preferred RIGHT that is reported, the
                // result is Cdu(RIGHT).
                wantedSecond != first && (wantedSecond == Slot.Com || (wantedSecond as Slot.Cdu).side in units) -> wantedSecond
                // When the radio heads take the first slot, the second goes to the lowest reported
                // unit, or nothing if there are none.
                first == Slot.Com -> units.firstOrNull()?.let { Slot.Cdu(it) }
                else -> SecondUnit.pick(units, firstUnit)?.let { Slot.Cdu(it) } ?: (if (radios) Slot.Com else null)
            }
            // Example: with areaH 600dp and an aspect of 0.7, one panel needs 420dp, so dual needs
            // areaW of at least 630dp. At 700dp it is wide.
            val wide = areaW >= areaH * aspect.toFloat() * DUAL_WIDTH
            // The CJ4's two units are two panels: "both" puts them up together.
            val cj4Wide = !radios && wide && CduSide.LEFT in units && CduSide.RIGHT in units
            // For the CJ4 layout only cj4Both decides, and dualOnWide is ignored.
            val dual = if (cj4Wide) s.cj4Both
                       else s.dualOnWide && wantedPair != null && wide
            // On a CJ4 a second panel always means the other unit, whatever was picked before.
            val firstShown = if (cj4Wide && dual) Slot.Cdu(CduSide.LEFT) else first
            // Whenever dual is true, this is non-null. Either cj4Wide gives RIGHT, or dual
            // required wantedPair != null. The `!!` below relies on that.
            val secondShown = if (cj4Wide) Slot.Cdu(CduSide.RIGHT) else wantedPair
            // The choices are the units in ordinal order, then the radio heads last, and only on
            // Boeing models.
            val choices: List<Slot> = units.map { Slot.Cdu(it) } + listOfNotNull(if (radios) Slot.Com else null)

            Column(Modifier.fillMaxSize()) {
                // Top bar: pick the panel(s) shown, the status line and the window controls.
                if (barH > 0.dp) {
                    Row(
                        barModifier
                            .fillMaxWidth()
                            .height(barH)
                            .background(Color(0xFF1C1C1E))
                            .padding(horizontal = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (cj4Wide) {
                            // Picking a single side also clears cj4Both. A side chip shows as
                            // selected only when a single panel is displayed.
                            Chip("L", !dual && firstShown == Slot.Cdu(CduSide.LEFT)) { s.cj4Both = false; s.unit = CduSide.LEFT }
                            Chip("R", !dual && firstShown == Slot.Cdu(CduSide.RIGHT)) { s.cj4Both = false; s.unit = CduSide.RIGHT }
                            Chip("L+R", dual) { s.cj4Both = true }
                        } else {
                            // The chips for the first slot come from the full choice list, and the
                            // shown first slot is highlighted.
                            for (c in choices) Chip(c.label, c == firstShown) {
                                // Picking a CDU clears firstCom; otherwise the radio heads would
                                // keep the first slot.
                                if (c is Slot.Cdu) { s.unit = c.side; s.firstCom = false } else s.firstCom = true
                            }
                        }
                        // The second-slot chips leave out the first slot, so the same panel cannot
                        // be shown twice. The CJ4 layout has no second row because its pair is
                        // fixed.
                        if (dual && !cj4Wide) {
                            BasicText("|", style = TextStyle(Color(0xFF6A6A6E), fontSize = 13.sp))
                            for (c in choices.filter { it != firstShown }) Chip(c.label, c == secondShown) {
                                if (c is Slot.Cdu) { s.secondSide = c.side; s.secondCom = false } else s.secondCom = true
                            }
                        }
                        Spacer(Modifier.padding(4.dp))
                        // The weight takes all leftover width, which pushes the following controls
                        // to the right end. A long status is cut to one line.
                        BasicText(status, Modifier.weight(1f), TextStyle(Color(0xFFB0B0B0), fontSize = 12.sp), maxLines = 1)
                        Chip("On top", s.alwaysOnTop) { s.alwaysOnTop = !s.alwaysOnTop }
                        // Only where the host can switch the orientation.
                        if (onToggleLandscape != null) {
                            Chip(if (landscape) "Portrait" else "Landscape", false) { onToggleLandscape() }
                        }
                        Chip("Full screen (F11)", false) { onToggleFullScreen() }
                        // Opens or closes the settings panel.
                        if (onSettingsOpen != null) GearButton { onSettingsOpen(!settingsOpen) }
                    }
                }

                // The shown slots side by side, each centred in an equal share of the width and capped at
                // its natural width; a CDU shown beside the radio heads caps their width too.
                val list = if (dual) listOf(firstShown, secondShown!!) else listOf(firstShown)
                // Example: with areaW 1000dp in dual mode, each share is (1000 − 6) / 2 = 497dp.
                // In single mode the share is the whole 1000dp.
                val share = (areaW - UNIT_GAP * (list.size - 1)) / list.size
                // Only the first CDU in the list is used. In a CDU-plus-radio pair that is the CDU
                // whose width caps the stack.
                val firstCdu = list.filterIsInstance<Slot.Cdu>().firstOrNull()
                val cduBeside: Dp? = firstCdu?.let { cduWidth(share, areaH, state, model, it.side) }
                Row(
                    Modifier.weight(1f).fillMaxWidth().padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(UNIT_GAP, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // BoxWithConstraints gives the radio-stack branch the cell's final maxWidth
                    // and maxHeight.
                    for (slot in list) BoxWithConstraints(
                        Modifier.width(slotWidth(s, state, share, areaH, dual, cduBeside, model, slot)).fillMaxHeight(),
                        contentAlignment = Alignment.Center,
                    ) {
                        when (slot) {
                            is Slot.Cdu -> key(slot.side) {
                                UnitView(slot.side, state, cdu, setupTick, lastKeyboard, feedback)
                            }
                            Slot.Com -> {
                                // This uses the same filtering as slotWidth, so the stack inside
                                // the cell has the panel count the cell was sized for.
                                val panels = comPanelsShown(s.comPanels, state)
                                // The stack's natural width for the available height, capped at the cell's width.
                                val w = minOf(maxWidth, RcpGeometry.stackWidth(maxHeight.value.toDouble(), panels.size, COM_GAP.value.toDouble()).dp)
                                // One light offset per panel, measured for the final stack width
                                // and passed to each panel as lightTopPx.
                                val tops = RcpGeometry.lightTops(panels.size, w.value.toDouble(), COM_GAP.value.toDouble())
                                // Read once for the whole stack, so every panel shares the same
                                // backlight value.
                                val hold = cdu.lighting()
                                ComStack(panels.size, COM_GAP, Modifier.width(w)) { i, m ->
                                    val panel = panels[i]
                                    val side = panel.side
                                    // Read so the panels recompose on every turn and hand-back.
                                    val redraw = cdu.turns + cdu.handBack
                                    // Nav panels get nav state and a nav title; radio panels get
                                    // radio state and no title. Only the panel that owns comKnob
                                    // receives a held knob. A null from onKnob releases it, so at
                                    // most one knob in the stack is held at a time.
                                    RcpView(
                                        side = side,
                                        state = if (panel.nav) cdu.nav(side, state) else cdu.radio(side, state),
                                        nav = if (panel.nav) side.navTitle else null,
                                        keyFont = s.keyFont,
                                        lighting = hold,
                                        screwAngles = CduDrawState.DEFAULT_SCREW_ANGLES,
                                        lightTop = tops[i],
                                        highlight = s.touchHighlight,
                                        swipeTune = s.knobSwipe,
                                        selectedKnob = comKnob?.takeIf { it.first == panel }?.second,
                                        onSelectKnob = { k -> comKnob = panel to k },
                                        onPress = { down -> cdu.pressRadio(down, side, panel.nav) },
                                        onRelease = { button -> cdu.releaseRadio(button, side, panel.nav) },
                                        onRotate = { knob, dir -> cdu.rotateRadio(knob, dir, side, panel.nav) },
                                        onFeedback = { feedback?.key(it) },
                                        onDetent = { feedback?.detent(it) },
                                        modifier = m,
                                        grey = grey,
                                        b737 = model == CduKeyboard.B737,
                                        b777 = model == CduKeyboard.B777,
                                        display = s.radioDisplay,
                                        screenEdge = screenEdge,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            if (settingsOpen && onSettingsOpen != null) {
                // The same close action goes to both the overlay and the panel, so either one can
                // dismiss the settings through the host.
                val close = { onSettingsOpen(false) }
                // Up to 440dp wide, keeping a 20dp margin on narrower windows.
                SettingsOverlay(width = minOf(maxWidth - 20.dp, 440.dp), onClose = close) {
                    HelperSettingsPanel(
                        cdu = cdu,
                        about = about,
                        lcd = cdu.lcd(firstUnit, state),
                        windowOptions = windowOptions,
                        onClose = close,
                        margin = it,
                    )
                }
            }
        }
    }
}

/** One CDU unit, with its own press/brightness wiring. */
@Composable
private fun UnitView(u: CduSide, state: AircraftState, cdu: HelperCdu, setupTick: Int, lastKeyboard: CduKeyboard, feedback: DesktopKeyFeedback?) {
    // With no draw state yet, a placeholder is shown and the unit returns before it looks up the
    // lcd or the model.
    val st = cdu.drawState(u, state)
    if (st == null) {
        BasicText("Waiting for the simulator…", style = TextStyle(Color.Gray, fontSize = 16.sp))
        return
    }
    // The same lcd is used both for drawing and for the brightness calls. Relative steps add to
    // st.brightness, while absolute values replace it.
    val lcd = cdu.lcd(u, state)
    // Each unit resolves its own model from its own reported keyboard. So one unit can differ from
    // the screen-level model, falling back to the last keyboard seen when it reports none.
    val unitModel = cdu.settings.cduModel.resolve(state.units[u]?.keyboard ?: lastKeyboard)
    CduView(
        side = u,
        lcd = lcd,
        state = st,
        keyboard = unitModel,
        grey = cdu.settings.unitColour.isGrey(unitModel),
        onPress = { name -> cdu.press(name, u) },
        onNudge = { cdu.setBrightness(st.brightness + it, lcd) },
        onSetBrightness = { cdu.setBrightness(it, lcd) },
        onRelease = { name -> cdu.release(name, u) },
        highlight = cdu.settings.touchHighlight,
        onFeedback = { feedback?.key(it) },
    )
}

/** The radio-head panels to show: the configured set kept to what the deck reports (a nav panel
 *  needs its nav reported; with no radios reported every radio panel stays). If none survive, the
 *  whole configured set. */
private fun comPanelsShown(setting: Int, state: AircraftState): List<StackPanel> {
    // Example: if the setting gives nav LEFT, radio LEFT and radio RIGHT, and the deck reports no
    // navs and radios {LEFT}, only radio LEFT stays. With no radios reported, both radio panels
    // would stay.
    val shown = ComPanels.panels(setting).filter { if (it.nav) it.side in state.navs else state.radios.isEmpty() || it.side in state.radios }
    // This fallback keeps the stack from showing nothing when the deck reports too little.
    return shown.ifEmpty { ComPanels.panels(setting) }
}

/** A small touch-friendly selector button. */
@Composable
internal fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Clipping first makes both the fill and the click area follow the rounded corners. Padding
    // after clickable puts the padding inside the touchable area.
    Box(
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(if (selected) Color(0xFF5A5A5E) else Color(0xFF2C2C2E))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) { BasicText(label, style = TextStyle(Color.White, fontSize = 13.sp)) }
}

/** A CDU slot's natural width: its screen aspect times the area height, capped at the share. */
private fun cduWidth(share: Dp, areaH: Dp, state: AircraftState, model: CduKeyboard, side: CduSide): Dp {
    val aspect = CduGeometry.model(state.units[side]?.lcd ?: true, model).aspect
    // Example: with areaH 600dp and an aspect of 0.7 the natural width is 420dp. Within a 497dp
    // share it stays 420dp, but within a 400dp share it drops to 400dp.
    return minOf(share, areaH * aspect.toFloat())
}

/** A slot's natural width: a CDU from its screen geometry, the radio-head stack from the area height,
 *  capped at the share and, in a dual layout, at the width of the CDU beside it. */
private fun slotWidth(s: HelperSettings, state: AircraftState, share: Dp, areaH: Dp, dual: Boolean, cduBeside: Dp?, model: CduKeyboard, slot: Slot): Dp = when (slot) {
    is Slot.Cdu -> cduWidth(share, areaH, state, model, slot.side)
    Slot.Com -> {
        // Only the count matters here, because the stack width depends on the height and the
        // number of panels.
        val panels = comPanelsShown(s.comPanels, state).size
        val fit = minOf(share, RcpGeometry.stackWidth(areaH.value.toDouble(), panels, COM_GAP.value.toDouble()).dp)
        // Example: with a fit of 500dp beside a CDU of 420dp, the stack is held to 420dp. In
        // single mode no CDU is beside it, and the fit is used unchanged.
        if (dual && cduBeside != null) minOf(fit, cduBeside) else fit
    }
}
