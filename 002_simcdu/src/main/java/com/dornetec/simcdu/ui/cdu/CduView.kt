/*
 * Draws one CDU panel as stacked canvases in a shared design space and turns pointer gestures into
 * key presses, dial nudges, brightness steps, swipes and empty taps. CduView picks a painter from
 * the geometry and adds its own pressed and highlighted controls to a copy of the draw state. That
 * copy feeds every layer in order: housing, optional blurred glyph bloom, EXEC glow, then the lit
 * pass. Callbacks are wrapped with rememberUpdatedState, so the long-lived pointer handler, keyed
 * only on geometry, always calls the latest lambdas. GlowLayer and design both scale by view width
 * over design width, so blur and drawing stay proportional at any size.
 */
package com.dornetec.simcdu.ui.cdu

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

import com.dornetec.simcdu.core.CduControl
import com.dornetec.simcdu.core.CduGeometry
import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.SwipeDetector

import kotlinx.coroutines.launch

/**
 * One CDU face sized at its geometry's aspect. The whole panel is one design space scaled
 * uniformly to fit — see [CduGeometry].
 *
 * * The painter is chosen by the geometry (CJ4 or the other units).
 * * **Glow:** blurred glyph and EXEC layers are drawn when blur is supported
 *   ([LocalBlurSupported]); otherwise the lit pass draws its fallback glow.
 * * **Semantics:** one contentDescription names the side; the stateDescription lists the
 *   content rows.
 */
