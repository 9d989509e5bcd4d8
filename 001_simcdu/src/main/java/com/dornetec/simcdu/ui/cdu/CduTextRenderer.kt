/*
 * Abstracts drawing one string of CDU text, so painters need not know how glyphs are produced.
 */
package com.dornetec.simcdu.ui.cdu

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Renders a text string into a [DrawScope]. The [sx] horizontal squish is applied at draw time;
 * [embolden] is an extra stroke width (0 = none).
 */
interface CduTextRenderer {
    /**
     * As a DrawScope extension, it is called inside draw blocks; sx = 1 draws the text unsquished.
     */
    fun DrawScope.drawText(
        s: String,
        face: CduFace,
        size: Float,
        color: Color,
        cx: Float,
        baselineY: Float,
        sx: Float = 1f,
        embolden: Float = 0f,
    )
}
