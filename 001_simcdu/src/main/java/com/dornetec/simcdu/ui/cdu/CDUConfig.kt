/*
 * Touch-tuning options of the RCP knobs. The pointer handler reads them on every event, so a
 * change takes effect with the next gesture.
 */
package com.dornetec.simcdu.ui.cdu

import androidx.compose.runtime.mutableStateOf

/** How a finger on an RCP knob turns it. */
internal object CDUConfig {
    /**
     * 3: a knob drag is an on-knob tune (vertical drag or arc, with edge scroll, see
     * [decideVertical] and [commitTune]); any other value: a plain arc drag in detents of
     * 5.71° × [cuRotationFactor].
     */
    val cslVersion = mutableStateOf(3)

    /** Arc per detent of the plain drag, in units of 5.71°; 3.5 gives the drawn 20° per detent. */
    val cuRotationFactor = mutableStateOf(3.5)
}
