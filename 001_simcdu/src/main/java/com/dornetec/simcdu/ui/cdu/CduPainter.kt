/*
 * Paints a simulated CDU panel onto a Compose DrawScope in two passes. drawBase lays down the
 * unlit body: bezel gradient, fasteners, glass, plates, annunciator strips, the dark EXEC lamp,
 * the brightness control and key caps, then an optional shadow wash. drawLit adds everything that
 * glows on top. Both passes read per-frame values from a CduDrawState and fixed positions and
 * variant flags (lcd, knob, grey) from the CduGeometry, so one painter serves several panel
 * variants. Part colours come from rgbTone and bezelTone, which follow the bezel's own three-stop
 * vertical shading. Every temporary canvas translation is undone in a finally block so no offset
 * leaks into the next element.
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
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import com.dornetec.simcdu.core.Box
import com.dornetec.simcdu.core.CduBrightness
import com.dornetec.simcdu.core.CduColour
import com.dornetec.simcdu.core.CduControl
import com.dornetec.simcdu.core.CduGeometry
import com.dornetec.simcdu.core.CduKeySpec
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.KeyFont
import com.dornetec.simcdu.core.Pt
import com.dornetec.simcdu.core.Rgb
import com.dornetec.simcdu.core.ScreenFont
import com.dornetec.simcdu.core.ScreenWeight

import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Top-level drawing constants shared across the package.
const val SMALL_SCREW_RADIUS = 16f

const val CROSS_ANGLE_BASE = 6

/**
 * Paints the CDU unit: [drawBase] draws the unlit structure (bezel, fasteners, glass, plates, key
 * faces), [drawLit] draws everything that lights up (screen text, annunciators, EXEC, legends,
 * touch highlights).
 */
class CduPainter(private val geo: CduGeometry, private val txt: CduTextRenderer) : UnitPainter {

    /**
     * Canvas width and height from the geometry; the bezel gradient, the shadow wash and the
     * right-hand fastener column are all placed relative to these.
     */
    private val w = geo.size.width.toFloat()
    private val h = geo.size.height.toFloat()
    /**
     * Horizontal offset from the geometry, added to the plates' x and to the knob-variant BRT
     * label so they shift together.
     */
    private val dx = geo.dx.toFloat()

    /** Top-to-bottom shading of the bezel tone. */
    private val bezelShading = Brush.linearGradient(
        0f to rgbTone(geo.bezel, 1.30),
        0.5f to rgbTone(geo.bezel, 1.00),
        1f to rgbTone(geo.bezel, 0.62),
        start = Offset(w / 2f, 0f),
        end = Offset(w / 2f, h),
    )

    /** A [Rgb] tone as a Compose colour, scaled by [k] and clamped to the valid range. */
    private fun rgbTone(t: Rgb, k: Double = 1.0): Color = Color(
        red = (t.r / 255.0 * k).coerceIn(0.0, 1.0).toFloat(),
        green = (t.g / 255.0 * k).coerceIn(0.0, 1.0).toFloat(),
        blue = (t.b / 255.0 * k).coerceIn(0.0, 1.0).toFloat(),
    )

    /**
     * Plain 0..255 channel colour at full opacity; unlike rgbTone it applies no scaling.
     */
    private fun rgb(r: Int, g: Int, b: Int): Color = Color(r, g, b)

    /**
     * Converts an integer Box to a float Rect spanning x..maxX and y..maxY.
     */
    private fun Box.rect() = Rect(x.toFloat(), y.toFloat(), maxX.toFloat(), maxY.toFloat())
    /**
     * Builds a Path rather than drawing directly, because these shapes are later unioned, stroked
     * or filled with brushes.
     */
    private fun Rect.rr(radius: Float): Path = Path().apply {
        addRoundRect(RoundRect(this@rr, CornerRadius(radius, radius)))
    }

    private fun Rect.oval() = Path().apply { addOval(this@oval) }

    /**
     * Returns the bounding square that drawOval and addOval expect, e.g. circle(41f, 80f, 36f)
     * gives left 5, top 44, right 77, bottom 116.
     */
    private fun circle(cx: Float, cy: Float, r: Float) = Rect(cx - r, cy - r, cx + r, cy + r)

    /** Bezel tone at height [y], scaled by [k], following the vertical shading. */
    private fun bezelTone(y: Float, k: Double): Color =
        rgbTone(geo.bezel, bezelFactor(y) * k)

    /**
     * Piecewise-linear form of the bezelShading stops: 1.30 at the top, 1.00 at mid-height and
     * 0.62 at the bottom, with y clamped to the canvas. For y = h/4, t = 0.25 gives 1.30 - 0.30 ×
     * 0.5 = 1.15; for y = 3h/4, 1.00 - 0.38 × 0.5 = 0.81.
     */
    private fun bezelFactor(y: Float): Double {
        val t = (y / h).toDouble().coerceIn(0.0, 1.0)
        return if (t < 0.5) 1.30 + (1.00 - 1.30) * t / 0.5
        else 1.00 + (0.62 - 1.00) * (t - 0.5) / 0.5
    }

