/*
 * Hit-testing and tune arithmetic for touches on the RCP: which button or knob lies under a point
 * in panel units, each knob's touch square (in panel units and in root pixels), and the steps of a
 * tune gesture (vertical drag, arc, zone tap) that RcpPointerHandler runs.
 */
package com.dornetec.simcdu.ui.cdu

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import com.dornetec.simcdu.core.Box
import com.dornetec.simcdu.core.Pt
import com.dornetec.simcdu.core.Rcp777Geometry
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpControl
import com.dornetec.simcdu.core.RcpGeometry
import com.dornetec.simcdu.core.RcpKnob
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/** The knobs in hit order: where touch squares overlap, the last listed wins (SMALL over BIG). */
internal val KNOBS = listOf(RcpKnob.HF_SENS, RcpKnob.BIG, RcpKnob.SMALL)

/** Degrees of arc per detent of an on-knob tune; the same 20° RcpView turns the drawn knob by. */
internal const val TUNE_DEGREES = 20.0

/** Travel (panel units) before a tune gesture counts as moved, and per vertical-drag detent. */
private const val TUNE_DECIDE = 12.0
private const val TUNE_STEP = 24.0

/** The control under [p] (panel units) on the classic or the 777 face. */
internal fun rcpControlAt(p: Pt, is777: Boolean, withTest: Boolean, nav: Boolean): RcpControl? =
    if (is777) Rcp777Geometry.control(p) else RcpGeometry.control(p, withTest, nav)

/** The button under [p], or null where there is none (a knob or the bare panel). */
internal fun rcpButtonAt(p: Pt, is777: Boolean, withTest: Boolean, nav: Boolean): RcpButton? =
    (rcpControlAt(p, is777, withTest, nav) as? RcpControl.Button)?.button

/**
 * The touch square of [knob] around [center] in panel units, as wide as RcpGeometry's hit circle;
 * null when the knob has no center (it isn't on this panel).
 */
internal fun rpxRect(center: Pt?, knob: RcpKnob): Box? {
    if (center == null) return null
    val r = when (knob) {
        RcpKnob.HF_SENS -> 59.0
        RcpKnob.BIG -> 94.0
        RcpKnob.SMALL -> 44.0
    }
    return Box(center.x - r, center.y - r, 2 * r, 2 * r)
}

/** [rpxRect] in root (window) pixels, or null while the layout is unknown. */
internal fun screenRpxRect(coords: LayoutCoordinates?, center: Pt?, knob: RcpKnob): Rect? {
    val c = coords ?: return null
    val b = rpxRect(center, knob) ?: return null
    // Panel units scale to pixels by the laid-out width, the same factor the pointer handler uses.
    val s = (c.size.width / RcpGeometry.size.width).toFloat()
    val topLeft = c.localToRoot(Offset(b.x.toFloat() * s, b.y.toFloat() * s))
    return Rect(topLeft.x, topLeft.y, topLeft.x + b.width.toFloat() * s, topLeft.y + b.height.toFloat() * s)
}

/** An angle difference in radians wrapped into (-π, π], so crossing ±π doesn't jump a turn. */
internal fun wrapDiff(d: Double): Double {
    var x = d
    while (x > PI) x -= 2 * PI
    while (x <= -PI) x += 2 * PI
    return x
}

/**
 * The zone of [r] that [p] lies in: with [vertical], +1 in the upper half and -1 in the lower;
 * otherwise +1 right and -1 left of the center. 0 when there is no rect.
 */
internal fun tuneHalfZone(p: Offset, r: Rect?, vertical: Boolean): Int {
    if (r == null) return 0
    return if (vertical) (if (p.y < r.center.y) 1 else -1) else (if (p.x >= r.center.x) 1 else -1)
}

/**
 * Settles an undecided tune gesture. Until the finger has moved [TUNE_DECIDE] from where it went
 * down, nothing happens. A move mostly along the knob's circumference makes it an arc:
 * [Tune.vertical] is cleared and the arc starts from here (see [commitTune]). A move across the
 * knob (towards or away from the center, or from the center itself) is a vertical drag: every
 * [TUNE_STEP] of travel turns the knob one detent, up = +1.
 */
internal fun decideVertical(tu: Tune, tr: KnobTrack, pos: Pt, center: Pt, turn: (RcpKnob, Int) -> Unit) {
    val dx = pos.x - tr.start.x
    val dy = pos.y - tr.start.y
    val moved = hypot(dx, dy)
    if (moved < TUNE_DECIDE) return
    if (tu.steps == 0) {
        // Radial and tangential parts of the move, taken at the touch-down point.
        val rx = tr.start.x - center.x
        val ry = tr.start.y - center.y
        val rl = hypot(rx, ry)
        val radial = if (rl > 8.0) abs(dx * rx + dy * ry) / rl else moved
        val tangential = if (rl > 8.0) abs(dx * ry - dy * rx) / rl else 0.0
        if (tangential > radial) {
            tu.vertical = false
            tr.acc = 0.0
            val ax = pos.x - center.x; val ay = pos.y - center.y
            tr.lastAngle = if (hypot(ax, ay) > 8.0) atan2(ay, ax) else null
            return
        }
    }
    val target = ((tr.start.y - pos.y) / TUNE_STEP).toInt()
    if (target != tu.steps) {
        turn(tu.knob, target - tu.steps)
        tu.steps = target
        tu.tuned = true
    }
}

/**
 * Turns an arc tune by the whole detents gathered in [tr]'s accumulated degrees (clockwise = up),
 * 1:1 with the drawn knob. Nothing while the gesture is still vertical, and nothing at the lift
 * (no track). @return true when the knob turned.
 */
internal fun commitTune(tu: Tune, tr: KnobTrack?, turn: (RcpKnob, Int) -> Unit): Boolean {
    if (tr == null || tu.vertical) return false
    var clicks = 0
    while (tr.acc >= TUNE_DEGREES) { tr.acc -= TUNE_DEGREES; clicks += 1 }
    while (tr.acc <= -TUNE_DEGREES) { tr.acc += TUNE_DEGREES; clicks -= 1 }
    if (clicks == 0) return false
    tr.turned = true
    turn(tu.knob, clicks)
    return true
}
