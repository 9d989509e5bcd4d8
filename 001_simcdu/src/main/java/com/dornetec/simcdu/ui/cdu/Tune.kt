/*
 * Holds one pointer's tune gesture: the knob to tune, a start timestamp, whether that knob was
 * already selected, and flags the pointer handler updates as the drag settles between vertical and
 * arc motion and edge scrolling.
 */
package com.dornetec.simcdu.ui.cdu

import com.dornetec.simcdu.core.RcpKnob

/**
 * Tracks an in-progress TUNE gesture of one pointer.
 *  - onKnob=true  : the gesture started on this knob.
 *  - onKnob=false : the gesture started in tune mode; the knob is tuned on release.
 */
internal class Tune(
    val knob: RcpKnob,            // the knob that will be TUNED
    var anchor: Long,
    val wasSelected: Boolean,
    /** True → started on this knob. False → started in tune mode (tuned on release). */
    val onKnob: Boolean,
) {
    var vertical = true           // still deciding arc vs vertical
    var tuned = false             // the knob has actually been tuned (commitTune / edge tune)
    var edge = 0                  // active edge-scroll direction (+1/-1), 0 when not at an edge
    var steps = 0                 // detents turned so far by the vertical drag (decideVertical)
}
