package com.dornetec.simcdu.ui.cdu

import com.dornetec.simcdu.core.Pt
import com.dornetec.simcdu.core.RcpKnob

/**
 * Tracks a pointer that grabbed a rotary knob: where it started, the last pointer angle around the
 * knob center, the accumulated rotation in degrees and whether it has turned the knob.
 */
internal class KnobTrack(
    val knob: RcpKnob,
    val start: Pt,
    var lastAngle: Double?,
    var acc: Double = 0.0,
    var turned: Boolean = false,
)
