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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp

import com.dornetec.simcdu.core.Box
import com.dornetec.simcdu.core.GREY_BEZEL
import com.dornetec.simcdu.core.KeyFont
import com.dornetec.simcdu.core.Pt
import com.dornetec.simcdu.core.RadioDisplay
import com.dornetec.simcdu.core.Rcp777Geometry
import com.dornetec.simcdu.core.RcpButton
import com.dornetec.simcdu.core.RcpControl
import com.dornetec.simcdu.core.RcpGeometry
import com.dornetec.simcdu.core.RcpKnob
import com.dornetec.simcdu.core.Rgb
import com.dornetec.simcdu.core.greyed

/** Screw positions for the COM-only RCP panel, in panel pixels. */
internal val COM_ONLY_SCREWS = listOf(
    Pt(213.0, 223.0), Pt(609.0, 223.0),
    Pt(213.0, 404.0), Pt(609.0, 404.0),
    Pt(425.0, 37.0), Pt(531.0, 37.0),
    Pt(662.0, 398.0),
)

/** Paints the RCP face from [RcpGeometry], or the 777 variant from [Rcp777Geometry]. */
class RcpPainter(private val legends: CduPainter) {

    /**
     * RcpGeometry is read for layout throughout. w and h are the panel size as floats: every
     * coordinate below is in this space, and the full-panel fills use exactly this extent.
     */
    private val g = RcpGeometry
    private val w = g.size.width.toFloat()
    private val h = g.size.height.toFloat()

    // Appearance flags for this frame, set at the top of draw().
    private var grey = false
    /**
     * True for the 737 panel. It renumbers the VHF and HF legends in legendOf and is the only case
     * where the TEST key shows outside the NAV panel.
     */
    private var b737 = false
    /**
     * True only for the WHITE radio display. It picks the socket, glass, digit and lamp-glow
     * colours in the helpers below.
     */
    private var white = true
    /**
     * True whenever a NAV title is supplied. It limits keys to NAV_BUTTONS, drops both plates and
     * the HF SENS knob, and adds the NAV screws and TEST socket.
     */
    private var nav = false
    /**
     * Never true together with nav, because draw() clears it on the NAV panel; drawLamp and
     * drawHighlight read it to pick 777 colours and geometry.
     */
    private var b777 = false

    /**
     * Swaps to GREY_BEZEL in the grey appearance, so every bezelTone and lightTone result follows
     * the grey flag without further checks.
     */
    private val bezel get() = if (grey) GREY_BEZEL else g.bezel
    /**
     * On the NAV panel only NAV_BUTTONS are shown. Otherwise every key is shown except TEST, which
     * appears only when b737 is set. So a non-NAV, non-737 panel hides TEST, and a 737 panel shows
     * all keys.
     */
    private fun shown(b: RcpButton) =
        if (nav) b in RcpGeometry.NAV_BUTTONS else (b != RcpButton.TEST || b737)
    /**
     * Only the 737 renumbers keys; every other key, and every key on other panels, keeps b.legend.
     * The 777 branch below reads b.legend directly and never calls this.
     */
    private fun legendOf(b: RcpButton) = when {
        !b737 -> b.legend
        b == RcpButton.VHF_L -> "VHF1"
        b == RcpButton.VHF_C -> "VHF2"
        b == RcpButton.VHF_R -> "VHF3"
        b == RcpButton.HF_L -> "HF1"
        b == RcpButton.HF_R -> "HF2"
        else -> b.legend
    }

    /**
     * Each bezel channel is scaled by k and clamped, so bright highlights saturate instead of
     * overflowing. Example: a channel of 200 at k = 1.3 gives 200/255 × 1.3 ≈ 1.02, clamped to
     * 1.0; at k = 0.62 it gives ≈ 0.49.
     */
    private fun bezelTone(k: Double) = Color(
        (bezel.r / 255.0 * k).coerceIn(0.0, 1.0).toFloat(),
        (bezel.g / 255.0 * k).coerceIn(0.0, 1.0).toFloat(),
        (bezel.b / 255.0 * k).coerceIn(0.0, 1.0).toFloat(),
    )

    /** Part colour, greyed when [grey] is set. */
    private fun partColor(r: Int, gr: Int, b: Int): Color {
        // In the grey appearance the part colour passes through greyed first. Otherwise the given
        // RGB is used unchanged.
        val c = if (grey) Rgb(r, gr, b).greyed() else Rgb(r, gr, b)
        return Color(c.r, c.g, c.b)
    }

    /**
     * Converts a Box to a Rect, using maxX and maxY as the right and bottom edges.
     */
    private fun rect(b: Box) = Rect(
        b.x.toFloat(), b.y.toFloat(), b.maxX.toFloat(), b.maxY.toFloat(),
    )

    /**
     * Builds a rounded rectangle as a Path rather than drawing it, so the same shape can be
     * filled, stroked and unioned. All corners share one radius.
     */
    private fun rr(r: Rect, radius: Float) = Path().apply {
        addRoundRect(RoundRect(r, CornerRadius(radius)))
    }

    /**
     * Returns the bounding square of a circle of radius r around c. Callers take topLeft and size
     * from it for drawOval, or pass it to addOval.
     */
    private fun circle(c: Pt, r: Double) =
        Rect((c.x - r).toFloat(), (c.y - r).toFloat(), (c.x + r).toFloat(), (c.y + r).toFloat())

