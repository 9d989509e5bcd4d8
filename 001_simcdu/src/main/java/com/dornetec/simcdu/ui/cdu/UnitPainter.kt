/*
 * Declares the drawing passes a unit supplies, each a DrawScope extension reading one shared
 * CduDrawState; drawLit and drawExecGlow also take a flag for the exec glow.
 */
package com.dornetec.simcdu.ui.cdu

import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Unit-specific CDU rendering.
 */
internal interface UnitPainter {
    fun DrawScope.drawBase(st: CduDrawState)
    fun DrawScope.drawLit(st: CduDrawState, execGlowFallback: Boolean)
    fun DrawScope.drawExecGlow(st: CduDrawState, blurred: Boolean)
    fun DrawScope.drawGlowGlyphs(st: CduDrawState, alpha: Float)
    fun DrawScope.drawTouchAreas()
}
