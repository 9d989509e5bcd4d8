/*
 * Renders one CDU as stacked canvases and turns pointer, touch and scroll-wheel input into control
 * callbacks. On a pointer down, the position is converted from pixels to design units and looked
 * up in the geometry; a hit is stored per pointer, and down() updates the pressed and lit sets and
 * fires the matching callback. Move events drag the BRT knob, follow the highlight or just stay
 * consumed, and an up releases the control and checks for a swipe. Every draw layer reads the same
 * merged state, and every layer works in design units that design() scales to the canvas width.
 */
package com.dornetec.simcdu.ui.cdu

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.dornetec.simcdu.core.CduBrightness
import com.dornetec.simcdu.core.CduControl
import com.dornetec.simcdu.core.CduGeometry
import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.Pt
import com.dornetec.simcdu.core.SwipeDetector
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.hypot

/**
 * One CDU drawn on stacked canvases: the base, optional blurred glow layers and the lit keys on top.
 *
 * The model comes from [CduGeometry]; CJ4 geometry is drawn by `Cj4Painter`, every other one by
 * `CduPainter`.
 *
 *  - [state] : what to paint, combined here with the currently `pressed` and `lit` controls.
 *  - touches on controls are reported through [onPress] / [onRelease], the brightness buttons
 *    through [onNudge] and the BRT knob through [onSetBrightness].
 *  - swipe gestures go to [onSwipe]; a tap that hits no control goes to [onEmptyTap].
 */