    /** Paints the panel into this scope, in [RcpGeometry.size] coordinates. */
    fun DrawScope.draw(st: RcpDrawState) {
        // draw is an extension on DrawScope, but the helpers take the scope as a parameter, so it
        // is captured once here.
        val scope = this
        // The appearance flags must be set before anything is painted, because bezel, partColor
        // and the helpers all read them during this call.
        grey = st.grey
        b737 = st.b737
        white = st.display == RadioDisplay.WHITE
        nav = st.nav != null
        // NAV takes precedence: a NAV panel is always painted by the common path even if b777 is
        // requested.
        b777 = st.b777 && !nav

        // The 777 variant paints the whole frame itself, so nothing below runs for it.
        if (b777) { draw777(scope, st); return }

        // Metal body under a directional light source.
        val top = st.lightTop
        // The gradient starts at -top and ends at LIGHT_SPAN - top, so raising lightTop shifts the
        // whole light band upward. The stops run from 1.3 times the bezel tone, at the bright end,
        // to 0.62 at the dark end.
        scope.drawRect(
            brush = Brush.linearGradient(
                0f to bezelTone(1.3),
                0.5f to bezelTone(1.0),
                1f to bezelTone(0.62),
                start = Offset(w / 2, -top.toFloat()),
                end = Offset(w / 2, RcpGeometry.LIGHT_SPAN.toFloat() - top.toFloat()),
            ),
            size = Size(w, h),
        )
        // A stroke 4 wide centred on an edge 2 in from each side covers 0 to 4, so the rim sits
        // flush against the panel border.
        scope.drawRect(
            partColor(104, 80, 56),
            topLeft = Offset(2f, 2f),
            size = Size(w - 4, h - 4),
            style = Stroke(width = 4f),
        )

        // Cap-screw heads, then the two control plates.
        for ((i, p) in g.rings.withIndex()) {
            // screwAngles is one shared list: indices 0 onward are these cap screws, 6 + i the
            // small screws and 10 + i the NAV screws. A missing entry leaves that slot at angle 0.
            val ring = st.screwAngles.getOrNull(i) ?: 0.0
            // Each screw samples the light at its own height, so screws lower on the panel shade
            // like the body around them.
            fun tone(k: Double) = lightTone(top, p.y.toFloat(), k)
            fun c(r: Double) = circle(p, r)
            // Fill first, then the outer rim and the inner ring, so the strokes sit on top of the
            // head.
            scope.drawOval(tone(0.8), c(33.0).topLeft, c(33.0).size)
            scope.drawOval(tone(0.42), c(33.0).topLeft, c(33.0).size, style = Stroke(4f))
            scope.drawOval(tone(0.42), c(20.0).topLeft, c(20.0).size, style = Stroke(3f))
            // The slot runs along (sin, -cos) of the angle. At angle 0 it is vertical, from (x,
            // y+20) to (x, y-20); at π/2 it is horizontal.
            val cs = Math.sin(ring).toFloat(); val cc = Math.cos(ring).toFloat()
            scope.drawLine(
                tone(0.42),
                Offset(p.x.toFloat() - 20f * cs, p.y.toFloat() + 20f * cc),
                Offset(p.x.toFloat() + 20f * cs, p.y.toFloat() - 20f * cc),
                strokeWidth = 3f,
            )
        }
        // Both plates are drawn after the cap screws, so they paint over them wherever the two
        // overlap. They are omitted on the NAV panel.
        if (!nav) {
            drawPlate(scope, rect(g.pnlPlate), 14f) { y, k -> lightTone(top, y, k) }
            drawPlate(scope, rect(g.buttonPlate), 16f) { y, k -> lightTone(top, y, k) }
        }

        // Small cross-recess screws (less the COM-only ones on the NAV panel).
        for ((i, p) in g.smallScrews.withIndex()) {
            // Skipped screws still advance i, so each remaining screw keeps the slot angle at its
            // own index 6 + i.
            if (nav && p in COM_ONLY_SCREWS) continue
            val ring = st.screwAngles.getOrNull(6 + i) ?: 0.0
            scope.drawCrossScrew(p.x.toFloat(), p.y.toFloat(), 16f, ring) { y, k -> lightTone(top, y, k) }
        }

        // Two LED displays.
        drawWindow(scope, g.activeWindow)
        drawWindow(scope, g.standbyWindow)

        // Button faces, with the unlit lamp sockets.
        val unlit = if (white) Color(36, 37, 40) else Color(52, 66, 88)
        // Dark sockets are drawn only for unlit lamps, and before the key faces. Lit lamps are
        // painted much later, after the ambient shade, so they stay bright.
        for (b in RcpButton.entries) {
            if (!shown(b)) continue
            g.lightRect(b)?.let { lr ->
                if (!st.state.isLit(b)) {
                    // A corner radius of half the height gives the socket fully rounded ends.
                    scope.drawPath(rr(rect(lr), (lr.height / 2).toFloat()), unlit)
                }
            }
            // The key face is drawn after its socket, so a face overlapping the lamp rect covers
            // it.
            drawKeyFace(scope, b, b in st.pressed)
        }

        // NAV: its screws + the round TEST light socket.
        if (nav) {
            for ((i, p) in g.navScrews.withIndex()) {
                // NAV screws read their slot angles from index 10 onward in the shared list.
                val ring = st.screwAngles.getOrNull(10 + i) ?: 0.0
                scope.drawCrossScrew(p.x.toFloat(), p.y.toFloat(), 16f, ring) { y, k -> lightTone(top, y, k) }
            }
            // The round TEST socket has radius 36 and uses the same dark tones as the off-side
            // socket, chosen by display mode.
            val t = circle(g.navTestLight, 36.0)
            scope.drawOval(if (white) Color(30, 31, 33) else Color(46, 58, 82), t.topLeft, t.size)
        }

        // Off-side annunciator socket.
        if (!nav && !st.state.offsideLit) {
            // The dark off-side socket is drawn only when the lamp is unlit; the lit lamp uses the
            // same circle of radius 16 later on.
            val c = circle(g.offsideLight, 16.0)
            scope.drawOval(if (white) Color(30, 31, 33) else Color(46, 58, 82), c.topLeft, c.size)
        }

        // Knobs (HF SENS omitted on the NAV panel).
        if (!nav) drawKnob(scope, g.sensKnob, 37f, st.knobAngles[RcpKnob.HF_SENS] ?: 0.0, marks = 12)
        // BIG and SMALL share freqKnob's centre. The 64-radius big knob goes down first, then a
        // faint 40-radius shadow offset by (2, 4), then the 38-radius small knob on top, giving a
        // concentric pair.
        drawKnob(scope, g.freqKnob, 64f, st.knobAngles[RcpKnob.BIG] ?: 0.0, marks = 16)
        // Soft drop shadow of the small frequency knob.
        val si = circle(Pt(g.freqKnob.x + 2, g.freqKnob.y + 4), 40.0)
        scope.drawOval(Color.Black.copy(alpha = 0.18f), si.topLeft, si.size)
        drawKnob(scope, g.freqKnob, 38f, st.knobAngles[RcpKnob.SMALL] ?: 0.0, marks = 10)

        // Ambient darkening of the whole panel — displays and lamps drawn afterwards stay lit.
        val shade = st.lighting.shadowAlpha
        // Everything drawn so far is darkened by one black overlay. Legends, lamps, highlights and
        // digits come afterwards and keep full brightness. Alphas at or below 0.001 are skipped.
        if (shade > 0.001) scope.drawRect(Color.Black.copy(alpha = shade.toFloat()), Offset.Zero, Size(w, h))

        // Legend ink colour for the current lighting.
        val inkPrint = Color(st.lighting.legend)

        // Faceplate legends.
        with(legends) { scope.legendLine("ACTIVE", st.keyFont, 30f, 263f, 45f, inkPrint) }
        // ACTIVE and STANDBY sit at fixed panel coordinates; they are not tied to the window
        // boxes.
        with(legends) { scope.legendLine("STANDBY", st.keyFont, 30f, 698f, 45f, inkPrint) }
        if (st.nav != null) {
            // The NAV title text is the nav value itself.
            with(legends) { scope.legendLine(st.nav, st.keyFont, 40f, g.navTitle.x.toFloat(), g.navTitle.y.toFloat(), inkPrint) }
            with(legends) { scope.legendLine("TFR", st.keyFont, 26f, g.navTfrLabel.x.toFloat(), g.navTfrLabel.y.toFloat(), inkPrint) }
            // TEST label flanked by two small bracket glyphs.
            val tx = g.navTestLabel.x.toFloat()
            val ty = g.navTestLabel.y.toFloat()
            with(legends) { scope.legendLine("TEST", st.keyFont, 26f, tx, ty, inkPrint) }
            for (sgn in listOf(-1f, 1f)) {
                // Each bracket sits 52 from the label. For sgn = -1 it stands at tx − 52, with its
                // foot reaching to tx − 42; for sgn = +1 it stands at tx + 52, with its foot
                // reaching to tx + 42. Both feet point inward.
                val bx = tx + sgn * 52f
                // a vertical stroke plus a foot turning in toward the label
                scope.drawLine(inkPrint, Offset(bx, ty + 16f), Offset(bx, ty - 10f), strokeWidth = 3f)
                scope.drawLine(inkPrint, Offset(bx, ty - 10f), Offset(bx - sgn * 10f, ty - 10f), strokeWidth = 3f)
            }
        } else {
            with(legends) { scope.legendLine("HF SENS", st.keyFont, 20f, 131f, 404f, inkPrint) }
            // With the VECTOR font each line is a whole string such as "PNL-P". Other fonts get
            // the single letter, stacked 20 apart at y = 218, 238 and 258.
            for ((i, s) in listOf("P", "N", "L").withIndex()) {
                with(legends) {
                    scope.legendLine(if (st.keyFont == KeyFont.VECTOR) "PNL-$s" else s,
                        st.keyFont, 17f, 72f, 218f + 20f * i, inkPrint)
                }
            }
        }

        // Printed legend on each button, shifted with the pressed key.
        // SWAP is excluded — the painted arrow in its key is its legend.
        for (b in RcpButton.entries) {
            // Only keys that shown() admits get a legend, matching the faces drawn earlier.
            if (b == RcpButton.SWAP || !shown(b)) continue
            val r = g.buttonRect(b)
            // The 1.5 drop equals the face offset in drawKeyFace, so the legend moves with a
            // pressed key. The constant −1 lifts all legends slightly above the key centre.
            val dy = if (b in st.pressed) 1.5f else 0f
            with(legends) {
                scope.legendLine(legendOf(b), st.keyFont, 22f,
                    (r.x + r.width / 2).toFloat(), (r.y + r.height / 2).toFloat() - 1f + dy, inkPrint)
            }
        }
        // Only the non-NAV 737 panel prints VHF at testLabel.
        if (b737 && !nav) {
            with(legends) { scope.legendLine("VHF", st.keyFont, 24f, g.testLabel.x.toFloat(), g.testLabel.y.toFloat(), inkPrint) }
        }

        // Engraved swap-arrow symbol on the SWAP key.
        drawSwapArrow(scope, RcpButton.SWAP in st.pressed)

        // Annunciator lamps above the buttons, with halos, plus the off-side lamp.
        for (b in RcpButton.entries) {
            // Lit lamps reuse the pill shape of the sockets drawn earlier, so a lamp exactly
            // covers its socket position.
            if (!shown(b)) continue
            val lr = g.lightRect(b) ?: continue
            if (st.state.isLit(b)) {
                drawLamp(scope, rr(rect(lr), (lr.height / 2).toFloat()), rect(lr), (lr.height / 2).toFloat())
            }
        }
        // The off-side lamp appears only off the NAV panel, on the same radius-16 circle as its
        // unlit socket.
        if (!nav && st.state.offsideLit) {
            val c = circle(g.offsideLight, 16.0)
            drawLamp(scope, Path().apply { addOval(c) }, c, 16f)
        }

        // Pilot-highlighted controls — ringed with the touch-focus indicator.
        for (hl in st.highlighted) drawHighlight(scope, hl)

        // Both displays on top — test mode lights every segment.
        if (!st.state.displaysBlank) {
            // The digits go last, over everything. Test mode replaces both texts with the
            // all-eights pattern, and displaysBlank suppresses both windows entirely.
            drawDigits(scope, if (st.state.testing) "8.8.8.8.8.8." else st.state.active, g.activeWindow)
            drawDigits(scope, if (st.state.testing) "8.8.8.8.8.8." else st.state.standby, g.standbyWindow)
        }
    }