    /** Draws [s] with its cap height [cap] centred on [capCenterY]. */
    fun DrawScope.text(s: String, face: CduFace, cap: Float, capRatio: Float, cx: Float, capCenterY: Float,
                       color: Color, sx: Float = 1f, embolden: Float = 0f) {
        // The renderer gets a font size of cap / capRatio, treating capRatio as cap height over
        // size, and a baseline half a cap below capCenterY so the capitals are centred there. With
        // cap 21 and ratio 0.75 the size is 28 and the baseline sits 10.5 px below the centre.
        with(txt) {
            drawText(s, face, cap / capRatio, color, cx, capCenterY + cap / 2, sx, embolden)
        }
    }

    /**
     * Order is back to front: each call paints over the earlier ones, so the shell comes first,
     * key faces last, and the optional shadow wash darkens everything in this pass including the
     * keys.
     */
    override fun DrawScope.drawBase(st: CduDrawState) {
        val full = Rect(0f, 0f, w, h)
        // The bezel shell with its outer rim.
        drawRect(bezelShading, full.topLeft, full.size)
        // A 4 px stroke centred on a rect inset by 2 px covers exactly the outer 0..4 px band, so
        // the rim stays on the canvas.
        drawRect(rgbTone(geo.frame), Offset(2f, 2f), Size(w - 4f, h - 4f),
            style = Stroke(width = 4f))

        drawFasteners(this, st)
        drawGlass(this)
        drawPlates(this)
        drawAnnunciatorStrips(this)
        // With lit = false the dark lamp is drawn here only while EXEC is off; drawLit draws the
        // lamp when it is on.
        drawExecLight(this, st, lit = false)
        drawBrightnessBody(this, st)
        // HIDDEN keys stay in geo.keys but get neither a cap nor a legend; a key whose control is
        // in st.pressed is drawn lower and darker.
        for (k in geo.keys) {
            if (k.shape != CduKeySpec.Shape.HIDDEN) drawKeyFace(this, k, st.pressed.contains(k.control))
        }

        // Shadow alphas at or below 0.001 skip the extra full-canvas draw.
        val shadow = st.lighting.shadowAlpha
        if (shadow > 0.001) drawRect(Color.Black.copy(alpha = shadow.toFloat()), full.topLeft, full.size)
    }

    /**
     * Screen glyphs go first, then legend-coloured LCD ticks, annunciators, EXEC, the brightness
     * label and key legends. When execGlowFallback is set, the unblurred ring halo is drawn before
     * the EXEC face so the lamp sits on top of its own glow.
     */
    override fun DrawScope.drawLit(st: CduDrawState, execGlowFallback: Boolean) {
        drawScreenText(this, st)

        // One shared ink colour for the ticks, the brightness label and every key legend.
        val legend = Color(st.lighting.legend)
        if (geo.lcd) drawTickLines(this, legend)
        drawAnnunciatorLights(this, st)
        if (execGlowFallback) drawExecGlow(st, false)
        drawExecLight(this, st, lit = true)

        drawBrightnessLabel(this, legend, st.keyFont)
        for (k in geo.keys) {
            if (k.shape != CduKeySpec.Shape.HIDDEN) {
                // Legends take the same pressed state as drawKeyFace, so they move down by the
                // same 1.5 px and stay on their caps.
                drawKeyLegend(this, k, st.pressed.contains(k.control), legend, st.keyFont)
            }
        }

        // Drawn last so the rings sit above the legend ink.
        drawHighlights(this, st.highlighted)
    }

    /** Touch-emulation focus rings around the keys of the highlighted controls. */
    private fun drawHighlights(scope: DrawScope, lit: Set<CduControl>) {
        if (lit.isEmpty()) return
        // Rings are deduplicated by their inflated Rect; Rect is a data class, so keys with
        // identical bounds compare equal and produce one ring.
        val drawn = HashSet<Rect>()
        for (k in geo.keys) {
            if (k.control !in lit) continue
            val r0 = keyRect(k)
            // The ring box sits 6 px outside the key on every side, e.g. a key spanning 100..150
            // gets a ring spanning 94..156.
            val box = Rect(r0.left - 6f, r0.top - 6f, r0.right + 6f, r0.bottom + 6f)
            if (!drawn.add(box)) continue   // keys sharing one outline get a single ring
            // Every non-circle key gets a rounded rect, except the Knob control, which gets an
            // oval like circular keys.
            val shape = if (k.shape != CduKeySpec.Shape.CIRCLE && k.control != CduControl.Knob)
                box.rr(10f) else box.oval()
            scope.drawTouchHighlight(shape)
        }
    }