@Composable
fun CduView(
    side: CduSide,
    lcd: Boolean,
    state: CduDrawState,
    keyboard: CduKeyboard = CduKeyboard.B747,
    grey: Boolean = keyboard.grey,
    onPress: (CduKey) -> Unit,
    onRelease: (CduKey) -> Unit,
    onNudge: (Int) -> Unit,
    onSetBrightness: (Int) -> Unit,
    modifier: Modifier = Modifier,
    showTouchAreas: Boolean = false,
    highlight: Boolean = false,
    onSwipe: (SwipeDetector.Dir) -> Unit = {},
    onEmptyTap: () -> Unit = {},
    onFeedback: (Boolean) -> Unit = {},
) {
    val geo = CduGeometry.model(lcd, keyboard, grey)
    val text = LocalCduText.current
    // The painter is rebuilt only when the geometry or the text source changes; CJ4 geometry gets
    // Cj4Painter, every other unit gets CduPainter.
    val painter = remember(geo, text) {
        if (geo.isCj4) Cj4Painter(geo, text) else CduPainter(geo, text)
    }
    // Controls held by this view's own pointers, and the touch-highlighted controls.
    val pressed = remember { androidx.compose.runtime.mutableStateOf(emptySet<CduControl>()) }
    // The on and off calls return the new highlighted set, which is copied into litItems so that
    // recomposition sees it.
    val lit = remember { TouchHighlights<CduControl>() }
    val litItems = remember { androidx.compose.runtime.mutableStateOf(emptySet<CduControl>()) }
    // The pressed set from this view's own pointers replaces whatever state carried; touch
    // highlights are drawn only when highlight is true.
    val st = state.copy(pressed = pressed.value, litItems = if (highlight) litItems.value else emptySet())
    val blurOk = LocalBlurSupported.current
    val press = rememberUpdatedState(onPress)
    val release = rememberUpdatedState(onRelease)
    val nudge = rememberUpdatedState(onNudge)
    val setBrightness = rememberUpdatedState(onSetBrightness)
    val swipe = rememberUpdatedState(onSwipe)
    val emptyTap = rememberUpdatedState(onEmptyTap)
    val feedback = rememberUpdatedState(onFeedback)
    // Latest displayed brightness, read by the pointer handler.
    val brightness = rememberUpdatedState(state.brightness)
    // This scope belongs to the composition and runs the deferred highlight removal.
    val scope = rememberCoroutineScope()

    Box(
        modifier
            .aspectRatio(geo.aspect.toFloat())
            .semantics {
                contentDescription = "${side.title} display"
                // Each row's characters are joined and trimmed, blank rows are dropped, and the
                // rest are joined with ". ".
                stateDescription = state.screen.cells
                    .map { row -> row.map { it.char }.joinToString("").trim() }
                    .filter { it.isNotEmpty() }
                    .joinToString(". ")
            }
            .pointerInput(geo) {
                val detector = SwipeDetector()

                fun highlightOn(control: CduControl) {
                    pressed.value = pressed.value + control
                    litItems.value = lit.on(control)
                }

                fun highlightOff(control: CduControl) {
                    pressed.value = pressed.value - control
                    // Removal is launched on the composition scope rather than awaited, so the
                    // gesture loop finishes without waiting on lit.off.
                    scope.launch { litItems.value = lit.off(control) }
                }

                awaitEachGesture {
                    // Pointer positions are in pixels; the geometry works in design units.
                    val k = size.width / geo.size.width.toFloat()
                    // With requireUnconsumed set to false, a down already consumed by another
                    // handler still starts a gesture here.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    detector.onDown(down.id, down.position)
                    val hit = geo.control((down.position.x / k).toDouble(), (down.position.y / k).toDouble())
                    // Keys press and give feedback on down. A dial nudges once per gesture by its
                    // detent, and a rocker steps brightness once. A null or other hit does nothing
                    // on down.
                    when (hit) {
                        is CduControl.Key -> {
                            highlightOn(hit)
                            press.value(hit.key)
                            feedback.value(true)
                        }

                        is CduControl.Dial -> nudge.value(hit.detent)
                        is CduControl.Rocker -> setBrightness.value(brightness.value + if (hit.up) 1 else -1)
                        else -> Unit
                    }
                    var last = down.position
                    while (true) {
                        // Only the first pointer is followed; if its change is missing from an
                        // event, tracking ends as if it had lifted.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        // The detector is fed only real movement, together with the previous
                        // position.
                        if (change.position != last) {
                            detector.onMove(down.id, last, change.position)
                            last = change.position
                        }
                        if (!change.pressed) break
                    }
                    // Release and un-highlight are paired with the press on down and run whether
                    // the pointer lifted or was lost.
                    if (hit is CduControl.Key) {
                        release.value(hit.key)
                        highlightOff(hit)
                    }
                    // A swipe wins over an empty tap; a non-swipe gesture that started on any
                    // control triggers nothing further.
                    val dir = detector.onRelease(down.id, last)
                    when {
                        dir != null -> swipe.value(dir)
                        hit == null -> emptyTap.value()
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Housing, always painted.
        Canvas(Modifier.fillMaxSize()) { design(geo) { with(painter) { drawBase(st) } } }
        // Glyph bloom needs blur support, a positive glow and a screen that is not blank.
        if (blurOk && state.glow > 0 && !state.blank) {
            val alpha = state.glow
            // Bloom = spread rings + a tight core (both design-space blurred radii).
            GlowLayer(6f + alpha * 1.5f, geo.size.width.toFloat()) {
                design(geo) { with(painter) { drawGlowGlyphs(st, 0.09f * alpha) } }
            }
            // The tight core keeps a fixed 2.5-unit radius; only its alpha scales with glow.
            GlowLayer(2.5f, geo.size.width.toFloat()) {
                design(geo) { with(painter) { drawGlowGlyphs(st, 0.10f * alpha) } }
            }
        }
        // Glow around the EXEC border when blur is supported.
        if (blurOk) {
            // The EXEC glow depends only on blur support, not on the glow level or a blank screen.
            GlowLayer(7f, geo.size.width.toFloat()) {
                design(geo) { with(painter) { drawExecGlow(st, lightBorder = true) } }
            }
        }
        Canvas(Modifier.fillMaxSize()) {
            design(geo) {
                with(painter) {
                    // Without blur, the lit pass draws its own fallback glow; touch areas are
                    // painted last, above everything.
                    drawLit(st, fallbackGlow = !blurOk)
                    if (showTouchAreas) drawTouchAreas()
                }
            }
        }
    }
}

/** Draws [draw] into a layer blurred by a design-space radius. */
@Composable
private fun GlowLayer(radiusDesign: Float, geoWidth: Float, draw: DrawScope.() -> Unit) {
    Canvas(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Scale the design-space radius to the layer's pixel width.
                val r = radiusDesign * size.width / geoWidth
                // A 7-unit radius on a 600 px layer with a 300-unit design becomes 14 px. Decal
                // leaves the area beyond the edges transparent.
                renderEffect = BlurEffect(r, r, TileMode.Decal)
            },
    ) { draw() }
}

/** Draw [block] in the geometry's design space (uniform scale to fit the width). */
private fun DrawScope.design(geo: CduGeometry, block: DrawScope.() -> Unit) {
    // This is the same width-only ratio used for hit-testing, so drawing and touch areas line up;
    // aspectRatio keeps the height consistent.
    val k = size.width / geo.size.width.toFloat()
    // Pivoting at the origin keeps design coordinate (0,0) at the canvas top-left.
    scale(k, k, pivot = Offset.Zero) { block() }
}
