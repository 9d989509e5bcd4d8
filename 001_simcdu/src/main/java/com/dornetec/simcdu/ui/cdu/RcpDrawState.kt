package com.dornetec.simcdu.ui.cdu

import com.dornetec.simcdu.core.CduLighting
import com.dornetec.simcdu.core.KeyFont
import com.dornetec.simcdu.core.RadioDisplay
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpControl
import com.dornetec.simcdu.core.RcpGeometry
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.RcpState

/**
 * Everything the RCP renderer needs. Mirrors the shape of [CduDrawState].
 *
 * @property state the RCP state from `:core`.
 * @property pressed buttons currently held down.
 * @property knobAngles current rotation of each knob.
 * @property keyFont the on-key typeface.
 * @property lighting the panel lighting.
 * @property screwAngles one rotation angle per screw; defaults to [CduDrawState]'s.
 * @property lightTop the lit panel's top y.
 */
data class RcpDrawState(
    val state: RcpState,
    val pressed: Set<RcpButton> = emptySet(),
    val knobAngles: Map<RcpKnob, Double> = emptyMap(),
    val keyFont: KeyFont = KeyFont.VECTOR,
    val lighting: CduLighting = CduLighting.BRIGHT,
    val screwAngles: List<Double> = CduDrawState.DEFAULT_SCREW_ANGLES,
    val lightTop: Double = (RcpGeometry.LIGHT_SPAN - RcpGeometry.size.height) / 2,
    /** Controls to stroke a highlight on. Empty draws none. */
    val highlighted: Set<RcpControl> = emptySet(),
    /** Grey casing variant. */
    val grey: Boolean = false,
    /** B737-family casing. Defaults to [grey]. */
    val b737: Boolean = grey,
    /** B777-family face. */
    val b777: Boolean = false,
    /** The [RadioDisplay] variant of the face. */
    val display: RadioDisplay = RadioDisplay.WHITE,
    /** NAV frequency text, if any. */
    val nav: String? = null,
)