    override fun DrawScope.drawExecGlow(st: CduDrawState, blurred: Boolean) {
        // Returns at once when EXEC is off, so a halo only ever surrounds a lit lamp.
        if (!st.lights.isOn(CduLights.EXEC)) return
        val r = geo.execLight.rect()
        // When blurred, one 85 % white pill is drawn, reaching 5 px past the lamp left and right
        // and 4 px up and down.
        if (blurred) {
            drawPath(
                Rect(r.left - 5f, r.top - 4f, r.right + 5f, r.bottom + 4f).rr(11f),
                Color.White.copy(alpha = 0.85f),
            )
        } else {
            // Without a blur, the halo is approximated by stacked translucent rings.
            for (i in 4 downTo 1) {
                // Rings grow 12, 9, 6 then 3 px past the lamp, with corner radius 8 + e. Each adds
                // 10 % white over the smaller ones, so opacity builds toward the lamp: about 34 %
                // where all four overlap.
                val e = i * 3f
                drawPath(Rect(r.left - e, r.top - e, r.right + e, r.bottom + e).rr(8f + e),
                    Color.White.copy(alpha = 0.10f))
            }
        }
    }

    /**
     * Redraws only the glyphs, without the tint panel, at alpha scaled by the dim weight with the
     * same 0.15 floor as drawScreenText. A blank screen draws nothing; alpha 0.5 with dim 0.1
     * gives 0.5 × 0.15 = 0.075.
     */
    override fun DrawScope.drawGlowGlyphs(st: CduDrawState, alpha: Float) {
        if (st.blank) return
        drawScreenGlyphs(this, st, alpha * maxOf(0.15, st.dim).toFloat())
    }

    /**
     * Large slotted screws sit in two columns 41 px in from each side, at three heights. Entries 0
     * to 5 of st.screwAngles turn their slots, entries 6 to 11 turn the small cross screws, and
     * any missing angle defaults to 0 radians.
     */
    private fun drawFasteners(scope: DrawScope, st: CduDrawState) {
        val edge = 41f
        val fast = listOf(
            edge to 80f, w - edge to 80f,
            edge to 758f, w - edge to 758f,
            edge to 1380f, w - edge to 1380f,
        )
        fast.forEachIndexed { i, (x, y) ->
            val a = st.screwAngles.getOrElse(i) { 0.0 }
            // Both tones follow the bezel shading at the screw's own height, so lower screws come
            // out darker, like the bezel around them.
            val outer = bezelTone(y, 0.80)
            val slot = bezelTone(y, 0.42)
            val oc = circle(x, y, 36f)
            scope.drawOval(outer, oc.topLeft, oc.size)
            scope.drawOval(slot, oc.topLeft, oc.size, style = Stroke(width = 4f))
            val rc = circle(x, y, 22f)
            scope.drawOval(slot, rc.topLeft, rc.size, style = Stroke(width = 3f))
            // The slot is a 44 px line through the centre. At angle 0 it runs from (x, y + 22) to
            // (x, y - 22), vertical, and the angle rotates it through sin and cos.
            val s = sin(a).toFloat(); val c = cos(a).toFloat()
            scope.drawLine(slot, Offset(x - 22 * s, y + 22 * c), Offset(x + 22 * s, y - 22 * c), strokeWidth = 3f)
        }

        // Small cross screws; the last one moves with the knob variant.
        val small = buildList {
            add(40f to 22f); add(914f to 20f); add(32f to 690f)
            add(47f to 1300f); add(898f to 1300f)
            // Exactly one of the two sixth positions is added, so the list always holds six screws
            // and their angle indices stay 6 to 11.
            if (!geo.knob) add(916f to 690f) else add(915f to 643f)
        }
        // The trailing lambda hands bezelTone to drawCrossScrew as its colour source.
        small.forEachIndexed { i, (x, y) ->
            scope.drawCrossScrew(x, y, SMALL_SCREW_RADIUS, st.screwAngles.getOrElse(CROSS_ANGLE_BASE + i) { 0.0 }
            ) { yy, k -> bezelTone(yy, k) }
        }

        // The lcd variant gets two 40 px grey discs near the top edge; the other variant gets two
        // 32 px discs whose colour comes through geo.tone.
        if (geo.lcd) {
            for (x in listOf(97f, 853f)) {
                val k = Rect(x - 20f, 6f, x + 20f, 46f)
                scope.drawOval(rgb(0xAC, 0xB5, 0xB6), k.topLeft, k.size)
            }
        } else {
            for (x in listOf(103f, 844f)) {
                val k = Rect(x - 16f, 16f, x + 16f, 48f)
                scope.drawOval(rgbTone(geo.tone(Rgb(0x9B, 0x6D, 0x29))), k.topLeft, k.size)
            }
        }
    }

    private fun drawGlass(scope: DrawScope) {
        // The mat behind the glass is optional. When present, its 50 px-rounded body gets a
        // bezel-derived gradient: dark at the top edge, mid tone over most of its height and
        // bright at the bottom.
        geo.mat?.let { m ->
            val y0 = m.y.toFloat()
            val mh = m.height.toFloat()
            val path = m.rect().rr(50f)
            scope.drawPath(
                path,
                Brush.linearGradient(
                    0.00f to glassTone(y0, mh, 0.00f, 0.30),
                    0.14f to glassTone(y0, mh, 0.14f, 0.71),
                    0.84f to glassTone(y0, mh, 0.84f, 0.71),
                    1.00f to glassTone(y0, mh, 1.00f, 1.35),
                    start = Offset(0f, y0),
                    end = Offset(0f, y0 + mh),
                ),
            )
        }
        // The black glass is drawn after the mat, so it covers the mat wherever they overlap.
        scope.drawPath(geo.glass.rect().rr(geo.glassRadius.toFloat()), Color.Black)
    }

