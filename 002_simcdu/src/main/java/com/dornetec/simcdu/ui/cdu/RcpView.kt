/*
 * Draws a radio control panel on a Canvas through RcpPainter, scaled from the panel's native
 * geometry to the laid-out width, and passes its touches to an RcpPointerHandler. The composable
 * keeps the pressed buttons, knob angles, lit controls and layout coordinates as local state. The
 * pointer handler changes that state through lambdas, and every composition folds it into a fresh
 * RcpDrawState for painting. A knob turn moves the drawn angle first, then reports the rotation
 * and the detent count. ComStack stacks several panels in a column.
 */
package com.dornetec.simcdu.ui.cdu

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import com.dornetec.simcdu.core.CduGeometry
import com.dornetec.simcdu.core.CduLighting
import com.dornetec.simcdu.core.KeyFont
import com.dornetec.simcdu.core.Pt
import com.dornetec.simcdu.core.RadioDisplay
import com.dornetec.simcdu.core.Rcp777Geometry
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpControl
import com.dornetec.simcdu.core.RcpGeometry
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.RcpSide
import com.dornetec.simcdu.core.RcpState
import com.dornetec.simcdu.core.SwipeDetector
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * A radio control panel drawn at its native aspect ratio, with touch
 * handling for its buttons and knobs. Touched controls are highlighted
 * when [highlight] is set.
 */