    // ---- 777 variant ----

    /** The point [distance] from [a] towards [to], at most halfway there. */
    private fun towards(a: Pt, to: Pt, distance: Float): Offset {
        // The fraction k is capped at 0.5, so two corners sharing an edge never reach past its
        // midpoint. Example: on an edge 20 long with radius 12, 12/20 = 0.6 is capped to 0.5,
        // giving the midpoint at 10.
        val len = Math.hypot((to.x - a.x).toDouble(), (to.y - a.y).toDouble()).toFloat()
        val k = (distance / len).coerceAtMost(0.5f)
        return Offset(
            (a.x + (to.x - a.x) * k).toFloat(),
            (a.y + (to.y - a.y) * k).toFloat(),
        )
    }

    /** A closed polygon path with corners rounded by quadratic curves. */
    private fun roundedPolygon(pts: List<Pt>, radius: Float): Path = Path().apply {
        val n = pts.size
        // For each vertex the path runs straight to point a before the corner, then curves through
        // the corner as control point to point b after it.
        for (i in 0 until n) {
            val prev = pts[(i + n - 1) % n]
            val cur = pts[i]
            val next = pts[(i + 1) % n]
            val a = towards(cur, prev, radius)
            val b = towards(cur, next, radius)
            // Only the first vertex opens the path with moveTo; close() then joins the last
            // curve's end back to this first point.
            if (i == 0) moveTo(a.x, a.y) else lineTo(a.x, a.y)
            quadraticTo(cur.x.toFloat(), cur.y.toFloat(), b.x, b.y)
        }
        close()
    }

    /** Body shading gradient for the 777 panel, scaled by [k]. */
    private fun shading777(top: Double, span: Float, k: Double): Brush =
        Brush.linearGradient(
            0f to bezelTone(1.3 * k),
            0.5f to bezelTone(1.0 * k),
            1f to bezelTone(0.62 * k),
            start = Offset(w / 2, -top.toFloat()),
            end = Offset(w / 2, span - top.toFloat()),
        )