    /**
     * Tone at fraction t of the mat's height, so each gradient stop matches the bezel shading at
     * its real y.
     */
    private fun glassTone(y0: Float, height: Float, t: Float, k: Double): Color =
        bezelTone(y0 + height * t, k)

    private fun drawTickLines(scope: DrawScope, color: Color) {
        // One short tick at each side of the screen for each of the six line-select rows, at the y
        // that CduGeometry.lskY gives for the row.
        for (n in 1..6) {
            val y = CduGeometry.lskY(n).toFloat()
            for ((a, b) in listOf(81f to 130f, 814f to 862f)) {
                scope.drawLine(color, Offset(a, y), Offset(b, y), strokeWidth = 3f, cap = StrokeCap.Round)
            }
        }
    }

    private fun drawPlates(scope: DrawScope) {
        // The plate is the union of a wide band and a narrower tray below it. They overlap between
        // y 850 and 880, so the union is one outline with no seam.
        val band = Rect(90 + dx, 666f, 90 + dx + 778, 880f)
        val tray = Rect(90 + dx, 850f, 90 + dx + 252, 1058f)
        val plate = Path.combine(PathOperation.Union, band.rr(18f), tray.rr(18f))
        // Soft drop shadow from stacked, offset translucent copies.
        for (k in 8 downTo 1) {
            // Copy k is shifted k × 0.7 by k × 0.9 px, up to 5.6 by 7.2 px. At 5.5 % alpha each,
            // the area under all eight copies reaches about 36 %, nearest the plate.
            val ox = k * 0.7f
            val oy = k * 0.9f
            // The translation is reverted in finally, so a failing drawPath cannot leave later
            // drawing offset.
            scope.drawContext.transform.translate(ox, oy)
            try {
                scope.drawPath(plate, Color.Black.copy(alpha = 0.055f))
            } finally {
                scope.drawContext.transform.translate(-ox, -oy)
            }
        }
        // Using the same bezelShading brush as the shell makes the plate face match the bezel at
        // every height; only the shadow and rim set it apart.
        scope.drawPath(plate, bezelShading)
        val y0 = band.top
        val y1 = tray.bottom
        scope.drawPath(
            plate,
            Brush.linearGradient(
                listOf(bezelTone(y0, 0.8), bezelTone(y1, 0.8)),
                start = Offset(0f, y0),
                end = Offset(0f, y1),
            ),
            style = Stroke(width = 3f),
        )
    }

    // ---- Screen text ----------------------------------------------------------------------------

    private fun drawScreenText(scope: DrawScope, st: CduDrawState) {
        if (st.blank) return
        // Dimming floor: st.dim below 0.15 still draws at 0.15 alpha, so only the blank flag
        // removes the screen content entirely.
        val weight = maxOf(0.15, st.dim).toFloat()
        // With tint above zero, the LCD variant washes the whole glass in dark blue scaled by
        // tint/100, e.g. tint 50 gives a blue channel of 23/255. The other variant fills only the
        // 24 × 14 character grid with dark green. Both use the dim weight as opacity.
        if (st.tint > 0 && geo.lcd) {
            val f = st.tint / 100f
            scope.drawPath(
                geo.glass.rect().rr(geo.glassRadius.toFloat()),
                Color(10 * f / 255f, 12 * f / 255f, 46 * f / 255f, weight),
            )
        } else if (st.tint > 0) {
            val f = st.tint / 100f
            // Character pitch: 24 columns span about 614.6 px and 14 rows about 525.8 px. The
            // panel starts half a cell left of the first small column centre and half a row above
            // row 0.
            val cw = 25.609f; val ch = 37.56f
            val x = geo.smallCX0.toFloat() - cw / 2f; val y = CduGeometry.rowY(0).toFloat() - ch / 2f
            scope.drawPath(
                Rect(x, y, x + cw * 24, y + ch * 14).rr(8f),
                Color(0f, 22 * f / 255f, 7 * f / 255f, weight),
            )
        }
        drawScreenGlyphs(scope, st, weight)
    }