@Composable
internal fun CduView(
    side: CduSide,
    lcd: Boolean,
    state: CduDrawState,
    keyboard: CduKeyboard = CduKeyboard.B747,
    grey: Boolean = keyboard.grey,
    onPress: (CduKey) -> Unit,
    onRelease: (CduKey) -> Unit,
    onNudge: (Int) -> Unit,
    /** BRT knob: absolute brightness. */
    onSetBrightness: (Int) -> Unit,
    modifier: Modifier = Modifier,
    /** Draws the touch areas over the CDU. */
    showTouchAreas: Boolean = false,
    /**
     * Lit-button flash. When off, `state.highlighted` is replaced by an empty set.
     */
    highlight: Boolean = false,
    onSwipe: (SwipeDetector.Dir) -> Unit = {},
    onEmptyTap: () -> Unit = {},
    onFeedback: (Boolean) -> Unit = {},
) {
    // The pointerInput block below is keyed on geo, so a new model restarts the gesture loop with
    // empty pointer maps.
    val geo = CduGeometry.model(lcd, keyboard, grey)
    val textRenderer = LocalCduText.current
    // CJ4 geometry gets its own painter.
    val painter: UnitPainter = remember(geo, textRenderer) {
        // The painter is only rebuilt when geo or the font choice changes, not on every
        // recomposition.
        if (geo.isCj4) Cj4Painter(geo, textRenderer) else CduPainter(geo, textRenderer)
    }
    // Controls under a finger, and the highlights that fade out after release.
    var pressed by remember { mutableStateOf(emptySet<CduControl>()) }
    // Every change to lit is followed by copying lit.items into litItems, and litItems is the set
    // the canvases actually read.
    val lit = remember { TouchHighlights<CduControl>() }
    var litItems by remember { mutableStateOf(emptySet<CduControl>()) }
    // With highlight off, lit controls are still tracked but painted as an empty set.
    val st = state.copy(pressed = pressed, highlighted = if (highlight) litItems else emptySet())
    // Blurred glow layers are only drawn where blur is supported.
    val blurOk = LocalBlurSupported.current
    // The gesture loop outlives recompositions; rememberUpdatedState lets it see the latest
    // callbacks and brightness.
    val press by rememberUpdatedState(onPress)
    val release by rememberUpdatedState(onRelease)
    val nudge by rememberUpdatedState(onNudge)
    val setBrightness by rememberUpdatedState(onSetBrightness)
    val swipe by rememberUpdatedState(onSwipe)
    val emptyTap by rememberUpdatedState(onEmptyTap)
    val feedback by rememberUpdatedState(onFeedback)
    // The knob anchor in down() reads this, so a drag starts from the brightness current at touch
    // time, not the one from when the loop launched.
    val brightness by rememberUpdatedState(state.brightness)
    val scope = rememberCoroutineScope()
    Box(
        modifier = modifier
            .aspectRatio(geo.aspect.toFloat())
            // The whole CDU as one accessible node: the side's title and the non-empty screen rows.
            .semantics(mergeDescendants = false) {
                val label = side.title + " display"
                contentDescription = label
                // Each row's characters are joined and trimmed, blank rows are dropped and the
                // rest are joined with ". ". Rows "  FMC ", "" and "INIT" give "FMC. INIT".
                val rows = state.screen.cells
                    .map { r -> r.map { it.char }.joinToString("").trim() }
                    .filter { it.isNotEmpty() }
                stateDescription = rows.joinToString(". ")
            }
            .pointerInput(geo) {
                // pointer id → control pressed by that pointer
                val active = HashMap<PointerId, CduControl>()
                // pointer id → design-space start point for swipe gestures
                val tracks = HashMap<PointerId, Pt>()
                // pointers whose down landed inside the CDU → their later moves stay consumed
                val onGlass = HashSet<PointerId>()
                // pointer id → design-space y where the knob drag started
                val knobStart = HashMap<PointerId, Double>()
                // This value is always replaced by the current brightness in down(Knob) before any
                // knob drag reads it, because a drag needs the knob stored in active first.
                var knobBase = CduBrightness.MAX
                var repeatJob: Job? = null
                // Holds the uptime of the last accepted wheel event, in milliseconds.
                var wheelAfter = 0L
                fun toDesign(p: Offset): Pt {
                    // Screen → design units.
                    val scale = size.width / geo.size.width
                    return Pt(p.x / scale, p.y / scale)
                }
                fun down(c: CduControl) {
                    pressed = pressed + c
                    lit.on(c)
                    litItems = lit.items
                    when (c) {
                        is CduControl.Key -> press(c.key)
                        CduControl.BrtDown, CduControl.BrtUp -> {
                            val step = if (c == CduControl.BrtUp) 150 else -150
                            // Any running repeat loop is cancelled first, so at most one
                            // brightness repeat loop exists at a time.
                            repeatJob?.cancel()
                            repeatJob = scope.launch {
                                // A held brightness button nudges once, waits 350 ms, then repeats
                                // every 90 ms.
                                var interval = 350L
                                // Nudges fire at 0, 350, 440 and 530 ms, and so on, until up()
                                // cancels the job.
                                while (isActive) { nudge(step); delay(interval); interval = 90L }
                            }
                        }
                        // The BRT knob adjusts by vertical drag — anchor the drag start here.
                        CduControl.Knob -> knobBase = brightness
                    }
                    // Keys and both brightness buttons get feedback(true); the knob gets none.
                    if (c != CduControl.Knob) feedback(true)
                }
                fun up(c: CduControl) {
                    pressed = pressed - c
                    // The highlight fades out after the delay TouchHighlights returns.
                    val fade = lit.off(c)
                    // When the delay ends, the control is expired and litItems is refreshed, so
                    // the highlight disappears.
                    if (fade != null) scope.launch { delay(fade); lit.expire(c); litItems = lit.items }
                    litItems = lit.items
                    when (c) {
                        is CduControl.Key -> { release(c.key); feedback(false) }
                        CduControl.BrtDown, CduControl.BrtUp -> { repeatJob?.cancel(); repeatJob = null }
                        CduControl.Knob -> Unit   // nothing to repeat
                    }
                }
                awaitPointerEventScope {
                    while (true) {
                        val e = awaitPointerEvent()
                        val interaction = e.changes[0].type != PointerType.Touch
                        if (lit.moved(toDesign(e.changes[0].position), interaction)) litItems = lit.items
                        // Scroll wheels act as the BRT rocker; wheel events closer than 150 ms
                        // apart are ignored.
                        val scroll = e.changes[0].scrollDelta.y
                        val now = e.changes[0].uptimeMillis
                        // Wheel events are dropped when they arrive within 150 ms of the last
                        // accepted one, and dropped events do not move the window. An event
                        // accepted at 1000 ms causes one at 1100 to be ignored and one at 1160 to
                        // be accepted.
                        if (scroll != 0f && now - wheelAfter > 150) {
                            wheelAfter = now
                            // Wheel down = BRT dim, up = bright.
                            lit.on(if (scroll > 0) CduControl.BrtDown else CduControl.BrtUp)
                            litItems = lit.items
                            // A positive y delta dims by 150, and a negative one brightens by 150.
                            nudge(if (scroll > 0) -150 else 150)
                        }

                        for (c in e.changes) {
                            val id = c.id
                            when {
                                c.changedToDown() -> {
                                    val p = toDesign(c.position)
                                    // ROUTING_SLOP is passed as the hit tolerance, so a touch near
                                    // a control still counts as a hit.
                                    val ctl = geo.cduControlAt(p.x, p.y, ROUTING_SLOP)
                                    // A tap that hits no control is reported as an empty tap.
                                    if (ctl == null) emptyTap()
                                    // A pointer that starts inside the CDU keeps its whole stream
                                    // consumed.
                                    if (p.x in 0.0..geo.size.width &&
                                        p.y in 0.0..geo.size.height
                                    ) onGlass += id
                                    // Downs on non-key controls are consumed; key downs are left
                                    // unconsumed.
                                    if (ctl != null && ctl !is CduControl.Key) c.consume()
                                    if (ctl != null) {
                                        active[id] = ctl
                                        down(ctl)
                                    }
                                    // Every down is tracked, even one that misses all controls, so
                                    // swipes can start anywhere.
                                    tracks[id] = p          // track every touch for swipe detection
                                }
                                c.changedToUp() -> {
                                    // Only a pointer that hit a control triggers up().
                                    active.remove(id)?.let { up(it) }
                                    knobStart -= id
                                    // The start point recorded at the down and the lift point
                                    // are passed to SwipeDetector.direction, and a non-null
                                    // direction goes to onSwipe.
                                    tracks.remove(id)?.let { SwipeDetector.direction(listOf(it, toDesign(c.position))) }?.let(swipe)
                                    onGlass -= id
                                }
                                c.pressed -> when (val ctl = active[id]) {
                                    // A pointer that holds no control but started inside the CDU
                                    // keeps having its moves consumed.
                                    null -> if (id in onGlass) c.consume()   // gesture capture
                                    CduControl.Knob -> {
                                        // BRT knob: over a real button the drag is ignored;
                                        // otherwise the vertical distance sets the brightness
                                        // (up = brighter).
                                        val p = toDesign(c.position)
                                        // A drag counts only where no control lies under the
                                        // finger at zero tolerance, which is stricter than the
                                        // slop used at the down.
                                        if (geo.cduControlAt(p.x, p.y, 0f) == null) {
                                            c.consume()
                                            // The start y is taken from the first qualifying move,
                                            // not from the down position.
                                            val start = knobStart.getOrPut(id) { p.y }
                                            // With knobBase 1000 and a start y of 200, a move to y
                                            // 170 gives 1000 + 2 * (30 / 3) = 1020, and a move to
                                            // y 230 gives 980. Integer division truncates, so
                                            // moves under 3 units change nothing.
                                            setBrightness(
                                                knobBase + 2 * ((start - p.y).toInt() / 3),
                                            )
                                        }
                                    }
                                    else -> {
                                        // Moves of a pointer holding a key or a brightness button
                                        // are consumed, and the highlight follows the finger.
                                        c.consume()
                                        // Update the highlight as the finger moves.
                                        if (lit.moved(toDesign(c.position), interaction = false)) {
                                            litItems = lit.items
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            },
    ) {
        // Base layer.
        Canvas(Modifier.fillMaxSize()) { design(geo) { with(painter) { drawBase(st) } } }
        // Text glow, scaled by state.glow; skipped when the screen is blank.
        if (blurOk && state.glow > 0 && !state.blank) {
            // Both text glow layers scale with b. With b = 2, the wide layer has a blur of 9
            // design units and strength 0.18, while the tight layer keeps a 2.5 blur with strength
            // 0.20.
            val b = state.glow
            GlowLayer(6f + b * 1.5f, geo.size.width.toFloat()) {
                design(geo) { with(painter) { drawGlowGlyphs(st, 0.09f * b) } }
            }
            GlowLayer(2.5f, geo.size.width.toFloat()) {
                design(geo) { with(painter) { drawGlowGlyphs(st, 0.10f * b) } }
            }
        }
        // EXEC glow.
        if (blurOk) GlowLayer(7f, geo.size.width.toFloat()) { design(geo) { with(painter) { drawExecGlow(st, blurred = true) } } }
        Canvas(Modifier.fillMaxSize()) {
            design(geo) {
                // Lit keys on top, then the touch-area overlay when enabled.
                with(painter) {
                    drawLit(st, execGlowFallback = !blurOk)
                    if (showTouchAreas) drawTouchAreas()
                }
            }
        }
    }
}

/**
 * Draws [draw] on its own layer, blurred by [radiusDesign] design units scaled to the layer width.
 */
@Composable
private fun GlowLayer(radiusDesign: Float, geoWidth: Float, draw: DrawScope.() -> Unit) {
    Canvas(
        Modifier.fillMaxSize().graphicsLayer {
            // Design-unit radius is converted to pixels. A radius of 7 on a 1000 px layer with a
            // geometry width of 500 gives 14 px.
            val r = radiusDesign * size.width / geoWidth
            // Decal treats samples outside the layer as transparent, so the blur fades out at the
            // edges instead of repeating edge pixels.
            renderEffect = BlurEffect(r, r, TileMode.Decal)
        },
    ) { draw() }
}

/** Scales design units to the canvas width before running [block]. */
private fun DrawScope.design(geo: CduGeometry, block: DrawScope.() -> Unit) {
    // This is the same width ratio that toDesign uses to convert touches, so drawing and hit
    // testing share one coordinate space.
    val scale = size.width / geo.size.width.toFloat()
    // Scaling is about the origin, so design point (0, 0) stays at the canvas top-left.
    withTransform({ scale(scale, scale, Offset.Zero) }, block)
}

/** How far, in design units, a touch-down may land outside a control's hit box and still hit it. */
internal const val ROUTING_SLOP = 8f

/**
 * The control at ([x], [y]) in design units. A point inside a hit box gives that control;
 * otherwise the control whose hit box lies nearest, if it is at most [slop] away.
 */
internal fun CduGeometry.cduControlAt(x: Double, y: Double, slop: Float): CduControl? {
    control(Pt(x, y))?.let { return it }
    var best: CduControl? = null
    var bestD = slop.toDouble()
    for (k in keys) {
        // Distance from the point to the box edge, 0 on either axis where the point is within.
        val dx = maxOf(k.hit.x - x, 0.0, x - k.hit.maxX)
        val dy = maxOf(k.hit.y - y, 0.0, y - k.hit.maxY)
        val d = hypot(dx, dy)
        if (d <= bestD) { best = k.control; bestD = d }
    }
    return best
}