    private fun draw777(scope: DrawScope, st: RcpDrawState) {
        val g777 = Rcp777Geometry
        // The 777 keeps RcpGeometry's frame size and light span, but takes every part position
        // from Rcp777Geometry.
        val top = st.lightTop
        val span = RcpGeometry.LIGHT_SPAN.toFloat()

        // Body, darker than the faceplate.
        scope.drawRect(shading777(top, span, 0.84), Offset.Zero, Size(w, h))

        // One merged faceplate: a narrow part joined to a wide band.
        val face = Path.combine(
            PathOperation.Union,
            rr(Rect(g777.faceNarrow.first.toFloat(), g777.faceTop.toFloat(),
                g777.faceNarrow.second.toFloat(), g777.faceBottom.toFloat()), 14f),
            rr(Rect(g777.faceWide.first.toFloat(), g777.wideBand.first.toFloat(),
                g777.faceWide.second.toFloat(), g777.wideBand.second.toFloat()), 18f),
        )
        // Drop shadow of the faceplate.
        for (k in 6 downTo 1) {
            // There are six translucent copies with offsets growing from (0.8, 1.0) to (4.8, 6.0).
            // Their overlaps pile up, so the shadow is darkest right against the face.
            scope.translate(left = k * 0.8f, top = k * 1.0f) {
                drawPath(face, Color.Black.copy(alpha = 0.07f))
            }
        }
        // The merged face is filled and outlined as a single shape, so no seam shows where the
        // narrow part meets the wide band.
        scope.drawPath(face, shading777(top, span, 1.0))
        scope.drawPath(face, partColor(104, 80, 56), style = Stroke(width = 2.5f))

        // Screw heads with their slots.
        for ((i, p) in g777.fasteners.withIndex()) {
            // The 777 fasteners take their slot angles from index 0 of the shared screwAngles
            // list.
            val ring = st.screwAngles.getOrNull(i) ?: 0.0
            fun tone(k: Double) = lightTone(top, p.y.toFloat(), k)
            fun c(r: Double) = circle(p, r)
            // The head has radius 29 and the inner boss 29 × 0.64 = 18.56. The slot line spans the
            // boss diameter and turns with ring, as on the other panels.
            val r = 29.0
            scope.drawOval(tone(0.78), c(r).topLeft, c(r).size)
            scope.drawOval(tone(0.38), c(r).topLeft, c(r).size, style = Stroke(4f))
            scope.drawOval(tone(0.62), c(r * 0.64).topLeft, c(r * 0.64).size)
            scope.drawOval(tone(0.36), c(r * 0.64).topLeft, c(r * 0.64).size, style = Stroke(3f))
            val cs = Math.sin(ring).toFloat(); val cc = Math.cos(ring).toFloat()
            scope.drawLine(
                tone(0.3),
                Offset(p.x.toFloat() - (r * 0.64).toFloat() * cs, p.y.toFloat() + (r * 0.64).toFloat() * cc),
                Offset(p.x.toFloat() + (r * 0.64).toFloat() * cs, p.y.toFloat() - (r * 0.64).toFloat() * cc),
                strokeWidth = 6f,
            )
        }

        // Raised plate, a rounded polygon.
        val plateRect = Rect(
            g777.plate.minOf { it.x }.toFloat(), g777.plate.minOf { it.y }.toFloat(),
            g777.plate.maxOf { it.x }.toFloat(), g777.faceBottom.toFloat(),
        )
        // plateRect only sets the plate gradient's top and bottom, with the bottom taken from
        // faceBottom; the shape and shadow come from the rounded polygon.
        drawPlate(scope, roundedPolygon(g777.plate, 12f), plateRect) { y, k -> lightTone(top, y, k) }

        // Two segment display windows.
        drawWindow777(scope, g777.activeWindow)
        drawWindow777(scope, g777.standbyWindow)

        // Off-side light: ring, and the dark lens when unlit.
        val ring = circle(g777.offsideLight, 26.0)
        // The ring is drawn at radius 26 whether lit or not. The inner lens has radius 18 and gets
        // its dark fill only when unlit; the lit lamp uses the same lens later.
        scope.drawOval(lightTone(top, g777.offsideLight.y.toFloat(), 0.78), ring.topLeft, ring.size)
        scope.drawOval(lightTone(top, g777.offsideLight.y.toFloat(), 0.45), ring.topLeft, ring.size, style = Stroke(3f))
        val lens = circle(g777.offsideLight, 18.0)
        if (!st.state.offsideLit) {
            // Shifting the gradient centre by (−5, −6) puts the lighter tone toward the upper left
            // of the unlit lens.
            scope.drawOval(Brush.radialGradient(
                listOf(Color(48, 46, 44), Color(16, 16, 16)),
                center = Offset((g777.offsideLight.x - 5).toFloat(), (g777.offsideLight.y - 6).toFloat()),
                radius = 18f), lens.topLeft, lens.size)
        }

        // Push caps, SWAP included; there is no TEST key.
        for (b in RcpButton.entries) {
            // Every key except TEST gets a cap, SWAP included.
            if (b == RcpButton.TEST) continue
            drawCap777(scope, b, b in st.pressed) { y, k -> lightTone(top, y, k) }
        }

        // Bar knob (HF SENS) and the concentric frequency knobs.
        drawBarKnob(scope, g777.sensKnob, 37f, st.knobAngles[RcpKnob.HF_SENS] ?: 0.0)
        // BIG drives the ribbed outer wheel and SMALL the inner wheel.
        drawFreqKnob777(scope, g777.freqKnob, st.knobAngles[RcpKnob.BIG] ?: 0.0,
            st.knobAngles[RcpKnob.SMALL] ?: 0.0)

        // Ambient darkening.
        val shade = st.lighting.shadowAlpha
        if (shade > 0.001) scope.drawRect(Color.Black.copy(alpha = shade.toFloat()), Offset.Zero, Size(w, h))

        // Faceplate legends.
        val inkPrint = Color(st.lighting.legend)
        with(legends) { scope.legendLine("ACTIVE", st.keyFont, 21f,
            g777.activeLabel.x.toFloat(), g777.activeLabel.y.toFloat(), inkPrint) }
        with(legends) { scope.legendLine("STANDBY", st.keyFont, 21f,
            g777.standbyLabel.x.toFloat(), g777.standbyLabel.y.toFloat(), inkPrint) }
        // HF and SENS are placed separately, at −38 and +24 from sensLabel.
        with(legends) { scope.legendLine("HF", st.keyFont, 21f, (g777.sensLabel.x - 38).toFloat(), g777.sensLabel.y.toFloat(), inkPrint) }
        with(legends) { scope.legendLine("SENS", st.keyFont, 21f, (g777.sensLabel.x + 24).toFloat(), g777.sensLabel.y.toFloat(), inkPrint) }
        for ((i, s) in listOf("P", "N", "L").withIndex()) {
            with(legends) { scope.legendLine(if (st.keyFont == KeyFont.VECTOR) "PNL-$s" else s, st.keyFont, 15f,
                g777.pnlLabel.x.toFloat(), (g777.pnlLabel.y + 27.0 * i).toFloat(), inkPrint) }
        }
        // Key legends on the caps that have a lamp, raised 15 above the cap centre.
        for (b in RcpButton.entries) {
            // Caps whose lightRect is null get no printed legend here. The legend is centred 15
            // above the cap centre, and the 1.5 press offset matches drawCap777.
            g777.lightRect(b) ?: continue
            val r = g777.buttonRect(b)
            val dy = if (b in st.pressed) 1.5f else 0f
            with(legends) { scope.legendLine(b.legend, st.keyFont, 21f,
                (r.x + r.width / 2).toFloat(), (r.y + r.height / 2 + -15.0).toFloat() + dy, inkPrint) }
        }

        // Hairlines in legend ink: STANDBY divider, link to the knob arc, knob arc.
        val penHair = Stroke(width = 3.5f, cap = StrokeCap.Round)
        val (l0, l1) = g777.standbyLine
        scope.drawLine(inkPrint, Offset(l0.x.toFloat(), l0.y.toFloat()), Offset(l1.x.toFloat(), l1.y.toFloat()), strokeWidth = 3.5f, cap = StrokeCap.Round)
        // Link from the divider's end to the arc, 35° left of the knob's top.
        val linkAngle = Math.toRadians(-35.0)
        // The endpoint is (x + 76 sin a, y − 76 cos a) with a = −35°, which works out to x − 43.6,
        // y − 62.3. Its radius of 76 equals the arc's radius, so the link ends on the arc.
        scope.drawLine(inkPrint, Offset(l1.x.toFloat(), l1.y.toFloat()),
            Offset((g777.freqKnob.x + 76.0 * Math.sin(linkAngle)).toFloat(),
                (g777.freqKnob.y - 76.0 * Math.cos(linkAngle)).toFloat()),
            strokeWidth = 3.5f, cap = StrokeCap.Round)
        // Arc around the frequency knob.
        val arcBounds = circle(g777.freqKnob, 76.0)
        // Compose arcs are measured clockwise from 3 o'clock. Starting at −158° with a 64° sweep
        // ends at −94°, just short of the top. The link point at −125° falls inside, near the
        // arc's midpoint at −126°.
        scope.drawArc(inkPrint, -158f, 64f, useCenter = false, topLeft = arcBounds.topLeft, size = arcBounds.size, style = penHair)
        // Engraved swap-arrow symbol on SWAP.
        drawSwapArrow777(scope, RcpButton.SWAP in st.pressed, inkPrint)

        // Pointer line on the HF SENS bar knob.
        drawBarKnobLine(scope, g777.sensKnob, st.knobAngles[RcpKnob.HF_SENS] ?: 0.0, inkPrint)

        // Lit annunciator lamps with halos.
        for (b in RcpButton.entries) {
            // Lamps are placed from Rcp777Geometry, and b777 is true here, so drawLamp picks the
            // 777 glow when the display is not white.
            val lr = Rcp777Geometry.lightRect(b) ?: continue
            if (st.state.isLit(b)) {
                drawLamp(scope, rr(rect(lr), (lr.height / 2).toFloat()), rect(lr), (lr.height / 2).toFloat())
            }
        }
        // The lit off-side lamp fills the radius-18 lens circle.
        if (st.state.offsideLit) drawLamp(scope, Path().apply { addOval(lens) }, lens, 18f)

        // Pilot-highlighted controls — ringed with the touch-focus indicator.
        for (hl in st.highlighted) drawHighlight(scope, hl)

        // Segment digits in both displays.
        if (!st.state.displaysBlank) {
            // The lit segment colour differs from the other panels' non-white shade. Layout
            // constants match the windowed drawDigits overload.
            val digitLit = if (white) Color(246, 246, 242) else Color(255, 168, 62)
            for ((text, win) in listOf(st.state.active to g777.activeWindow, st.state.standby to g777.standbyWindow)) {
                // A window 849 wide gives k = 1, pitch 122.5, a first cell 82.5 from the left edge
                // and a top 68 down from the window top.
                val k = (win.width / 849).toFloat()
                drawDigits(scope, if (st.state.testing) "8.8.8.8.8.8." else text, k,
                    pitch = 122.5f * k, left = win.x.toFloat() + 82.5f * k,
                    top = win.y.toFloat() + 68 * k, lit = digitLit)
            }
        }
    }