    /**
     * Walks a fixed 14 × 24 grid, so st.screen.cells must hold at least 14 rows of at least 24
     * cells.
     */
    private fun drawScreenGlyphs(scope: DrawScope, st: CduDrawState, weight: Float) {
        val cw = 25.609f; val ch = 37.56f
        val ring = Color(CduColour.HIGHLIGHT).copy(alpha = weight)
        for (r in 0 until 14) {
            val cy = CduGeometry.rowY(r).toFloat()
            val row = st.screen.cells[r]
            for (c in 0 until 24) {
                val cell = row[c]
                // Big and small characters use different first-column centres but the same pitch,
                // so column c sits at its own x0 + 25.609 × c.
                val cx = (if (cell.big) geo.bigCX0 else geo.smallCX0).toFloat() + cw * c
                // Highlight and inverse boxes use the small-font pitch and sit behind the glyph.
                if (cell.highlight) {
                    val x = geo.smallCX0.toFloat() + cw * c - cw / 2f
                    scope.drawRect(
                        ring,
                        Offset(x, cy - ch / 2f + 2f),
                        Size(cw + 0.5f, ch - 4f),
                    )
                }
                if (cell.inverse) {
                    val x = geo.smallCX0.toFloat() + cw * c - cw / 2f
                    scope.drawRect(
                        Color(cell.colour.argb).copy(alpha = weight),
                        Offset(x, cy - ch / 2f + 2f),
                        Size(cw + 0.5f, ch - 4f),
                    )
                }
                // Spaces skip only the glyph, so a highlighted or inverse blank cell still shows
                // its box.
                if (cell.char == ' ') continue
                // Small glyphs use 25 px caps centred 3 px below the row centre; big glyphs use 32
                // px caps on the row centre.
                val cap = if (cell.big) 32.0 else 25.0
                val y = if (cell.big) cy else cy + 3f
                // Inverse cells swap roles: the cell colour fills the box and the glyph is drawn
                // black over it.
                val color = if (cell.inverse) Color.Black else Color(cell.colour.argb)
                scope.screenChar(cell.char, cell.big, st.font, st.weight, cx, y, cap.toFloat(),
                    color.copy(alpha = weight))
            }
        }
    }

    /**
     * One screen character. PSX uses its own glyph where it has one; otherwise the prompt marks are
     * drawn as strokes and everything else falls back to a text face.
     */
    fun DrawScope.screenChar(ch: Char, big: Boolean, font: ScreenFont,
                             weight: ScreenWeight, cx: Float, capY: Float, cap: Float, color: Color) {
        // Fonts without a bold face get extra embolden instead.
        val em = (weight.embolden + if (weight.isBoldFont() && !font.hasBold) 1.8 else 0.0).toFloat()
        // Only PSX is asked for its own glyph; psxGlyph is null for every other font, and for PSX
        // characters it has no glyph for.
        val psxGlyph = if (font == ScreenFont.PSX) font.glyph(ch, big) else null
        if (psxGlyph != null) {
            // The PSX glyph uses the non-bold face, shifted sideways by the font's inkShift and
            // stretched by its widthScale; bold weight comes only through em.
            text(psxGlyph.toString(), CduFaces.screen(font, false, big), cap,
                font.capRatio(big).toFloat(), cx + font.inkShift(cap.toDouble(), big).toFloat(), capY, color,
                font.widthScale.toFloat(), em)
            return
        }
        // The box and triangle marks are stroked for every font that reaches this point, rather
        // than taken from a face.
        if (drawSymbol(this, ch, cx, capY, cap, color)) return
        // PSX characters without their own glyph fall back to B612, whose cap ratio and width
        // scale apply from here on.
        val fb = if (font == ScreenFont.PSX) ScreenFont.B612 else font
        // A real bold face is requested only when the weight is bold and the font has one;
        // otherwise em already carries the extra 1.8.
        text(ch.toString(), CduFaces.screen(fb, weight.isBoldFont() && font.hasBold, big),
            cap, fb.capRatio(big).toFloat(), cx, capY, color, fb.widthScale.toFloat(), em)
    }