@Composable
internal fun RcpView(
    side: RcpSide,
    state: RcpState,
    keyFont: KeyFont,
    lighting: CduLighting,
    screwAngles: List<Double>,
    lightTop: Double,
    highlight: Boolean,
    swipeTune: Boolean,
    selectedKnob: RcpKnob?,
    onSelectKnob: (RcpKnob) -> Unit,
    onPress: (RcpButton) -> Unit,
    onRelease: (RcpButton) -> Unit,
    onRotate: (RcpKnob, Int) -> Unit,
    onFeedback: (Boolean) -> Unit,
    onDetent: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onSwipe: ((SwipeDetector.Dir) -> Unit)? = {},
    onEmptyTap: (() -> Unit)? = {},
    grey: Boolean = false,
    b737: Boolean = grey,
    b777: Boolean = false,
    display: RadioDisplay? = RadioDisplay.WHITE,
    /** Nav panel label; when set it is also the content description. */
    nav: String? = null,
    screenEdge: ((Offset, Boolean) -> Int)? = null,
) {
    val textRenderer = LocalCduText.current
    // The painter is rebuilt only when the text role from LocalCduText changes; otherwise the same
    // instance draws every frame.
    val painter = remember(textRenderer) {
        RcpPainter(CduPainter(CduGeometry.LCD, textRenderer))
    }
    // The pointer handler replaces this set through setPressed and reads it back through its
    // pressed getter, so both sides see one value.
    var pressed by remember { mutableStateOf(emptySet<RcpButton>()) }
    // Knobs that have never been turned have no entry, and turn treats a missing angle as 0.0.
    var knobAngles by remember { mutableStateOf(emptyMap<RcpKnob, Double>()) }
    // Touch highlights; a released control may stay lit for a delay
    // before it expires.
    val lit = remember { TouchHighlights<RcpControl>() }
    // This is a snapshot of lit.items, reassigned after every change to lit so that recomposition
    // picks up the new set.
    var litItems by remember { mutableStateOf(emptySet<RcpControl>()) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // This stays null until the first layout pass and is refreshed on every reposition; the
    // handler reads it lazily through its coordinates lambda.
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // The pointer handler keeps running across recompositions (keyed on
    // Unit), so it reads the current arguments through these states.
    val press by rememberUpdatedState(onPress)
    // Because b737 defaults to grey, a grey panel also gets withTest unless b737 is passed
    // explicitly.
    val withTest by rememberUpdatedState(b737)
    val isNav by rememberUpdatedState(nav != null)
    // The 777 layout applies only to non-nav panels; for example, b777 = true with nav set still
    // uses RcpGeometry.
    val is777 by rememberUpdatedState(b777 && nav == null)
    val release by rememberUpdatedState(onRelease)
    val rotate by rememberUpdatedState(onRotate)
    val feedback by rememberUpdatedState(onFeedback)
    val detent by rememberUpdatedState(onDetent)
    val swipe by rememberUpdatedState(onSwipe)
    val emptyTap by rememberUpdatedState(onEmptyTap)
    val select by rememberUpdatedState(onSelectKnob)
    val tuneMode by rememberUpdatedState(swipeTune)
    val selected by rememberUpdatedState(selectedKnob)
    val edgeCheck by rememberUpdatedState(screenEdge)

    // is777 is read at call time, so the handler's centerOf reference always follows the current
    // arguments.
    fun centerOf(k: RcpKnob): Pt =
        if (is777) Rcp777Geometry.center(k) else RcpGeometry.center(k)

    /** Lights a control. */
    fun lightOn(c: RcpControl) {
        lit.on(c)
        litItems = lit.items
    }

    /** Releases a control; if it should stay lit a while longer, it
     *  expires after the returned delay. */
    fun lightOff(c: RcpControl) {
        // When off returns null, no timer starts; otherwise a coroutine waits the grace period,
        // then expires the control and refreshes the snapshot.
        lit.off(c)?.let { grace ->
            scope.launch {
                delay(grace)
                lit.expire(c)
                litItems = lit.items
            }
        }
        // The snapshot is refreshed at once, so the release shows even while a grace timer is
        // still pending.
        litItems = lit.items
    }

    /** Turns a knob by [n] detents: advances its drawn angle and reports
     *  the rotation and the number of detents. */
    fun turn(k: RcpKnob, n: Int) {
        // The map is replaced rather than mutated, so the state write is observed. For example, a
        // fresh knob turned by n = -2 ends at -2 × 0.349 ≈ -0.698 rad.
        knobAngles = knobAngles +
            (k to (knobAngles[k] ?: 0.0) + n * CLICK_ANGLE)
        rotate(k, n)
        // Only the magnitude goes to the detent callback; the direction reaches the caller solely
        // through rotate.
        detent(abs(n))
    }

    // This is rebuilt on every composition. With highlight off, nothing is drawn lit, though
    // tracking in lit continues.
    val st = RcpDrawState(
        state, pressed, knobAngles, keyFont, lighting, screwAngles, lightTop,
        highlighted = if (highlight) litItems else emptySet(),
        grey = grey,
        b737 = b737,
        b777 = b777,
        display = display ?: RadioDisplay.WHITE,
        nav = nav,
    )
    // aspectRatio keeps the panel's native proportions.
    Box(
        modifier
            .aspectRatio(RcpGeometry.aspect.toFloat())
            .onGloballyPositioned { coords = it }
            .semantics {
                // A nav label, when present, replaces the side's title.
                contentDescription = nav ?: side.title
                // Trimming drops padding from the frequency strings so accessibility services read
                // only the digits.
                stateDescription = "Active ${state.active.trim()}, " +
                    "standby ${state.standby.trim()}"
            }
            .pointerInput(Unit) {
                // Because pointerInput is keyed on Unit, this handler is built once; each getter
                // lambda returns the latest rememberUpdatedState value instead of a captured one.
                with(
                    RcpPointerHandler(
                        density = density,
                        is777 = { is777 },
                        centerOf = ::centerOf,
                        withTest = { withTest },
                        isNav = { isNav },
                        turn = ::turn,
                        lightOn = ::lightOn,
                        lightOff = ::lightOff,
                        scope = scope,
                        pressed = { pressed },
                        setPressed = { pressed = it },
                        press = { press },
                        feedback = { feedback },
                        tuneMode = { tuneMode },
                        coordinates = { coords },
                        selected = { selected },
                        selectKnob = { select },
                        edgeCheck = { edgeCheck },
                        release = { release },
                        swipe = { swipe },
                        emptyTap = { emptyTap },
                    )
                ) { invoke() }
            },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // One uniform factor maps native units to pixels; for example, a native width of 400
            // laid out at 800 px gives s = 2 on both axes.
            val s = size.width / RcpGeometry.size.width.toFloat()
            // Scaling about the origin keeps the painter's native coordinates aligned with the
            // Canvas's top-left corner.
            scale(s, s, pivot = Offset.Zero) { with(painter) { draw(st) } }
        }
    }
}

/** Stacks [count] panels vertically, [gap] apart, each filling the width. */
@Composable
fun ComStack(
    count: Int,
    gap: Dp,
    modifier: Modifier = Modifier,
    panel: @Composable (index: Int, Modifier) -> Unit,
) = Column(modifier, verticalArrangement = Arrangement.spacedBy(gap)) {
    // Each panel receives its index and a full-width modifier, and Column inserts gap between
    // neighbours only.
    repeat(count) { i -> panel(i, Modifier.fillMaxWidth()) }
}

/** Knob rotation per detent click, in radians (20°). */
private val CLICK_ANGLE = Math.toRadians(TUNE_DEGREES)
