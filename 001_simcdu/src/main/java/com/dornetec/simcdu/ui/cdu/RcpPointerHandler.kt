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
 * Flags and callbacks arrive as getters and are read when each event is handled, so the newest
 * lambdas take effect without recreating the handler. [turn] moves a knob by whole detents (drawn
 * angle, rotation and detent report); [lightOn]/[lightOff] drive the touch highlights.
 */
internal class RcpPointerHandler(
    private val density: Density,
    private val is777: () -> Boolean,
    private val centerOf: (RcpKnob) -> Pt,
    private val withTest: () -> Boolean,
    private val isNav: () -> Boolean,
    private val turn: (RcpKnob, Int) -> Unit,
    private val lightOn: (RcpControl) -> Unit,
    private val lightOff: (RcpControl) -> Unit,
    private val scope: CoroutineScope,
    private val pressed: () -> Set<RcpButton>,
    private val setPressed: (Set<RcpButton>) -> Unit,
    private val press: () -> (RcpButton) -> Unit,
    private val feedback: () -> (Boolean) -> Unit,
    private val tuneMode: () -> Boolean,
    private val coordinates: () -> LayoutCoordinates?,
    private val selected: () -> RcpKnob?,
    private val selectKnob: () -> (RcpKnob) -> Unit,
    private val edgeCheck: () -> ((Offset, Boolean) -> Int)?,
    private val release: () -> (RcpButton) -> Unit,
    private val swipe: () -> ((SwipeDetector.Dir) -> Unit)?,
    private val emptyTap: () -> (() -> Unit)?,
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
            // The control each pointer lit at its down, switched off again at its lift.
            val ptrLit = HashMap<PointerId, RcpControl>()
            // Kept in a Ref so that updateEdgeJob and the lift branch can swap or clear the same
            // single job.
            val tuneEdgeJob = Ref.ObjectRef<Job?>()
            // On the desktop a wheel notch gives a scroll delta of 1 (touchpads give fractions),
            // so one notch is one detent.
            val wheelThreshold = 1f   // scroll delta cumulated per detent
            // Used only by the fallback edge test in edgeSign when no edgeCheck is supplied; at
            // density 2 the band is 88 px.
            val tuneMargin = 44f * this@RcpPointerHandler.density.density       // edge band (px) for tune edge-scroll
            var wheelAcc = 0f
            // Tracks the knob the wheel remainder belongs to, so leftover scroll from one knob
            // never turns another.
            var wheelKnob: RcpKnob? = null
            pointerScope.awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // ── Mouse wheel → rotate the knob under the pointer (like dragging) ──
                    val changes = event.changes
                    // Scroll is handled before the per-change loop, and only the first change's
                    // vertical delta counts.
                    if (event.type == PointerEventType.Scroll && changes.isNotEmpty()) {
                        val ch = changes.first()
                        val scrollY = ch.scrollDelta.y
                        if (scrollY != 0f) {
                            val scrollPos = toDesign(pointerScope, ch.position)
                            // indexOfLast makes the last-listed knob win where hit rectangles
                            // overlap; knobs without a rectangle are skipped.
                            val hovered = KNOBS.indexOfLast { rpxRect(knobCenter(it), it)?.contains(scrollPos) == true }
                            // The scroll is consumed only over a knob; elsewhere it still turns
                            // the selected knob, if any, but stays unconsumed.
                            if (hovered >= 0) ch.consume()
                            val knob = if (hovered >= 0) KNOBS[hovered] else selected()
                            if (wheelKnob != knob) { wheelKnob = knob; wheelAcc = 0f }
                            // Wheel up (a negative delta) turns up, as it brightens the CDU.
                            if (knob != null) wheelAcc -= scrollY
                            // Every full detent gives one sound and one whole step, exactly as a touch does.
                            while (knob != null && Math.abs(wheelAcc) >= wheelThreshold) {
                                val clicks = if (wheelAcc > 0) 1 else -1
                                wheelAcc -= wheelThreshold * clicks
                                turn(knob, clicks)
                            }
                        }
                    }
                    for (change in changes) {
                        val id = change.id
                        val pos = toDesign(pointerScope, change.position)
                        when {
                            change.changedToDown() -> {
                                // The touched control lights up until this pointer lifts.
                                rcpControlAt(pos, is777(), withTest(), isNav())?.let { lightOn(it); ptrLit[id] = it }
                                val b = rcpButtonAt(pos, is777(), withTest(), isNav())
                                if (b != null) {
                                    // The button is registered only when no other finger holds it
                                    // already; otherwise the touch goes on to knob hit-testing.
                                    val x = b !in ptrButton.values
                                    // continue skips knob hit-testing, so a registered button
                                    // never also grabs a knob.
                                    if (x) { setPressed(pressed() + b); press()(b); feedback()(x); ptrButton[id] = b; continue }
                                }
                                // Reached both for touches off every button and for button hits
                                // that were not registered.
                                val hitKnob = KNOBS.indexOfLast { rpxRect(knobCenter(it), it)?.contains(pos) == true }
                                if (hitKnob >= 0) {
                                    val k = KNOBS[hitKnob]
                                    if (tuneMode()) {
                                        // Tune mode: the knob under the finger is tuned at a zone on
                                        // RELEASE; it does not follow the finger while pressed.
                                        if (ptrKnob.values.none { it == k } && ptrTune.values.none { it.knob == k }) {
                                            val wasSel = selected() == k
                                            ptrTune[id] = Tune(k, System.currentTimeMillis(), wasSel, onKnob = false)
                                            // The start angle is null when the touch lands within
                                            // the angle dead zone around the center.
                                            ptrKnobTrack[id] = KnobTrack(k, pos, angle(pos, k))
                                        }
                                        continue
                                    }
                                    // Don't steal a knob that another finger is already turning.
                                    // Stealing it onto this pointer splits the knob across two
                                    // trackers — each re-anchoring its own lastAngle — so they
                                    // fight and the knob jitters instead of turning smoothly.
                                    if (k !in ptrKnob.values) {
                                        ptrKnob[id] = k; ptrKnobTrack[id] = KnobTrack(k, pos, angle(pos, k))

                                    // Start an on-knob tune only for cslVersion 3.
                                    if (CDUConfig.cslVersion.value == 3) ptrTune[id] = Tune(k, System.currentTimeMillis(), k == selected(), onKnob = true)
                                    // The grabbed knob becomes the selected one (the wheel turns it).
                                    selectKnob()(k) }
                                    continue
                                }
                                // Missed every button and every knob → an empty-panel tap, only while no other finger holds a button or a knob.
                                if (ptrButton.isEmpty() && ptrKnob.isEmpty()) emptyTap()?.invoke()
                            }
                            // Applies to every event on a held pointer that is not a down or up
                            // transition.
                            change.pressed -> {
                                val knobB = ptrKnob[id]
                                if (knobB != null) {
                                    val tr = ptrKnobTrack[id]
                                    if (tr != null) {
                                        // On-knob tune: rotates with the pointer, with edge-scroll.
                                        val pr = screen(change.position)
                                        val tu = ptrTune[id]
                                        if (tu != null) {
                                            // Arc vs vertical is decided only while still
                                            // undecided; edge direction is refreshed only once the
                                            // knob has been tuned, and the edge job is
                                            // re-evaluated on every move.
                                            if (tu.vertical) decideVertical(tu, tr, pos, centerOf(knobB), turn)
                                            if (tu.tuned) tu.edge = edgeSign(tuneMargin, pr, tuneMode())
                                            updateEdgeJob(ptrTune, tuneEdgeJob)
                                        }
                                        // Every held-pointer event on a grabbed knob marks the
                                        // track as turned, even if the angle step that follows is
                                        // skipped.
                                        tr.turned = true
                                        // Near the center the angle is null, so this event is
                                        // dropped and lastAngle keeps the previous usable angle.
                                        val a = angle(pos, knobB) ?: continue
                                        // If lastAngle is null (grab near the center), the
                                        // difference is zero, so the first usable angle only sets
                                        // the anchor.
                                        val da = wrapDiff(a - (tr.lastAngle ?: a))
                                        // Radians are turned into degrees so the detent size below
                                        // is in degrees.
                                        tr.acc += da * 180.0 / Math.PI
                                        tr.lastAngle = a
                                        // Tune: rotate with the pointer 1:1, confident arc only.
                                        if (tu != null) { if (commitTune(tu, tr, turn)) tu.tuned = true; continue }
                                        // Plain drag: rotate the knob in whole detents.
                                        val per = 5.71 * CDUConfig.cuRotationFactor.value; var clicks = 0
                                        while (tr.acc >= per) { tr.acc -= per; clicks += 1 }; while (tr.acc <= -per) { tr.acc += per; clicks -= 1 }
                                        if (clicks != 0) { tr.turned = true; turn(knobB, clicks) }
                                    } else {
                                        val hovered = KNOBS.indexOfLast { rpxRect(knobCenter(it), it)?.contains(pos) == true }
                                        if (hovered >= 0 && hovered != KNOBS.indexOf(knobB)) {
                                            val h = KNOBS[hovered]; if (h !in ptrKnob.values) { ptrKnob.keys.remove(id); ptrKnob[id] = h; ptrKnobTrack[id] = KnobTrack(h, pos, angle(pos, h)) }
                                        }
                                    }
                                }
                            }
                            change.changedToUp() -> {
                                // Removing here means a second up for the same pointer does
                                // nothing on the button side.
                                val b = ptrButton.remove(id)
                                if (b != null) {
                                    // Every button gets its release on lift, after the press sent
                                    // at touch-down.
                                    setPressed(pressed() - b); feedback()(false)
                                    release()(b)
                                }
                                ptrLit.remove(id)?.let(lightOff)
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
                                        if (tu.tuned) commitTune(tu, null, turn)
                                        else if (tr.turned == true) { /* select drag done */ }
                                        else if (tu.onKnob) { /* no turn → inert */ }
                                        else { /* tap in tune mode → tune at the touched zone */ val pr = screen(change.position); val half = tuneHalfZone(pr, screenRpxRect(coordinates(), knobCenter(tu.knob), tu.knob), tuneMode()); turn(tu.knob, if (half < 0) -1 else +1) }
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
    private fun screen(o: Offset): Offset =
        coordinates()?.localToRoot(o) ?: o

    /** A knob's center, or null for a knob the panel doesn't have (HF SENS on a NAV panel). */
    private fun knobCenter(k: RcpKnob): Pt? =
        if (k == RcpKnob.HF_SENS && isNav()) null else centerOf(k)

    /** Pointer angle around the knob center, or null too close to the center. */
    private fun angle(p: Pt, k: RcpKnob): Double? {
        val c = centerOf(k)
        val dx = p.x - c.x
        val dy = p.y - c.y
        // Positions within 8 design units of the center give no angle, since direction is unstable
        // there; otherwise atan2 returns radians in (-π, π].
        return if (hypot(dx, dy) > 8.0) atan2(dy, dx) else null
    }

    /** Edge-scroll direction of a screen position: +1 top/right, -1 bottom/left, 0 none. */
    private fun edgeSign(
        marginPx: Float,
        q: Offset,
        vertical: Boolean,
    ): Int {
        // A supplied edgeCheck decides on its own and skips the margin test below.
        edgeCheck()?.let { return it(q, vertical) }
        // Without a known root layout both sizes fall back to 0.
        val root = coordinates()?.findRootCoordinates()?.size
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
                            turn(tu.knob, tu.edge)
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