    /** Strokes the box and triangle marks; returns false for any other character. */
    private fun drawSymbol(scope: DrawScope, ch: Char, cx: Float, cy: Float, cap: Float,
                           color: Color): Boolean {
        // Stroke width is a tenth of the cap with a 2.2 px floor: a 25 px cap gives 2.5, a 20 px
        // cap gives 2.2.
        val sw = maxOf(2.2f, cap * 0.10f)
        val path = Path()
        // The box is 0.60 cap wide and 0.84 cap tall; the triangle is 0.72 cap across its base and
        // 0.80 cap high. Both are centred on (cx, cy).
        when (ch) {
            '□' -> path.addRect(Rect(cx - cap * 0.30f, cy - cap * 0.42f,
                cx + cap * 0.30f, cy + cap * 0.42f))
            '△' -> {
                path.moveTo(cx, cy - cap * 0.40f)
                path.lineTo(cx + cap * 0.36f, cy + cap * 0.40f)
                path.lineTo(cx - cap * 0.36f, cy + cap * 0.40f)
                path.close()
            }
            else -> return false
        }
        scope.drawPath(path, color, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
        return true
    }

    // ---- Annunciator strips -------------------------------------------------------------------

    private fun drawAnnunciatorStrips(scope: DrawScope) {
        // Only each box's dark backing belongs to the base pass; the lettering is added by
        // drawAnnunciatorLights.
        for ((box, _) in geo.annunciators) scope.drawPath(box.rect().rr(6f), rgb(0x31, 0x3F, 0x4B))
    }

    private fun drawAnnunciatorLights(scope: DrawScope, st: CduDrawState) {
        val cap = 21f
        val pitch = 24f   // vertical pitch of the stacked letters
        val amber = Color(0xFF, 0xB0, 0x00)
        val white = Color(0xFA, 0xFA, 0xF5)
        val red = Color(0xFF, 0x30, 0x24)
        for ((box, slots) in geo.annunciators) {
            // Each slot is half the box height; the letters of slot i start at box.y + i ×
            // half-height + 8.
            val slotH = box.height.toFloat() / 2f
            for ((i, a) in slots.withIndex()) {
                if (!st.lights.isOn(a.light)) continue
                // With ngLights, red slots light red and all others amber; without it, red slots
                // light amber and the rest white. The branch order sets this priority.
                val color = when {
                    st.ngLights && a.red -> red
                    st.ngLights -> amber
                    a.red -> amber
                    else -> white
                }
                val top = box.y.toFloat() + i * slotH + 8f
                // Letters are stacked one per line, 24 px apart and centred across the box, so a
                // three-letter label spans 48 px between its first and last letter centres.
                a.label.forEachIndexed { j, ch ->
                    scope.text(ch.toString(), CduFace.MONO_BOLD, cap, CduFaces.B612_CAP_RATIO,
                        (box.x + box.width / 2).toFloat(), top + cap / 2f + pitch * j, color, embolden = 1.4f)
                }
            }
        }
    }

    // ---- EXEC ---------------------------------------------------------------------------------

    private fun drawExecLight(scope: DrawScope, st: CduDrawState, lit: Boolean) {
        val on = st.lights.isOn(CduLights.EXEC)
        if (on != lit) return   // unlit state belongs to the base layer, lit state to the lit layer
        val off = rgb(0x3E, 0x50, 0x68)
        scope.drawPath(geo.execLight.rect().rr(8f), if (on) Color.White else off)
    }

    // ---- Brightness ---------------------------------------------------------------------------

    private fun drawBrightnessBody(scope: DrawScope, st: CduDrawState) {
        // Without the knob, the control is a rocker pad 112 × 60 px with 8 px rounded corners. Its
        // top and bottom edges bow inward by the dip through quadratic curves whose control points
        // sit at the centre.
        if (!geo.knob) {
            val k = Rect(727f, 681.5f, 839f, 741.5f)
            val cr = 8f; val dip = 8f   // top and bottom edges dip toward the centre
            val shape = Path().apply {
                moveTo(k.left + cr, k.top)
                quadraticBezierTo(k.center.x, k.top + dip, k.right - cr, k.top)
                quadraticBezierTo(k.right, k.top, k.right, k.top + cr)
                lineTo(k.right, k.bottom - cr)
                quadraticBezierTo(k.right, k.bottom, k.right - cr, k.bottom)
                quadraticBezierTo(k.center.x, k.bottom - dip, k.left + cr, k.bottom)
                quadraticBezierTo(k.left, k.bottom, k.left, k.bottom - cr)
                lineTo(k.left, k.top + cr)
                quadraticBezierTo(k.left, k.top, k.left + cr, k.top)
                close()
            }
            // Pressing either rocker direction darkens the whole pad.
            val down = st.pressed.contains(CduControl.BrtDown) || st.pressed.contains(CduControl.BrtUp)
            scope.drawPath(shape, if (down) rgb(0x32, 0x26, 0x1C) else rgb(0x42, 0x31, 0x29))
            scope.drawPath(shape, rgb(0x28, 0x1C, 0x14), style = Stroke(width = 3f))
            return
        }
        val k: Pt = geo.kneeCenter
        val cx = k.x.toFloat(); val cy = k.y.toFloat()
        // Pointer sweeps 270° across the brightness range.
        val a = (-135 + 270 * st.brightness / CduBrightness.MAX.toDouble()) * PI / 180
        val s = sin(a).toFloat(); val c = cos(a).toFloat()
        // The grey variant draws a recessed dish: shadow discs, a dark 30 px body with a rim, a 21
        // px dish shaded top to bottom, and a light pointer running from 6 to 27 px out.
        if (geo.grey) {
            // Soft drop shadow from stacked, offset translucent discs.
            for (i in 6 downTo 1) {
                // Disc i is offset i × 0.6 by i × 0.8 px, up to 3.6 by 4.8 px. At 7 % alpha each,
                // the shadow builds toward the lower right.
                val sh = circle(cx + i * 0.6f, cy + i * 0.8f, 30f)
                scope.drawOval(Color.Black.copy(alpha = 0.07f), sh.topLeft, sh.size)
            }
            val depth = circle(cx, cy, 30f)
            scope.drawOval(rgb(0x1C, 0x1D, 0x1F), depth.topLeft, depth.size)
            val rim = circle(cx, cy, 30f)
            scope.drawOval(rgb(0x3A, 0x3C, 0x3F), rim.topLeft, rim.size,
                style = Stroke(width = 3f))
            val dish = circle(cx, cy, 21f)
            scope.drawOval(
                Brush.linearGradient(
                    listOf(rgb(0x46, 0x48, 0x4B), rgb(0x16, 0x17, 0x19)),
                    start = Offset(cx, cy - 21f), end = Offset(cx, cy + 21f),
                ),
                dish.topLeft, dish.size,
            )
            scope.drawLine(rgb(0xD7, 0xD7, 0xD2),
                Offset(cx + 6f * s, cy - 6f * c), Offset(cx + 27f * s, cy - 27f * c),
                strokeWidth = 4f, cap = StrokeCap.Round)
            return
        }
        // The other knob look is a pale 32 px rim and 20 px face, with a short needle running from
        // 22 to 30 px out, near the rim.
        val rim = circle(cx, cy, 32f)
        scope.drawOval(rgb(0xEE, 0xE9, 0xDD), rim.topLeft, rim.size)
        val thumb = circle(cx, cy, 20f)
        scope.drawOval(rgb(0xFA, 0xF8, 0xF0), thumb.topLeft, thumb.size)
        val needle = rgb(0x8C, 0x8C, 0x8C)
        scope.drawLine(needle, Offset(cx + 22f * s, cy - 22f * c), Offset(cx + 30f * s, cy - 30f * c),
            strokeWidth = 5f, cap = StrokeCap.Round)
    }

    private fun drawBrightnessLabel(scope: DrawScope, legend: Color, f: KeyFont) {
        // The rocker variant centres the label on the pad; the knob variant places it at a fixed x
        // that also shifts with dx.
        if (!geo.knob) scope.legendLine("-BRT+", f, 20.5f, 783f, 711.5f, legend)
        else scope.legendLine("BRT", f, 20f, 870f + dx + 27.5f, 693f, legend)
    }

    // ---- Keys ---------------------------------------------------------------------------------

    private fun keyRect(k: CduKeySpec): Rect = Rect(
        (k.center.x - k.size.width / 2).toFloat(), (k.center.y - k.size.height / 2).toFloat(),
        (k.center.x + k.size.width / 2).toFloat(), (k.center.y + k.size.height / 2).toFloat(),
    )

    /**
     * A key cap: a vertical fill gradient, a dark rim, a faint top highlight when not pressed and an
     * optional inner bevel. A pressed key is drawn slightly lower and darker.
     */
    private fun drawKeyFace(scope: DrawScope, k: CduKeySpec, pressed: Boolean) {
        // Pressed keys are drawn 1.5 px lower by translating the canvas, so every shape below
        // moves together; drawKeyLegend applies the same offset.
        val py = if (pressed) 1.5f else 0f
        scope.drawContext.transform.translate(0f, py)
        try {
            val rect = keyRect(k)
            val shape = when (k.shape) {
                CduKeySpec.Shape.CIRCLE -> rect.oval()
                CduKeySpec.Shape.LSK -> rect.rr(7f)
                else -> rect.rr(5f)
            }
            // Unpressed caps run from 1.75× the fill at the top to 0.72× at the bottom; pressed
            // caps run only from 0.85× to 0.62×, flatter and darker. rgbTone clamps each channel,
            // so a channel of 200 at 1.75× saturates at 255.
            val top = rgbTone(k.fill, if (pressed) 0.85 else 1.75)
            val bot = rgbTone(k.fill, if (pressed) 0.62 else 0.72)
            scope.drawPath(shape, Brush.linearGradient(
                listOf(top, bot), start = Offset(rect.center.x, rect.top), end = Offset(rect.center.x, rect.bottom)))
            scope.drawPath(shape, Color(0x2A, 0x1E, 0x14), style = Stroke(width = 3f))
            if (!pressed) {
                // The highlight is stroked 3 px inside the cap edge and fades from 30 % white at
                // the top to nothing at half height, so only the upper rim catches light.
                val gap = rect.deflate(3f)
                val gapShape = if (k.shape == CduKeySpec.Shape.CIRCLE) gap.oval() else gap.rr(3f)
                val cast = Brush.linearGradient(
                    listOf(Color.White.copy(alpha = 0.30f), Color.White.copy(alpha = 0f)),
                    start = Offset(gap.center.x, gap.top),
                    end = Offset(gap.center.x, gap.top + (gap.bottom - gap.top) * 0.5f),
                )
                scope.drawPath(gapShape, cast, style = Stroke(width = 1.6f))
            }
            // Bevel keys get an extra inner outline 7 px inside the edge, drawn on both pressed
            // and unpressed caps.
            if (k.bevel) {
                scope.drawPath(rect.deflate(7f).rr(2f), rgb(0x68, 0x54, 0x40), style = Stroke(width = 1.5f))
            }
        } finally {
            scope.drawContext.transform.translate(0f, -py)
        }
    }

    /** A key's legend: the LSK dash, the +/- and dot marks, or the text lines (optionally boxed). */
    private fun drawKeyLegend(scope: DrawScope, k: CduKeySpec, pressed: Boolean, color: Color,
                              style: KeyFont) {
        val py = if (pressed) 1.5f else 0f
        scope.drawContext.transform.translate(0f, py)
        try {
            val cx = k.center.x.toFloat(); val cy = k.center.y.toFloat()
            // LSK keys always get a 36 px dash through their centre, in addition to any legend
            // they carry.
            if (k.shape == CduKeySpec.Shape.LSK) {
                scope.drawLine(color, Offset(cx - 18f, cy), Offset(cx + 18f, cy), strokeWidth = 3.6f, cap = StrokeCap.Round)
            }
            k.legend?.let { l ->
                if (style != KeyFont.B612 && (l.plusMinus || l.dot)) {
                    scope.legendLine(if (l.dot) "." else "+/-", style, 32.5f, cx, cy, color)
                } else if (l.plusMinus) {
                    val s = Stroke(width = 3f, cap = StrokeCap.Round)
                    val p = Path().apply {      // a plus, a slash and a dash as one mark
                        moveTo(cx - 17f, cy - 9f); lineTo(cx - 3f, cy - 9f)
                        moveTo(cx - 10f, cy - 16f); lineTo(cx - 10f, cy - 2f)
                        moveTo(cx - 7f, cy + 14f); lineTo(cx + 8f, cy - 14f)
                        moveTo(cx + 4f, cy + 10f); lineTo(cx + 18f, cy + 10f)
                    }
                    scope.drawPath(p, color, style = s)
                } else if (l.dot) {
                    // The dot honours the legend's dy; the stroked plus/minus mark does not.
                    val d = circle(cx, cy + l.dy.toFloat(), 4.5f)
                    scope.drawOval(color, d.topLeft, d.size)
                } else {
                    val cap = l.cap.toFloat(); val sx = l.sx.toFloat(); val y = cy + l.dy.toFloat()
                    // With two lines, the first sits 12 px above cy + dy and the second 12 px
                    // below.
                    if (l.lines.size == 1) scope.legendLine(l.lines[0], style, cap, cx, y, color, sx)
                    else l.lines.forEachIndexed { i, t -> scope.legendLine(t, style, cap, cx, y + if (i == 0) -12f else 12f, color, sx) }
                    // The box is fixed at 49 × 51 px around the key centre and ignores dy.
                    if (l.boxed) scope.drawRect(color,
                        Offset(cx - 24.5f, cy - 27f), Size(49f, 51f), style = Stroke(width = 3f))
                }
            }
        } finally {
            scope.drawContext.transform.translate(0f, -py)
        }
    }

    /**
     * One line of key legend at cap height [cap]. The vector style draws the legend artwork scaled
     * to the cap height when there is one; otherwise the line is drawn as text in the style's face.
     */
    internal fun DrawScope.legendLine(s: String, style: KeyFont, cap: Float, cx: Float, capCenterY: Float,
                                      color: Color, sx: Float = 1f) {
        // The vector style uses KeyLegendArt only when it has a path for s; otherwise it falls
        // through to the keyboard text face below.
        if (style == KeyFont.VECTOR) {
            KeyLegendArt.path(s)?.let { path ->
                drawContext.transform.translate(cx, capCenterY)
                try {
                    // The scale is undone by canvas restore and the translation by an explicit
                    // inverse, each in its own finally, so both are reverted even if drawing
                    // fails.
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.scale(cap, cap, Offset.Zero)
                        drawPath(path, color)
                    } finally {
                        drawContext.canvas.restore()
                    }
                } finally {
                    drawContext.transform.translate(-cx, -capCenterY)
                }
                return
            }
        }
        // B612 draws the string unchanged in the sans face, with a 0.75 cap ratio and the legend's
        // stretch.
        if (style == KeyFont.B612) { text(s, CduFace.SANS, cap, CduFaces.B612_CAP_RATIO, cx, capCenterY, color, sx); return }
        // For the keyboard face, SP, CLR and DEL become lower case and +/- becomes the single ±
        // character; it uses a 0.7 cap ratio and ignores sx.
        val t = when (s) {
            "SP", "CLR", "DEL" -> s.lowercase(Locale.ROOT)
            "+/-" -> "\u00b1"
            else -> s
        }
        text(t, CduFace.KEYBOARD, cap, CduFaces.KEYBOARD_CAP_RATIO, cx, capCenterY, color)
    }

    /**
     * Overlay that fills each key's hit box with translucent cyan and outlines it, showing the
     * touch area rather than the drawn cap, then outlines the glass bounds in yellow.
     */
    override fun DrawScope.drawTouchAreas() {
        for (k in geo.keys) {
            val r = k.hit.rect()
            drawRect(Color(0xFF00E5FF).copy(alpha = 0.18f), r.topLeft, r.size)
            drawRect(Color(0xFF00E5FF), r.topLeft, r.size, style = Stroke(width = 2f))
        }
        // The glass outline.
        val g = geo.glass.rect()
        drawRect(Color(0xFFFFC400), g.topLeft, g.size, style = Stroke(width = 2f))
    }
}
