/*
 * Paints the CJ4 control display unit from the geometry in CduGeometry and Cj4Layout, split into
 * layers the caller requests separately. drawBase lays down the unlit metal, screws, glass, key
 * tray and key faces, then darkens them all with a lighting shade. drawLit adds screen glyphs, key
 * legends and touch highlights. drawGlowGlyphs repaints only the glyphs at a given alpha. Key
 * faces and legends take the same pressed offset, so a legend moves with its key, and text drawing
 * is delegated to the shared CduPainter.
 */
package com.dornetec.simcdu.ui.cdu

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import com.dornetec.simcdu.core.Box
import com.dornetec.simcdu.core.CduColour
import com.dornetec.simcdu.core.CduControl
import com.dornetec.simcdu.core.CduGeometry
import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduKeySpec
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.Cj4Layout
import com.dornetec.simcdu.core.KeyFont
import com.dornetec.simcdu.core.Rgb
import kotlin.math.cos
import kotlin.math.sin

/**
 * Painter for the CJ4 CDU artwork.
 *
 * Only the artwork-specific pieces (bezel, screws, glass rim, recessed key tray,
 * beveled key faces, and the key legends) are drawn here; reusable glyph/legend
 * typography is delegated to [CduPainter].
 */
class Cj4Painter(
    private val geo: CduGeometry,
    txt: CduTextRenderer,
) : UnitPainter {

    /**
     * Built from the same geometry and text renderer, so its legendLine and screenChar lay text
     * out on the same grid; they are called inside with(base) so they resolve as member extensions
     * on this DrawScope.
     */
    private val base = CduPainter(geo, txt)

    /**
     * Canvas size is cached as floats because every full-face rectangle and gradient below uses
     * it.
     */
    private val w = geo.size.width.toFloat()
    private val h = geo.size.height.toFloat()

    /** Scale factor applied to the artwork's detail dimensions. */
    private val k = 1.4f

    /**
     * Scales each channel by f and clamps it to 0..255, so f above 1 lightens and below 1 darkens;
     * e.g. r=200 with f=1.35 gives 270, clamped to 255.
     */
    private fun rgb(t: Rgb, f: Double = 1.0) = Color(
        (t.r * f).toInt().coerceIn(0, 255), (t.g * f).toInt().coerceIn(0, 255), (t.b * f).toInt().coerceIn(0, 255),
    )

    /**
     * Box is converted by its min and max corners, so width and height come out as maxX-x and
     * maxY-y.
     */
    private fun rect(b: Box) = Rect(b.x.toFloat(), b.y.toFloat(), b.maxX.toFloat(), b.maxY.toFloat())

    private fun rr(r: Rect, radius: Float) = Path().apply { addRoundRect(RoundRect(r, CornerRadius(radius))) }

    private fun oval(r: Rect) = Path().apply { addOval(r) }

    /**
     * Bounding square of a circle, for drawOval and oval(), which take a Rect rather than a centre
     * and radius.
     */
    private fun circle(cx: Float, cy: Float, r: Float) = Rect(cx - r, cy - r, cx + r, cy + r)

    /** Key button rectangle from a [CduKeySpec] center + size. */
    private fun keyRect(spec: CduKeySpec) = Rect(
        (spec.center.x - spec.size.width / 2).toFloat(),
        (spec.center.y - spec.size.height / 2).toFloat(),
        (spec.center.x + spec.size.width / 2).toFloat(),
        (spec.center.y + spec.size.height / 2).toFloat(),
    )

    // ── Base: bezel, screws, glass, recessed tray, beveled key faces, shadow ─

    override fun DrawScope.drawBase(st: CduDrawState) {
        // Panel face with its outline.
        val full = Rect(0f, 0f, w, h)
        // Vertical gradient from a lighter top (1.12) to a darker bottom (0.86) gives the panel a
        // lit-from-above look.
        drawRect(
            Brush.linearGradient(listOf(rgb(geo.bezel, 1.12), rgb(geo.bezel, 0.86)), Offset(0f, 0f), Offset(0f, h)),
            full.topLeft,
            full.size,
        )
        // The 3 px stroke is centred on a rectangle inset by 1.5 px, so its outer edge lands
        // exactly on the canvas edge and nothing is clipped.
        drawRect(rgb(geo.bezel, 0.55), Offset(1.5f, 1.5f), Size(w - 3, h - 3), style = Stroke(3f))

        // Order matters: each later layer paints over the earlier ones, so screws and glass sit on
        // the bezel, and key faces sit on the tray.
        drawScrews(st)
        drawGlass()
        drawTray()

        drawBrtDimBody(st)
        // HIDDEN specs get no face of their own; the BRT/DIM rocker drawn just above stands in for
        // its controls.
        geo.keys.forEach { if (it.shape != CduKeySpec.Shape.HIDDEN) drawKeyFace(it, st.pressed.contains(it.control)) }

        // Whole-face shadow.
        val shade = st.lighting.shadowAlpha
        // The shade rect covers only what drawBase has painted, so it dims the artwork without
        // touching the glyphs and legends that drawLit adds; near-zero shades are skipped.
        if (shade > 0.001) {
            drawRect(
                Color.Black.copy(alpha = shade.toFloat()),
                full.topLeft, full.size,
            )
        }
    }

    // ── Lit frame: screen glyphs, legends, active highlights ─────────────────

    override fun DrawScope.drawLit(st: CduDrawState, execGlowFallback: Boolean) {
        // The glyph alpha never drops below 0.15, so even at a dim of 0.05 the text stays faintly
        // visible.
        if (!st.blank) drawGlyphs(st, maxOf(0.15, st.dim).toFloat())
        // Without a blurred layer the EXEC halo is drawn here, under the legends.
        if (execGlowFallback) drawExecGlow(st, false)
        val legend = Color(st.lighting.legend)
        // Legends use the lighting's legend colour and the same pressed lookup as the faces, so a
        // pressed key's legend drops 1.5 px together with its face.
        geo.keys.forEach { if (it.shape != CduKeySpec.Shape.HIDDEN) drawKeyLegend(it, st.pressed.contains(it.control), legend, st.keyFont) }
        drawBrtDimLegends(st, legend)
        drawHighlights(st.highlighted)
    }

    /**
     * The CJ4 has no separate EXEC lamp: while EXEC is lit, its key glows along its outline. For
     * the blurred layer one bright ring is stroked just outside the key; without a blur, stacked
     * faint rings stand in for the halo.
     */
    override fun DrawScope.drawExecGlow(st: CduDrawState, blurred: Boolean) {
        if (!st.lights.isOn(CduLights.EXEC)) return
        val spec = geo.keys.firstOrNull { it.control == CduControl.Key(CduKey.Exec) } ?: return
        val r = keyRect(spec)
        // The same 4*k corner as the key face, grown with each ring so the curves stay concentric.
        if (blurred) {
            val e = 2 * k
            drawPath(rr(Rect(r.left - e, r.top - e, r.right + e, r.bottom + e), 4 * k + e),
                Color.White.copy(alpha = 0.85f), style = Stroke(3 * k))
        } else {
            // Rings 8, 6, 4 and 2 px out, 10 % white each, so the halo thickens toward the key.
            for (i in 4 downTo 1) {
                val e = i * 2f
                drawPath(rr(Rect(r.left - e, r.top - e, r.right + e, r.bottom + e), 4 * k + e),
                    Color.White.copy(alpha = 0.10f), style = Stroke(2f * k))
            }
        }
    }

    /**
     * The caller's alpha is multiplied by the same 0.15 dim floor that drawLit uses, so the glow
     * tracks the screen brightness.
     */
    override fun DrawScope.drawGlowGlyphs(st: CduDrawState, alpha: Float) {
        if (st.blank) return
        drawGlyphs(st, alpha * maxOf(0.15, st.dim).toFloat())
    }

    /**
     * Covers every spec, HIDDEN ones included, with a translucent cyan fill and solid outline of
     * its hit box, so tap targets can be checked against the artwork.
     */
    override fun DrawScope.drawTouchAreas() {
        geo.keys.forEach { spec ->
            val r = rect(spec.hit)
            drawRect(Color(0xFF00E5FF).copy(alpha = 0.18f), r.topLeft, r.size)
            drawRect(Color(0xFF00E5FF), r.topLeft, r.size, style = Stroke(2f))
        }
        // Screen glass outline.
        val g = rect(geo.glass)
        drawRect(Color(0xFFFFC400), g.topLeft, g.size, style = Stroke(2f))
    }

    // ── Layers ───────────────────────────────────────────────────────────────

    private fun DrawScope.drawScrews(st: CduDrawState) {
        val r = Cj4Layout.SCREW_RADIUS.toFloat()
        // The screw index selects the matching entry in st.screwAngles; a missing entry falls back
        // to angle 0.
        Cj4Layout.SCREWS.forEachIndexed { i, p ->
            val x = p.x.toFloat()
            val y = p.y.toFloat()
            val cup = circle(x, y, r)
            drawOval(rgb(geo.bezel, 0.62), cup.topLeft, cup.size)
            drawOval(rgb(geo.bezel, 0.40), cup.topLeft, cup.size, style = Stroke(3f))
            // The head is 72% of the cup radius, and its gradient runs over the full cup height,
            // so the head shows only the middle part of the light-to-dark ramp.
            val head = circle(x, y, r * 0.72f)
            drawOval(Brush.linearGradient(listOf(rgb(geo.bezel, 0.95), rgb(geo.bezel, 0.55)), Offset(x, y - r), Offset(x, y + r)), head.topLeft, head.size)
            drawOval(rgb(geo.bezel, 0.38), head.topLeft, head.size, style = Stroke(2.5f))
            val a = (st.screwAngles.getOrElse(i) { 0.0 })
            val sa = sin(a).toFloat()
            val ca = cos(a).toFloat()
            val l = r * 0.62f
            // The slot runs through the centre along the angle: at a=0 it is vertical from y+l to
            // y-l, at a=pi/2 horizontal; with r=10, l=6.2 gives a 12.4 px slot.
            drawLine(rgb(geo.bezel, 0.30), Offset(x - l * sa, y + l * ca), Offset(x + l * sa, y - l * ca), strokeWidth = 5f, cap = StrokeCap.Round)
        }
    }

    private fun DrawScope.drawGlass() {
        val g = rect(geo.glass)
        val rad = geo.glassRadius.toFloat()
        // The rim extends 5*k = 7 px beyond the glass on each side, and its corner radius grows by
        // the same 7 px so the two curves stay concentric.
        val rim = Rect(g.left - 5 * k, g.top - 5 * k, g.right + 5 * k, g.bottom + 5 * k)
        drawPath(
            rr(rim, rad + 5 * k),
            Brush.linearGradient(listOf(rgb(geo.bezel, 0.55), rgb(geo.bezel, 1.05)), Offset(0f, rim.top), Offset(0f, rim.bottom)),
        )
        // Recessed, unlit black glass (the glyphs are drawn by drawLit).
        drawPath(rr(g, rad), Color(0x08, 0x09, 0x0A))
    }

    private fun DrawScope.drawTray() {
        val t = rect(Cj4Layout.TRAY)
        // Fill and outline share one path so the 2.5 px border follows the rounded corners
        // exactly.
        drawPath(rr(t, 6 * k), rgb(geo.bezel, 0.93))
        drawPath(rr(t, 6 * k), rgb(geo.bezel, 0.55), style = Stroke(2.5f))
        val lineColor = rgb(geo.bezel, 1.25)
        drawLine(lineColor, Offset(t.left + 6 * k, t.bottom + 1.5f), Offset(t.right - 6 * k, t.bottom + 1.5f), strokeWidth = 1.5f)
    }

    private fun DrawScope.drawKeyFace(spec: CduKeySpec, pressed: Boolean) {
        // The 1.5 px drop for a pressed key is applied to the whole face through translate, so
        // shadow, fill, outline and bevel move together.
        val dy = if (pressed) 1.5f else 0f
        translate(top = dy) {
            val rect = keyRect(spec)
            val path = if (spec.shape == CduKeySpec.Shape.CIRCLE) oval(rect) else rr(rect, 4 * k)
            // Only a raised key casts the offset shadow; a pressed key loses it, so it reads as
            // pushed flush with the tray.
            if (!pressed) translate(top = 2.5f) {
                drawPath(
                    path,
                    Color.Black.copy(alpha = 0.28f),
                )
            }
            // A raised key runs from bright (1.35) to 0.80, and a pressed one from 0.85 to 0.70,
            // so pressing both darkens the key and flattens its gradient.
            val fillHigh = if (pressed) 0.85 else 1.35 // top of key fill
            val fillLow = if (pressed) 0.70 else 0.80 // bottom of key fill
            drawPath(path, Brush.linearGradient(listOf(rgb(spec.fill, fillHigh), rgb(spec.fill, fillLow)), Offset(rect.center.x, rect.top), Offset(rect.center.x, rect.bottom)))
            drawPath(path, Color(0x10, 0x10, 0x10), style = Stroke(2f))

            // The bevel is a light inner outline, inset 4*k = 5.6 px, with a tighter corner radius
            // than the face.
            if (spec.bevel) {
                drawPath(rr(rect.deflate(4 * k), 2.5f * k), rgb(spec.fill, 1.55), style = Stroke(1.2f))
            }
        }
    }

    private fun DrawScope.drawKeyLegend(spec: CduKeySpec, pressed: Boolean, color: Color, style: KeyFont) {
        val dy = if (pressed) 1.5f else 0f
        translate(top = dy) {
            val cx = spec.center.x.toFloat()
            val cy = spec.center.y.toFloat()
            when {
                spec.shape == CduKeySpec.Shape.LSK -> {
                    // LSK keys show only a horizontal bar, 72% of the key width, with a stroke of
                    // 6.5*k*0.62, about 5.6 px.
                    val half = spec.size.width.toFloat() * 0.36f
                    drawLine(color, Offset(cx - half, cy), Offset(cx + half, cy), strokeWidth = 6.5f * k * 0.62f, cap = StrokeCap.Butt)
                }
                spec.legend != null -> {
                    val legend = spec.legend
                    when {
                        // Special legends are tested in order: dot, plus-minus, slash key, then
                        // text, so a dot legend wins even on a key that also has lines.
                        legend.dot -> {
                            val c = circle(cx, cy, 2.6f * k)
                            drawOval(color, c.topLeft, c.size)
                        }

                        legend.plusMinus -> {
                            val s = Stroke(2.2f * k, cap = StrokeCap.Round)
                            // Three separate strokes: a plus centred at (-7k, -5k), a diagonal
                            // slash through the centre, and a minus at +4k on the right; with
                            // k=1.4 the plus arms are 11.2 px across.
                            val pm = Path().apply {
                                moveTo(cx - 11 * k, cy - 5 * k)
                                lineTo(cx - 3 * k, cy - 5 * k)
                                moveTo(cx - 7 * k, cy - 9 * k)
                                lineTo(cx - 7 * k, cy - 1 * k)
                                moveTo(cx - 5 * k, cy + 9 * k)
                                lineTo(cx + 5 * k, cy - 9 * k)
                                moveTo(cx + 3 * k, cy + 4 * k)
                                lineTo(cx + 11 * k, cy + 4 * k)
                            }
                            drawPath(pm, color, style = s)
                        }

                        // The slash key is found by its control, not by its legend, and gets a
                        // single steep stroke 3.4*k wide.
                        spec.control == CduControl.Key(CduKey.Slash) -> {
                            drawLine(color, Offset(cx - 13 * k, cy + 11 * k), Offset(cx + 13 * k, cy - 11 * k), strokeWidth = 3.4f * k, cap = StrokeCap.Butt)
                        }

                        else -> {
                            val cap = legend.cap.toFloat()
                            with(base) {
                                // A one-line legend is centred on the key; with more lines, the
                                // first sits off above the centre and the rest off below, e.g. cap
                                // 20 gives off 17.2.
                                if (legend.lines.size == 1) {
                                    legendLine(legend.lines[0], style, cap, cx, cy, color, legend.sx.toFloat())
                                } else {
                                    val off = cap * 0.86f
                                    legend.lines.forEachIndexed { i, line ->
                                        legendLine(
                                            line,
                                            style,
                                            cap,
                                            cx,
                                            cy + (if (i == 0) -off else off),
                                            color,
                                            legend.sx.toFloat(),
                                        )
                                    }
                                }
                            }

                            // Zero slash.
                            if (spec.control == CduControl.Key(CduKey.Digit(0))) {
                                // The zero slash runs from lower left to upper right, spanning
                                // ±0.34 cap across and ±0.44 cap down and up, and is drawn over
                                // the text legend.
                                drawLine(color, Offset(cx - cap * 0.34f, cy + cap * 0.44f), Offset(cx + cap * 0.34f, cy - cap * 0.44f), strokeWidth = 1.6f * k)
                            }
                            // The box outline is 80% of the key width and 86% of its height,
                            // centred on the key.
                            if (legend.boxed) {
                                val bw = spec.size.width.toFloat() * 0.80f
                                val bh = spec.size.height.toFloat() * 0.86f
                                drawRect(color, Offset(cx - bw / 2, cy - bh / 2), Size(bw, bh), style = Stroke(2.2f * k))
                            }
                        }
                    }
                }
            }
        }
    }

    private fun DrawScope.drawBrtDimBody(st: CduDrawState) {
        val r = rect(Cj4Layout.BRT_DIM)
        // The BRT and DIM halves share one body, so pressing either control sinks the whole
        // rocker.
        val pressed = st.pressed.contains(CduControl.BrtUp) || st.pressed.contains(CduControl.BrtDown)
        val path = rr(r, 4 * k)
        if (!pressed) {
            translate(top = 2.5f) {
                drawPath(
                    path,
                    Color.Black.copy(alpha = 0.28f),
                )
            }
        }

        // Uses the same raised and pressed gradient factors as drawKeyFace, with the layout key
        // fill, so the rocker matches the other keys.
        drawPath(
            path,
            Brush.linearGradient(
                listOf(
                    rgb(Cj4Layout.KEY_FILL, if (pressed) 0.85 else 1.35),
                    rgb(Cj4Layout.KEY_FILL, if (pressed) 0.70 else 0.80),
                ),
                Offset(0f, r.top),
                Offset(0f, r.bottom),
            ),
        )
        drawPath(path, Color(0x10, 0x10, 0x10), style = Stroke(2f))
    }

    private fun DrawScope.drawBrtDimLegends(st: CduDrawState, color: Color) {
        val r = rect(Cj4Layout.BRT_DIM)
        with(base) {
            // Both labels share the rocker's centre x and sit at 25% and 70% of its height; a
            // rocker from y=100 to 180 puts them at 120 and 156.
            legendLine(
                "BRT",
                st.keyFont,
                12 * k,
                r.center.x,
                r.top + (r.bottom - r.top) * 0.25f,
                color,
            )
            legendLine(
                "DIM",
                st.keyFont,
                12 * k,
                r.center.x,
                r.top + (r.bottom - r.top) * 0.70f,
                color,
            )
        }
    }

    private fun DrawScope.drawHighlights(lit: Set<CduControl>) {
        // Returns early so that nothing is painted, and no specs are scanned, when no control is
        // highlighted.
        if (lit.isEmpty()) return
        geo.keys.forEach { spec ->
            if (spec.control !in lit) return@forEach
            // A HIDDEN spec has no key rect of its own, so its highlight falls back to the BRT/DIM
            // rocker bounds.
            val r0 = if (spec.shape == CduKeySpec.Shape.HIDDEN) rect(Cj4Layout.BRT_DIM) else keyRect(spec)
            // The 5 px padding lets the highlight surround the key; circles keep an oval outline
            // and all other shapes get an 8 px corner.
            val r = Rect(r0.left - 5, r0.top - 5, r0.right + 5, r0.bottom + 5)
            drawTouchHighlight(if (spec.shape == CduKeySpec.Shape.CIRCLE) oval(r) else rr(r, 8f))
        }
    }

    // ── Screen glyphs ────────────────────────────────────────────────────────

    private fun DrawScope.drawGlyphs(st: CduDrawState, alpha: Float) {
        val p = geo.colPitch.toFloat()
        val rp = geo.rowPitch.toFloat()
        val rows = geo.rows
        for (r in 0 until rows) {
            val yc = geo.rowYAt(r).toFloat()
            // Rows missing from the screen are skipped, and each row's own length sets the column
            // count, so short rows draw only their cells.
            val row = st.screen.cells.getOrNull(r) ?: continue
            for (col in row.indices) {
                val cell = row[col]
                val cx = geo.colX(col).toFloat()
                // Highlight wins over inverse: a highlighted cell always uses the highlight
                // colour, while an inverse cell uses its own text colour as background.
                if (cell.highlight || cell.inverse) {
                    val c = if (cell.highlight) Color(CduColour.HIGHLIGHT) else Color(cell.colour.argb)
                    // The background is 0.5 px wider than the pitch so neighbouring cells join
                    // without seams, and 3 px shorter so rows stay apart; with p=20, rp=30 at
                    // (110, 200) it spans x 100..120.5 and y 186.5..213.5.
                    drawRect(c.copy(alpha = alpha), Offset(cx - p / 2, yc - rp / 2 + 1.5f), Size(p + 0.5f, rp - 3f))
                }
                if (cell.char != ' ') {
                    // Big and small cells differ only in cap height here; the big flag is also
                    // passed on to screenChar.
                    val cap = (if (cell.big) geo.bigCap else geo.smallCap).toFloat()
                    // Inverse text is drawn black over its coloured background, and the layer
                    // alpha is applied to the text as well.
                    val color = (if (cell.inverse) Color.Black else Color(cell.colour.argb)).copy(alpha = alpha)
                    with(base) {
                        screenChar(cell.char, cell.big, st.font, st.weight, cx, yc, cap, color)
                    }
                }
            }
        }
    }
}