    private fun drawWindow777(scope: DrawScope, wb: Box) {
        val r = rect(wb)
        // The outer frame extends 3 beyond the window with radius 9, the window itself has radius
        // 7, and the glass is inset 7 with radius 4.
        scope.drawPath(rr(Rect(r.left - 3, r.top - 3, r.right + 3, r.bottom + 3), 9f), partColor(70, 56, 44))
        scope.drawPath(rr(r, 7f), Color(84, 74, 72))
        val glass = Rect(r.left + 7, r.top + 7, r.right - 7, r.bottom - 7)
        // The glass gradient pairs are chosen by display mode and shade from top to bottom.
        val (hi, lo) = if (white) Color(20, 20, 21) to Color(6, 6, 7)
            else Color(42, 26, 20) to Color(22, 12, 9)
        scope.drawPath(rr(glass, 4f), Brush.verticalGradient(listOf(hi, lo), glass.top, glass.bottom))
    }

    /** 777 push cap: shaded surround, gunmetal cap body, a sheen when released, and the dark lamp lens. */
    private fun drawCap777(
        scope: DrawScope, b: RcpButton, pressed: Boolean, tone: (Float, Double) -> Color,
    ) {
        val r0 = rect(Rcp777Geometry.buttonRect(b))
        val wide = b == RcpButton.SWAP
        // SWAP gets a thinner surround (3 against 5) and smaller radii: 7 against 11 for the
        // surround, 5 against 8 for the cap.
        val shadow = if (wide) 3f else 5f
        val sh = rr(Rect(r0.left - shadow, r0.top - shadow, r0.right + shadow, r0.bottom + shadow),
            if (wide) 7f else 11f)
        // The surround's tones are sampled from the panel light at the cap's top and bottom,
        // running 0.55 to 0.85, so it darkens and lightens with the lighting.
        scope.drawPath(
            sh, Brush.verticalGradient(
                listOf(tone(r0.top, 0.55), tone(r0.bottom, 0.85)),
                r0.top - shadow, r0.bottom + shadow,
            ),
        )
        // Only the cap and its lens shift down when pressed; the surround stays where it is, which
        // reads as the cap sinking.
        val dy = if (pressed) 1.5f else 0f
        val r = Rect(r0.left, r0.top + dy, r0.right, r0.bottom + dy)
        val cap = rr(r, if (wide) 5f else 8f)
        // Gunmetal cap body.
        val (hi, lo) = if (pressed) Color(40, 38, 36) to Color(26, 25, 24)
            else Color(62, 59, 55) to Color(33, 32, 30)
        scope.drawPath(cap, Brush.verticalGradient(listOf(hi, lo), r.top, r.bottom))
        scope.drawPath(cap, Color(18, 17, 16), style = Stroke(width = 2f))
        // The sheen rim shows only on released caps. It fades from 16 % white at the inner top to
        // clear 40 % of the way down.
        if (!pressed) {
            val inner = Rect(r.left + 3, r.top + 3, r.right - 3, r.bottom - 3)
            val sheen = rr(inner, 6f)
            scope.drawPath(
                sheen,
                Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = 0.16f), Color.White.copy(alpha = 0f)),
                    inner.top, inner.top + (inner.bottom - inner.top) * 0.4f,
                ),
                style = Stroke(width = 1.4f),
            )
        }
        // Unlit lamp lens.
        Rcp777Geometry.lightRect(b)?.let { lr ->
            val lens = rect(lr).translate(0f, dy)
            // The unlit lens is translated by dy, so it moves with the cap. A lit lamp later drawn
            // over it uses the unshifted lightRect.
            scope.drawPath(rr(lens, (lens.bottom - lens.top) / 2f), Color(34, 33, 31))
        }
    }

    /** Concentric frequency knobs: ribbed outer wheel, inner wheel with three marks. */
    private fun drawFreqKnob777(scope: DrawScope, ctr: Pt, outerAngle: Double, innerAngle: Double) {
        // The outer wheel has radius 68 and the inner 50. The two drop shadows below are offset
        // (3, 6) and grow the radius by 3.5 and 1.75.
        val cx = ctr.x.toFloat(); val cy = ctr.y.toFloat()
        val ro = 68f; val ri = 50f
        // Drop shadow, two layers.
        for (r in listOf(7f, 3.5f)) scope.drawCircle(Color.Black.copy(alpha = 0.14f), ro + r / 2, Offset(cx + 3, cy + 6))
        // Outer wheel.
        val (hi, lo, nick) = if (grey) Triple(Color(84, 86, 90), Color(30, 31, 33), Color(14, 14, 15))
            else Triple(Color(232, 222, 206), Color(150, 136, 118), Color(110, 98, 84))
        // The gradient centre sits up and left of the knob centre, so the highlight falls on that
        // side. Knob tones are dark in the grey appearance.
        scope.drawCircle(Brush.radialGradient(listOf(hi, lo), center = Offset(cx - ro * 0.3f, cy - ro * 0.35f), radius = ro * 1.6f), ro, Offset(cx, cy))
        // Ribs on the outer wheel, turning with it.
        for (i in 0 until 36) {
            // There are 36 ribs, one every 10°, offset by outerAngle. Angle 0 points up and angles
            // increase clockwise, because offsets use (sin, −cos). Each rib runs from radius ri +
            // 4 = 54 to ro − 3 = 65.
            val a = outerAngle + (i * 2 * Math.PI / 36)
            val s = Math.sin(a).toFloat(); val c = Math.cos(a).toFloat()
            scope.drawLine(nick.copy(alpha = 0.55f),
                Offset(cx + (ri + 4) * s, cy - (ri + 4) * c),
                Offset(cx + (ro - 3) * s, cy - (ro - 3) * c), strokeWidth = 2.2f)
        }
        // The rim is stroked after the ribs, so it crisps their outer ends.
        scope.drawCircle(Color.Black.copy(alpha = 0.4f), ro, Offset(cx, cy), style = Stroke(width = 1.5f))
        // Inner wheel and its shadow.
        scope.drawCircle(Color.Black.copy(alpha = 0.22f), ri + 3, Offset(cx + 2, cy + 4))
        // The inner wheel grades only 45 % of the way toward lo, so it looks flatter than the
        // outer wheel.
        scope.drawCircle(Brush.radialGradient(listOf(hi, lerp(hi, lo, 0.45f)), center = Offset(cx - ri * 0.3f, cy - ri * 0.35f), radius = ri * 1.5f), ri, Offset(cx, cy))
        scope.drawCircle(Color.Black.copy(alpha = 0.3f), ri, Offset(cx, cy), style = Stroke(width = 1.5f))
        for (i in 0 until 3) {
            // Three marks sit 120° apart, rotated by innerAngle, each running from radius 38 to
            // 46.
            val a = innerAngle + (i * 2 * Math.PI / 3)
            val s = Math.sin(a).toFloat(); val c = Math.cos(a).toFloat()
            scope.drawLine(nick.copy(alpha = 0.35f),
                Offset(cx + (ri - 12) * s, cy - (ri - 12) * c),
                Offset(cx + (ri - 4) * s, cy - (ri - 4) * c), strokeWidth = 3f, cap = StrokeCap.Round)
        }
    }

    /** Double-headed arrow on the 777 SWAP cap. */
    private fun drawSwapArrow777(scope: DrawScope, pressed: Boolean, c: Color) {
        val r = Rcp777Geometry.swap
        val cx = (r.x + r.width / 2).toFloat()
        val cy = (r.y + r.height / 2).toFloat() + (if (pressed) 1.5f else 0f)
        // The tips sit at cx ± 24 and the heads are 9 long with a half-height of 7.5. The shaft
        // between them is 2.2 each side of the centre line. The outline is traced clockwise as one
        // closed polygon.
        val half = 24f; val head = 9f; val hh = 7.5f; val sh = 2.2f
        scope.drawPath(Path().apply {
            moveTo(cx - half, cy); lineTo(cx - half + head, cy - hh); lineTo(cx - half + head, cy - sh)
            lineTo(cx + half - head, cy - sh); lineTo(cx + half - head, cy - hh); lineTo(cx + half, cy)
            lineTo(cx + half - head, cy + hh); lineTo(cx + half - head, cy + sh)
            lineTo(cx - half + head, cy + sh); lineTo(cx - half + head, cy + hh); close()
        }, c)
    }

    /** Round knob with a dark bar turned to [angle]. */
    private fun drawBarKnob(scope: DrawScope, ctr: Pt, r: Float, angle: Double) {
        val cx = ctr.x.toFloat(); val cy = ctr.y.toFloat()
        // Two translucent shadows offset by (3, 5) grow the radius by 3 and 1.5.
        for (spread in listOf(6f, 3f)) scope.drawCircle(Color.Black.copy(alpha = 0.14f), r + spread / 2, Offset(cx + 3, cy + 5))
        val (hi, lo) = if (grey) Color(96, 98, 102) to Color(40, 41, 44)
            else Color(236, 222, 200) to Color(160, 140, 116)
        scope.drawCircle(
            Brush.radialGradient(listOf(hi, lo), center = Offset(cx - r * 0.35f, cy - r * 0.4f), radius = r * 1.5f),
            r, Offset(cx, cy),
        )
        scope.drawCircle(Color.Black.copy(alpha = 0.35f), r, Offset(cx, cy), style = Stroke(width = 1.5f))
        // The dark bar spans the full barEnds length, 15 wide with round caps.
        val (a, b) = barEnds(ctr, angle)
        scope.drawLine(Color(30, 28, 26), a, b, strokeWidth = 15f, cap = StrokeCap.Round)
    }

    private fun drawBarKnobLine(scope: DrawScope, ctr: Pt, angle: Double, ink: Color) {
        // An inset of 6 shortens both ends, from −14..+30 to −8..+24, so the 5-wide ink line stays
        // inside the 15-wide bar.
        val (a, b) = barEnds(ctr, angle, inset = 6f)
        scope.drawLine(ink, a, b, strokeWidth = 5f, cap = StrokeCap.Round)
    }

    private fun barEnds(ctr: Pt, angle: Double, inset: Float = 0f): Pair<Offset, Offset> {
        // The bar axis is at 152° plus angle, measured clockwise from straight up. The near end
        // lies 14 − inset behind the centre and the far end 30 − inset ahead, so the bar sits
        // off-centre on the knob.
        val s = Math.sin(Math.toRadians(152.0) + angle).toFloat()
        val c = -Math.cos(Math.toRadians(152.0) + angle).toFloat()
        val cx = ctr.x.toFloat(); val cy = ctr.y.toFloat()
        return Offset(cx - (14f - inset) * s, cy - (14f - inset) * c) to
            Offset(cx + (30f - inset) * s, cy + (30f - inset) * c)
    }

    /** A lit annunciator: graded halo + the bulb fill. */
    private fun drawLamp(scope: DrawScope, p: Path, r: Rect, radius: Float) {
        // The glow colour depends only on display mode and variant: one for the white display, one
        // for the 777, one for the others.
        val glow = if (white) Color(255, 222, 40)
            else if (b777) Color(150, 240, 80) else Color.White
        // Three halos are grown by 9, 6 and 3, each at 12 % alpha, so the glow builds up toward
        // the lamp. The corner radius grows by the same k, keeping the halos concentric with the
        // lamp.
        for (k in listOf(9f, 6f, 3f)) {
            val hr = rr(Rect(r.left - k, r.top - k, r.right + k, r.bottom + k), radius + k)
            scope.drawPath(hr, glow.copy(alpha = 0.12f))
        }
        // The solid bulb is drawn last, over its halos.
        scope.drawPath(p, glow)
    }

    /** Rings a pilot-highlighted control with the touch-focus indicator. */
    private fun drawHighlight(scope: DrawScope, c: RcpControl) {
        when (c) {
            is RcpControl.Button -> {
                // The ring sits 6 outside the button rect, with radius 10, using the key rect of
                // the active variant.
                val r = rect(if (b777) Rcp777Geometry.buttonRect(c.button) else g.buttonRect(c.button))
                scope.drawTouchHighlight(
                    rr(Rect(r.left - 6, r.top - 6, r.right + 6, r.bottom + 6), 10f),
                )
            }
            is RcpControl.Knob -> {
                // The ring radius is chosen per knob and variant; only HF SENS uses 44 on both.
                val radius = if (b777) when (c.knob) {
                    RcpKnob.HF_SENS -> 44.0; RcpKnob.BIG -> 75.0; RcpKnob.SMALL -> 55.0
                } else when (c.knob) {
                    RcpKnob.HF_SENS -> 44.0; RcpKnob.BIG -> 71.0; RcpKnob.SMALL -> 43.0
                }
                scope.drawTouchHighlight(
                    Path().apply {
                        // The ring is centred on the knob centre from whichever geometry is
                        // active.
                        addOval(circle(if (b777) Rcp777Geometry.center(c.knob) else g.center(c.knob), radius))
                    },
                )
            }
        }
    }

    /**
     * This overload builds the rounded-rect path from r and delegates, so r serves as both shape
     * and gradient range.
     */
    private fun drawPlate(
        scope: DrawScope,
        r: Rect,
        radius: Float,
        tone: (Float, Double) -> Color,
    ) = drawPlate(scope, rr(r, radius), r, tone)

    /** Raised plate with a soft drop shadow, filled and outlined in the panel's tone. */
    private fun drawPlate(
        scope: DrawScope,
        plate: Path,
        r: Rect,
        tone: (Float, Double) -> Color,
    ) {
        // Soft drop shadow (elevates the plate off the body).
        for (k in 8 downTo 1) {
            // Eight translucent copies at 5.5 % alpha are offset up to (5.6, 7.2). Their overlaps
            // darken the shadow toward the plate.
            scope.translate(left = k * 0.7f, top = k * 0.9f) {
                drawPath(plate, Color.Black.copy(alpha = 0.055f))
            }
        }
        // Fill and outline tones are sampled at the rect's top and bottom heights, so the plate
        // follows the light band. The fill uses 1.06 and the outline 0.8.
        scope.drawPath(plate, Brush.linearGradient(listOf(tone(r.top, 1.06), tone(r.bottom, 1.06)), Offset(0f, r.top), Offset(0f, r.bottom)))
        scope.drawPath(plate, Brush.linearGradient(listOf(tone(r.top, 0.8), tone(r.bottom, 0.8)), Offset(0f, r.top), Offset(0f, r.bottom)), style = Stroke(3f))
    }

    private fun drawWindow(scope: DrawScope, wb: Box) {
        val wr = rect(wb)
        // A dark frame fills the window box, and a lighter stroke is inset 1 inside it.
        scope.drawPath(rr(wr, 5f), partColor(24, 19, 15))
        scope.drawPath(rr(Rect(wr.left + 1, wr.top + 1, wr.right - 1, wr.bottom - 1), 5f), partColor(60, 48, 36), style = Stroke(2f))
        // The glass comes from g.lcd(wb); it is the rect the gradients below cover.
        val l = rect(g.lcd(wb))
        val glass = rr(l, 3f)
        // The white display gets only a neutral dark gradient and returns early.
        if (white) {
            scope.drawPath(glass, Brush.verticalGradient(
                0f to Color(22, 22, 24), 0.35f to Color(14, 14, 15), 1f to Color(6, 6, 7),
                startY = l.top, endY = l.bottom,
            ))
            return
        }
        // Otherwise the glass takes a banded warm gradient, then a horizontal wash darkening
        // toward the right from 0 to 27 % black.
        scope.drawPath(glass, Brush.verticalGradient(
            0f to Color(52, 32, 20), 0.07f to Color(88, 55, 35), 0.33f to Color(88, 55, 35),
            0.42f to Color(62, 22, 2), 0.92f to Color(58, 20, 0), 1f to Color(30, 11, 3),
            startY = l.top, endY = l.bottom,
        ))
        scope.drawPath(glass, Brush.horizontalGradient(
            listOf(Color.Black.copy(alpha = 0f), Color.Black.copy(alpha = 0.27f)),
            l.left, l.right,
        ))
    }

    /**
     * This works like bezelTone but scales a given base colour: each channel is multiplied by k
     * and clamped to 0..1.
     */
    private fun keyFaceColor(base: Triple<Int, Int, Int>, k: Double): Color = Color(
        (base.first / 255.0 * k).coerceIn(0.0, 1.0).toFloat(),
        (base.second / 255.0 * k).coerceIn(0.0, 1.0).toFloat(),
        (base.third / 255.0 * k).coerceIn(0.0, 1.0).toFloat(),
    )

    private fun drawKeyFace(scope: DrawScope, b: RcpButton, pressed: Boolean) {
        val r0 = rect(g.buttonRect(b))
        val dy = if (pressed) 1.5f else 0f
        // A pressed key is moved down by 1.5; the legend and SWAP arrow use the same offset.
        val r = Rect(r0.left, r0.top + dy, r0.right, r0.bottom + dy)
        // SWAP has a grey body; the other keys are brown (greyed in the grey appearance).
        val base = if (b == RcpButton.SWAP) Triple(62, 64, 68)
            else if (grey) Rgb(65, 49, 36).greyed().let { Triple(it.r, it.g, it.b) }
            else Triple(65, 49, 36)
        // SWAP uses corner radius 7, the other keys 6.
        val keyPath = rr(r, if (b == RcpButton.SWAP) 7f else 6f)
        // A released face runs from 1.75 to 0.72 times the base, a pressed one from 0.85 to 0.62,
        // which is darker and flatter. Example: base red 65 at 1.75 gives ≈ 0.446, at 0.85 ≈
        // 0.217.
        scope.drawPath(keyPath, Brush.verticalGradient(
            listOf(keyFaceColor(base, if (pressed) 0.85 else 1.75), keyFaceColor(base, if (pressed) 0.62 else 0.72)),
            startY = r.top, endY = r.bottom,
        ))
        // Dark outline.
        scope.drawPath(keyPath, partColor(42, 30, 20), style = Stroke(width = 3f))
        // The white inner highlight appears only on released keys. It is inset 3 and fades out
        // halfway down.
        if (!pressed) {
            val inner = Rect(r.left + 3, r.top + 3, r.right - 3, r.bottom - 3)
            val sq = rr(inner, 4f)
            scope.drawPath(sq, Brush.verticalGradient(
                listOf(Color.White.copy(alpha = 0.30f), Color.White.copy(alpha = 0f)),
                startY = inner.top, endY = inner.top + (inner.bottom - inner.top) * 0.5f,
            ), style = Stroke(width = 1.6f))
        }
    }

    /** Double-headed arrow on the SWAP key, in a fixed near-white. */
    private fun drawSwapArrow(scope: DrawScope, pressed: Boolean) {
        val r = g.swap
        val cx = (r.x + r.width / 2).toFloat()
        val cy = (r.y + r.height / 2).toFloat() + (if (pressed) 1.5f else 0f)
        // The tips sit at cx ± 23, with heads 11 long and 11 half-height; the shaft is 4 each side
        // of the centre line. The arrow is painted before the ambient shade, unlike the 777 arrow.
        val half = 23f; val head = 11f; val hh = 11f; val sh = 4f
        scope.drawPath(
            Path().apply {
                moveTo(cx - half, cy)
                lineTo(cx - half + head, cy - hh)
                lineTo(cx - half + head, cy - sh)
                lineTo(cx + half - head, cy - sh)
                lineTo(cx + half - head, cy - hh)
                lineTo(cx + half, cy)
                lineTo(cx + half - head, cy + hh)
                lineTo(cx + half - head, cy + sh)
                lineTo(cx - half + head, cy + sh)
                lineTo(cx - half + head, cy + hh)
                close()
            },
            Color(246, 246, 240),
        )
    }

    /** Knob with [marks] grip marks turned to [angle]. */
    private fun drawKnob(scope: DrawScope, ctr: Pt, r: Float, angle: Double, marks: Int) {
        // Two shadows offset by (3, 5) grow the radius by 3 and 1.5 under the knob.
        val cx = ctr.x.toFloat(); val cy = ctr.y.toFloat()
        // Soft drop shadow under the knob.
        for (k in listOf(6f, 3f)) {
            scope.drawCircle(Color.Black.copy(alpha = 0.12f), r + k / 2, Offset(cx + 3, cy + 5))
        }
        // Dark knob in the grey appearance, light otherwise.
        val (hi, lo, stroke, mark) = if (grey) listOf(
            Color(74, 76, 80), Color(26, 27, 29), Color(14, 14, 15), Color(92, 94, 98))
        else listOf(
            Color(250, 248, 240), Color(226, 220, 206), Color(190, 182, 166), Color(200, 194, 180))
        // The light source sits up and left of the knob centre. The colour list is destructured in
        // order into hi, lo, stroke and mark.
        scope.drawCircle(
            Brush.radialGradient(listOf(hi, lo), center = Offset(cx - r * 0.25f, cy - r * 0.3f), radius = r * 1.2f),
            r, Offset(cx, cy),
        )
        scope.drawCircle(stroke, r, Offset(cx, cy), style = Stroke(width = 2f))
        // Marks are spaced 360°/marks apart and rotated by angle: 16 marks are 22.5° apart, 10
        // marks 36°. Each runs from r − 9 to r − 2.
        for (i in 0 until marks) { // grip marks
            val a = angle + i * 2 * Math.PI / marks
            val s = Math.sin(a).toFloat(); val c = Math.cos(a).toFloat()
            scope.drawLine(
                mark,
                Offset(cx + (r - 9) * s, cy - (r - 9) * c),
                Offset(cx + (r - 2) * s, cy - (r - 2) * c),
                strokeWidth = 4f, cap = StrokeCap.Round,
            )
        }
    }

    /** Seven-segment digits in one display window; a cell's flag lights its point. */
    private fun drawDigits(scope: DrawScope, text: String, window: Box) {
        // Scales all digit metrics to the window width; a window 849 wide draws at k = 1.
        val k = (window.width / 849).toFloat() // scale to the window width
        drawDigits(
            scope, text, k, pitch = 122.5f * k, left = window.x.toFloat() + 82.5f * k,
            top = window.y.toFloat() + 68 * k, lit = if (white) Color(246, 246, 242) else Color(236, 153, 115),
        )
    }

    private fun drawDigits(
        scope: DrawScope,
        text: String,
        k: Float,
        pitch: Float,
        left: Float,
        top: Float,
        lit: Color,
    ) {
        // At k = 1 a digit cell is 89 wide and 145 tall, with 17.5-thick segments, 4 of end gap
        // and a 21-wide decimal point.
        val dw = 89 * k
        val dh = 145 * k
        val t = 17.5f * k // segment thickness
        val gap = 4 * k
        val gm = 9.5f * k // middle segment inset
        val dot = 21 * k
        val p = Path()
        // Adds one closed polygon, offset to the cell's left edge and the top line, to the shared
        // path p.
        fun seg(x0: Float, top: Float, vararg pts: Pair<Float, Float>) {
            p.moveTo(x0 + pts[0].first, top + pts[0].second)
            for (g777 in pts.drop(1)) p.lineTo(x0 + g777.first, top + g777.second)
            p.close()
        }
        // Cells are drawn pitch apart from left. Each cell's first value selects segments and its
        // second lights the point.
        for ((i, cell) in RcpGeometry.cells(text).withIndex()) {
            val x0 = left + pitch * i
            val mid = dh / 2
            // The mask bits 0x01 to 0x40 light segments a to g, in the order of the comments
            // below; a zero mask draws nothing.
            val m = RcpGeometry.segments(cell.first)
            if (m and 0x01 != 0) seg(x0, top, gap to 0f, (dw - gap) to 0f, (dw - gap - t) to t, (gap + t) to t) // a top
            if (m and 0x02 != 0) seg(x0, top, dw to gap, dw to mid, (dw - t) to (mid - t), (dw - t) to (t + gap)) // b top-right
            if (m and 0x04 != 0) seg(x0, top, dw to mid, dw to (dh - gap), (dw - t) to (dh - t - gap), (dw - t) to (mid + t)) // c bottom-right
            if (m and 0x08 != 0) seg(x0, top, (gap + t) to (dh - t), (dw - gap - t) to (dh - t), (dw - gap) to dh, gap to dh) // d bottom
            if (m and 0x10 != 0) seg(x0, top, 0f to mid, t to (mid + t), t to (dh - t - gap), 0f to (dh - gap)) // e bottom-left
            if (m and 0x20 != 0) seg(x0, top, 0f to gap, t to (t + gap), t to (mid - t), 0f to mid) // f top-left
            if (m and 0x40 != 0) seg(x0, top, // g middle
                gm to mid, (gm + t / 2) to (mid - t / 2), (dw - gm - t / 2) to (mid - t / 2),
                (dw - gm) to mid, (dw - gm - t / 2) to (mid + t / 2), (gm + t / 2) to (mid + t / 2))
            // The point sits just right of the cell, 16·k past its edge, centred 6·k above the
            // bottom.
            if (cell.second) p.addOval(
                Rect(
                    x0 + dw + 16 * k - dot / 2, top + dh - 6 * k - dot / 2,
                    x0 + dw + 16 * k + dot / 2, top + dh - 6 * k + dot / 2,
                ),
            )
        }
        // All segments and points go into one path and are filled once in the lit colour.
        scope.drawPath(p, lit)
    }

    /** Bezel colour at height [y] under the light at [top], scaled by [k]. */
    private fun lightTone(top: Double, y: Float, k: Double): Color =
        bezelTone(RcpGeometry.lightFactor(y.toDouble(), top) * k)
}
