/*
 * Draws panel details on a Compose DrawScope: a cross-slotted screw head, and an amber glow along
 * a path to mark a touched control. Both are stateless extension functions that only issue draw
 * calls; the screw gets its colours from a function the caller passes in.
 */
package com.dornetec.simcdu.ui.cdu

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

private val Amber = Color(0xFFFFB83C)

/** A Phillips-style cross screw — a disc with a rim and a round-capped `+` slot rotated by [angle]
 *  (radians). [tone] supplies the colour for a given y and shade fraction. */
fun DrawScope.drawCrossScrew(cx: Float, cy: Float, r: Float, angle: Double, tone: (y: Float, frac: Double) -> Color) {
    val head = Rect(cx - r, cy - r, cx + r, cy + r)
    // Every part samples tone at the centre y, so only the shade fraction sets body, rim and slot
    // apart.
    drawOval(tone(cy, 0.62), head.topLeft, head.size) // head body
    drawOval(tone(cy, 0.42), head.topLeft, head.size, style = Stroke(max(1.5f, r / 7f))) // rim
    // Cross slot, drawn round-capped.
    val arm = r * 0.5f
    // With r = 10 and angle 0, each arm runs from cx-5 to cx+5; the second line uses the
    // perpendicular vector (-sinA, cosA).
    val cosA = arm * cos(angle).toFloat()
    val sinA = arm * sin(angle).toFloat()
    val slot = tone(cy, 0.4)
    // The 1.5 floor keeps small slots visible: r = 6 gives 1.5, not 1.
    val w = max(1.5f, r / 6f)
    val cap = StrokeCap.Round
    // Two perpendicular arms of the + slot.
    drawLine(slot, Offset(cx - cosA, cy - sinA), Offset(cx + cosA, cy + sinA), w, cap = cap)
    drawLine(slot, Offset(cx + sinA, cy - cosA), Offset(cx - sinA, cy + cosA), w, cap = cap)
}

fun DrawScope.drawTouchHighlight(p: Path) {
    // Wide, faint strokes go down first and narrower, brighter ones on top, so the glow fades
    // outward.
    drawPath(p, Amber.copy(alpha = 0.18f), style = Stroke(width = 14f))
    drawPath(p, Amber.copy(alpha = 0.35f), style = Stroke(width = 9f))
    drawPath(p, Amber, style = Stroke(width = 4f))
}
