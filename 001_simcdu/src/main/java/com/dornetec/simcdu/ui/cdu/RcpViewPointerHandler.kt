/*
 * Turns raw pointer events on the RCP panel into button presses, knob rotations and tune gestures,
 * with every position first scaled to design coordinates. Mouse-wheel scroll turns the knob under
 * the pointer, or the selected knob, in whole detents. Each finger gets its own entries in
 * per-pointer maps: touch-down fills them, movement rotates or tunes through them, and lift
 * resolves and clears them, so several fingers act independently. One shared coroutine job repeats
 * tune steps while any tune sits at a screen edge. Every lift cancels that job, and the next move
 * of a finger still at an edge starts it again.
 */
package com.dornetec.simcdu.ui.cdu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.unit.Density

import com.dornetec.simcdu.core.Pt
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpControl
import com.dornetec.simcdu.core.RcpGeometry
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.SwipeDetector

import kotlin.jvm.internal.Ref
import kotlin.math.atan2
import kotlin.math.hypot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Flags and callbacks arrive as State and are read through .value when each event is handled, so
 * the newest lambdas take effect without recreating the handler.
 */
internal class RcpViewPointerHandler(
    private val density: Density,
    private val is777: State<Boolean>,
    private val withTest: State<Boolean>,
    private val isNav: State<Boolean>,
    private val lit: TouchHighlights<RcpControl>,
    private val litItems: MutableState<Set<RcpControl>>,
    private val knobAngles: MutableState<Map<RcpKnob, Double>>,
    private val rotate: State<(RcpKnob, Int) -> Unit>,
    private val detent: State<(Int) -> Unit>,
    private val scope: CoroutineScope,
    private val pressed: MutableState<Set<RcpButton>>,
    private val press: State<(RcpButton) -> Unit>,
    private val feedback: State<(Boolean) -> Unit>,
    private val tuneMode: State<Boolean>,
    private val coords: MutableState<LayoutCoordinates?>,
    private val selected: State<RcpKnob>,
    private val select: State<(RcpKnob) -> Unit>,
    private val edgeCheck: State<((Offset, Boolean) -> Int)?>,
    private val release: State<(RcpButton) -> Unit>,
    private val swipe: State<(SwipeDetector.Dir) -> Unit>,
    private val emptyTap: State<() -> Unit>,
) : PointerInputEventHandler {

    /**
     * All tracking maps and accumulators are locals of this invocation, so they live only as long
     * as this pointer-input coroutine and start empty if it restarts.
     */
    override suspend fun PointerInputScope.invoke() {
            val pointerScope = this
            // ── Multitouch press/knob tracking ──
            val ptrButton = HashMap<PointerId, RcpButton>()
            // A knob id sits under at most one pointer here; touch-down and knob hand-over both
            // check this before adding an entry.
            val ptrKnob = HashMap<PointerId, RcpKnob>()
            // In tune mode a pointer gets a track and a Tune but no ptrKnob entry, so the move
            // branch ignores it and only the lift branch resolves it.
            val ptrKnobTrack = HashMap<PointerId, KnobTrack>()
            val ptrTune = HashMap<PointerId, Tune>()
            // Kept in a Ref so that updateEdgeJob and the lift branch can swap or clear the same
            // single job.
            val tuneEdgeJob = Ref.ObjectRef<Job?>()
            // Scales with display density: at density 2 this is 28 of the accumulated scroll delta
            // per detent.
            val wheelThreshold = 14f * density.density   // px cumulated per detent
            // Used only by the fallback edge test in edgeSign when no edgeCheck is supplied; at
            // density 2 the band is 88 px.
            val tuneMargin = 44f * density.density       // edge band (px) for tune edge-scroll
            val wheelAcc = Ref.FloatRef()
            // Tracks the knob the wheel remainder belongs to, so leftover scroll from one knob
            // never turns another.
            val wheelAnchorId = Ref.ObjectRef<RcpKnob?>()
            pointerScope.awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // ── Mouse wheel → rotate the knob under the pointer (like dragging) ──
                    val changes = event.changes
                    // Scroll is handled before the per-change loop, and only the first change's
                    // vertical delta counts.
                    if (event.type == PointerEventType.Scroll && changes.isNotEmpty()) {
                        val ch = changes.first()
                        val pe = ch.scrollDelta.y
                        if (pe != 0f) {
                            val pp = toDesign(pointerScope, ch.position)
                            // indexOfLast makes the last-listed knob win where hit rectangles
                            // overlap; knobs without a rectangle are skipped.
                            val hovered = KNOBS.indexOfLast { rpxRect(centerOf(is777, it), it) != null && rpxRect(centerOf(is777, it), it)!!.contains(pp) }
                            // The scroll is consumed only over a knob; elsewhere it still turns
                            // the selected knob but stays unconsumed.
                            if (hovered >= 0) ch.consume()
                            val knob = KNOBS.first { it.id == (if (hovered >= 0) KNOBS[hovered].id else selected.value.id) }
                            if (wheelAnchorId.element != knob) { wheelAnchorId.element = knob; wheelAcc.element = 0f }
                            wheelAcc.element += pe
                            // Каждый полный detent → один звук + одно целое деление — РОВНО как при касании.
                            while (Math.abs(wheelAcc.element) >= wheelThreshold) {
                                val clicks = if (wheelAcc.element > 0) 1 else -1
                                wheelAcc.element -= wheelThreshold * clicks
                                rotate.value(knob, clicks)
                                detent.value(clicks)
                            }
                        }
                    }
                    for (change in changes) {
                        val id = change.id
                        val pos = toDesign(pointerScope, change.position)
                        when {
                            change.changedToDown() -> {
                                val b = rcpButtonAt(pos, is777.value, withTest.value, isNav.value)
                                if (b != null) {
                                    // press returns a value, and the button is registered only
                                    // when isOn agrees with it; otherwise the press is undone and
                                    // the touch goes on to knob hit-testing.
                                    val x = lit.press(id, b); val now = lit.isOn(b)
                                    // continue skips knob hit-testing, so a registered button
                                    // never also grabs a knob.
                                    if (now == x) { pressed.value = pressed.value + b; press.value(b); feedback.value(x); ptrButton[id] = b; continue }
                                    lit.unpress(id, b); val itm = rcpControlAt(pos, is777.value, withTest.value, isNav.value); if (itm != null) litItems.value = (litItems.value + itm)
                                }
                                // Reached both for touches off every button and for button hits
                                // that were not registered.
                                val hitKnob = KNOBS.indexOfLast { rpxRect(centerOf(is777, it), it) != null && rpxRect(centerOf(is777, it), it)!!.contains(pos) }
                                if (hitKnob >= 0) {
                                    val k = KNOBS[hitKnob]
                                    if (tuneMode.value) {
                                        // Tune mode: the knob under the finger is tuned at a zone on
                                        // RELEASE; it does not follow the finger while pressed.
                                        if (ptrKnob.values.none { it.id == k.id }) {
                                            val wasSel = selected.value.id == k.id
                                            ptrTune[id] = Tune(k, System.currentTimeMillis(), wasSel, onKnob = false)
                                            // The start angle is null when the touch lands within
                                            // the angle dead zone around the center.
                                            ptrKnobTrack[id] = KnobTrack(k, pos, angle(is777, pos, k))
                                        }
                                        continue
                                    }
                                    // Don't steal a knob that another finger is already turning.
                                    // Stealing it onto this pointer splits the knob across two
                                    // trackers — each re-anchoring its own lastAngle — so they
                                    // fight and the knob jitters instead of turning smoothly.
                                    if (k.id !in ptrKnob.values.map { it.id }) {
                                        ptrKnob[id] = k; ptrKnobTrack[id] = KnobTrack(k, pos, angle(is777, pos, k))
                                    
                                    // Start an on-knob tune only for cslVersion 3.
                                    if (CDUConfig.cslVersion.value == 3) ptrTune[id] = Tune(k, System.currentTimeMillis(), k.id == selected.value.id, onKnob = true) }
                                    continue
                                }
                                // Falls through here also when a button was hit but not registered
                                // and no knob was hit.
                                val hitI = rcpControlAt(pos, is777.value, withTest.value, isNav.value); if (hitI != null) litItems.value = (litItems.value + hitI)
                                // Missed every button and every knob → an empty-panel tap, only while no other finger holds a button or a knob.
                                if (ptrButton.isEmpty() && ptrKnob.isEmpty()) emptyTap.value()
                            }
                            // Applies to every event on a held pointer that is not a down or up
                            // transition.
                            change.pressed -> {
                                val knobB = ptrKnob[id]
                                if (knobB != null) {
                                    val tr = ptrKnobTrack[id]
                                    if (tr != null) {
                                        // On-knob tune: rotates with the pointer, with edge-scroll.
                                        val pr = screen(coords, change.position)
                                        val tu = ptrTune[id]
                                        if (tu != null) {
                                            // Arc vs vertical is decided only while still
                                            // undecided; edge direction is refreshed only once the
                                            // knob has been tuned, and the edge job is
                                            // re-evaluated on every move.
                                            if (tu.vertical) decideVertical(tu, tr, pos, knobB, is777, pr, coords, tuneMode, knobAngles, rotate)
                                            if (tu.tuned) tu.edge = edgeSign(tuneMargin, edgeCheck, coords, pr, tuneMode.value)
                                            updateEdgeJob(ptrTune, tuneEdgeJob, scope, knobAngles, rotate, detent)
                                        }
                                        // Every held-pointer event on a grabbed knob marks the
                                        // track as turned, even if the angle step that follows is
                                        // skipped.
                                        tr.turned = true
                                        // Near the center the angle is null, so this event is
                                        // dropped and lastAngle keeps the previous usable angle.
                                        val a = angle(is777, pos, knobB) ?: continue
                                        // If lastAngle is null (grab near the center), the
                                        // difference is zero, so the first usable angle only sets
                                        // the anchor.
                                        val da = wrapDiff(a - (tr.lastAngle ?: a))
                                        // Radians are turned into degrees so the detent size below
                                        // is in degrees.
                                        tr.acc += da * 180.0 / Math.PI
                                        tr.lastAngle = a
                                        // Tune: rotate with the pointer 1:1, confident arc only.
                                        if (tu != null) { if (commitTune(pr, tu, tr, is777, coords, tuneMode, edgeCheck, selected, knobAngles, rotate, detent)) tu.tuned = true; continue }
                                        // Plain drag: rotate the knob in whole detents.
                                        val per = 5.71 * CDUConfig.cuRotationFactor.value; var clicks = 0
                                        while (tr.acc >= per) { tr.acc -= per; clicks += 1 }; while (tr.acc <= -per) { tr.acc += per; clicks -= 1 }
                                        if (clicks != 0) { tr.turned = true; rotate.value(knobB, clicks) }
                                    } else {
                                        val hovered = KNOBS.indexOfLast { rpxRect(centerOf(is777, it), it) != null && rpxRect(centerOf(is777, it), it)!!.contains(pos) }
                                        if (hovered >= 0 && hovered != KNOBS.indexOfFirst { it.id == knobB.id }) {
                                            val h = KNOBS[hovered]; if (h.id !in ptrKnob.values.map { it.id }) { ptrKnob.keys.remove(id); ptrKnob[id] = h; ptrKnobTrack[id] = KnobTrack(h, pos, angle(is777, pos, h)) }
                                        }
                                    }
                                }
                            }
                            change.changedToUp() -> {
                                // Removing here means a second up for the same pointer does
                                // nothing on the button side.
                                val b = ptrButton.remove(id)
                                if (b != null) {
                                    // A button no longer lit on lift sends nothing.
                                    if (lit.isOn(b)) {
                                        pressed.value = pressed.value - b; feedback.value(false)
                                        // Grid buttons get a release call; all others get press
                                        // again on lift, after the press sent at touch-down.
                                        if (b in gridButtons777()) release.value(b) else {
                                            press.value(b)
                                            if (b == RcpButton.RAD_NAV && !tuneMode.value && lit.any()) lit.release(b)
                                            
                                            // A mode switch re-sends the buttons that are still held.
                                            if (b in RCP_MODE_BUTTONS) lit.held().forEach { release.value(it) }
                                        }
                                    }
                                }
                                // Knob state is cleared for every lifted pointer, including
                                // pointers that held only a button.
                                ptrKnob.remove(id); val tr = ptrKnobTrack.remove(id)
                                if (tr != null) {
                                    // The Tune entry is removed here, so the edge job stops seeing
                                    // this pointer.
                                    val tu = ptrTune.remove(id); tr.acc = 0.0
                                    if (tu != null) {
                                        // An undecided, untuned gesture becomes non-vertical and,
                                        // being untuned, falls through to the drag, inert and tap
                                        // cases below.
                                        if (tu.vertical && !tu.tuned) { // never decided → treat as a select drag
                                            tu.vertical = false; tu.tuned = false
                                        }
                                        // A tuned gesture is committed once more at the lift
                                        // position, with no track passed.
                                        if (tu.tuned) commitTune(screen(coords, change.position), tu, null, is777, coords, tuneMode, edgeCheck, selected, knobAngles, rotate, detent)
                                        else if (tr.turned == true) { /* select drag done */ }
                                        else if (tu.onKnob || tu.wasSelected) { /* no turn → inert */ }
                                        else { /* tap in tune mode → tune at the touched zone */ val pr = screen(coords, change.position); val half = tuneHalfZone(pr, screenRpxRect(coords, centerOf(is777, tu.knob), tu.knob), tuneMode.value); val rpm = if (half != 0) coolTuneRpm(half, abs = true, is777.value, tuneMode.value) else defaultTuneRpm(tuneMode.value, is777.value); applyTuneRpm(true, tu.knob, rpm, true, knobAngles, rotate); detent.value(if (half < 0) -1 else +1) }
                                    }
                                }
                                // Any lift stops the edge job even while another finger is still
                                // at an edge; that finger's next move restarts it.
                                tuneEdgeJob.element?.cancel(); tuneEdgeJob.element = null
                            }
                        }
                    }
                }
            }
        }

    /** Pointer position in RCP design coordinates. */
    private fun toDesign(pointerScope: PointerInputScope, o: Offset): Pt {
        // One factor from the widths scales both axes: a 800-wide area over a 400-wide design
        // gives 2, so (100, 50) maps to (50, 25).
        val s = pointerScope.size.width / RcpGeometry.size.width
        return Pt(o.x / s, o.y / s)
    }

    /** Local position → root (screen) position, or as-is while the layout isn't known. */
    private fun screen(coords: MutableState<LayoutCoordinates?>, o: Offset): Offset =
        coords.value?.localToRoot(o) ?: o

    /** Pointer angle around the knob center, or null too close to the center. */
    private fun angle(is777: State<Boolean>, p: Pt, k: RcpKnob): Double? {
        val c = centerOf(is777, k)
        val dx = p.x - c.x
        val dy = p.y - c.y
        // Positions within 8 design units of the center give no angle, since direction is unstable
        // there; otherwise atan2 returns radians in (-π, π].
        return if (hypot(dx, dy) > 8.0) atan2(dy, dx) else null
    }

    /** Edge-scroll direction of a screen position: +1 top/right, -1 bottom/left, 0 none. */
    private fun edgeSign(
        marginPx: Float,
        edgeCheck: State<((Offset, Boolean) -> Int)?>,
        coords: MutableState<LayoutCoordinates?>,
        q: Offset,
        vertical: Boolean,
    ): Int {
        // A supplied edgeCheck decides on its own and skips the margin test below.
        edgeCheck.value?.let { return it(q, vertical) }
        // Without a known root layout both sizes fall back to 0.
        val root = coords.value?.findRootCoordinates()?.size
        val wpx = (root?.width ?: 0).toFloat()
        val hpx = (root?.height ?: 0).toFloat()
        // In a corner both signs are non-zero and the vertical flag picks one: at (10, 10) with
        // margin 88, v is 1 and h is -1, so it returns 1 when vertical and -1 otherwise.
        val v = if (q.y < marginPx) 1 else if (q.y > hpx - marginPx) -1 else 0
        val h = if (q.x > wpx - marginPx) 1 else if (q.x < marginPx) -1 else 0
        return if (v != 0 && h != 0) (if (vertical) v else h) else if (v != 0) v else h
    }

    /** Runs the edge-scroll job while any tune is at an edge, and stops it otherwise. */
    private fun updateEdgeJob(
        tunes: HashMap<PointerId, Tune>,
        edgeJob: Ref.ObjectRef<Job?>,
        scope: CoroutineScope,
        knobAngles: MutableState<Map<RcpKnob, Double>>,
        rotate: State<(RcpKnob, Int) -> Unit>,
        detent: State<(Int) -> Unit>,
    ) {
        // One job serves all tunes; it starts only when none is running, so repeated calls while
        // at an edge do not stack jobs.
        val atEdge = tunes.values.any { it.edge != 0 }
        if (atEdge && edgeJob.element == null) {
            // Every 80 ms each tune still at an edge is marked tuned and turned one step in its
            // edge direction, reading the live map shared with the event loop.
            edgeJob.element = scope.launch {
                while (isActive) {
                    delay(80L)
                    for (tu in tunes.values) {
                        if (tu.edge != 0) {
                            tu.tuned = true
                            turn(knobAngles, rotate, detent, tu.knob, tu.edge)
                        }
                    }
                }
            }
        } else if (!atEdge) {
            // Once no tune sits at an edge the job is cancelled and cleared, so the next edge
            // contact launches a fresh one.
            edgeJob.element?.cancel()
            edgeJob.element = null
        }
    }
}
