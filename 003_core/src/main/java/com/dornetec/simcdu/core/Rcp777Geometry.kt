/*
 * Holds fixed positions for drawing the panel and maps a touch point to the control under it.
 * Button rectangles come from each button's row and column in RcpGeometry.grid, and lights and hit
 * areas are derived from those rectangles. Mockup x values pass through x, box or pt so they pick
 * up S, while y values stay as given.
 */
package com.dornetec.simcdu.core

// Drawing geometry and hit targets for the 777 RCP face, in mockup
// coordinates with x values scaled by S.
object Rcp777Geometry {
    private const val S = 1.0084388185654007

    private fun x(v: Double) = v * S
    private fun box(x0: Double, y0: Double, w: Double, h: Double) = Box(x(x0), y0, w * S, h)
    private fun pt(x0: Double, y0: Double) = Pt(x(x0), y0)

    // The windows of RcpGeometry, moved to y = 60.
    val activeWindow = Box(RcpGeometry.activeWindow.x, 60.0, RcpGeometry.activeWindow.width, RcpGeometry.activeWindow.height)
    val standbyWindow = Box(RcpGeometry.standbyWindow.x, 60.0, RcpGeometry.standbyWindow.width, RcpGeometry.standbyWindow.height)

    // Centered between the two windows.
    val offsideLight = Pt((activeWindow.maxX + standbyWindow.x) / 2, 69.0)
    const val OFFSIDE_RING = 26.0
    const val OFFSIDE_RADIUS = 18.0

    val swap = box(450.0, 146.0, 65.0, 39.0)

    val faceNarrow = Pair(x(80.0), x(866.0))
    val faceWide = Pair(x(22.0), x(934.0))
    val wideBand = Pair(125.0, 295.0)
    val faceTop = 7.0
    val faceBottom = 423.0

    val fasteners = listOf(pt(33.0, 70.0), pt(910.0, 70.0), pt(33.0, 331.0), pt(912.0, 331.0))
    const val FASTENER_RADIUS = 29.0

    // Outline of the plate that backs the button rows
    val plate = listOf(
        pt(73.0, 165.0), pt(258.0, 165.0), pt(270.0, 192.0), pt(437.0, 192.0),
        pt(437.0, 125.0), pt(527.0, 125.0), pt(527.0, 192.0), pt(627.0, 192.0),
        pt(627.0, 423.0), pt(73.0, 423.0),
    )

    val columns = listOf(x(295.0), x(415.0), x(535.0))
    val rows = listOf(258.0, 353.0)
    val buttonSize = Sz(x(96.0), 67.0)
    /**
     * OFF sits apart from the grid columns, at mockup x 166 on the lower row.
     */
    val pnl = Box(x(166.0) - buttonSize.width / 2, 353.0 - buttonSize.height / 2, buttonSize.width, buttonSize.height)
    val lightSize = Sz(x(44.0), 16.0)
    const val LEGEND_DY = -15.0
    const val LIGHT_DY = 23.0

    const val LEGEND_CAP = 21.0

    val sensKnob = pt(183.0, 221.0)
    const val SENS_RADIUS = 37.0
    val sensLabel = pt(181.0, 280.0)
    val pnlLabel = pt(102.0, 328.0)
    const val PNL_LETTER_STEP = 27.0
    const val PNL_CAP = 15.0

    val activeLabel = pt(357.0, 176.0)
    val standbyLabel = pt(633.0, 176.0)
    val standbyLine = listOf(pt(697.0, 176.0), pt(714.0, 176.0))

    const val ARC_RADIUS = 76.0
    const val ARC_FROM = -68.0
    const val ARC_TO = -4.0
    const val ARC_JOIN = -35.0
    val freqKnob = pt(777.0, 267.0)
    const val FREQ_OUTER = 68.0
    const val FREQ_INNER = 50.0

    fun buttonRect(b: RcpButton): Box {
        if (b == RcpButton.OFF) return pnl
        if (b == RcpButton.SWAP) return swap
        // TEST has no drawn button, so it gets an empty rectangle.
        if (b == RcpButton.TEST) return Box(0.0, 0.0, 0.0, 0.0)
        // A button missing from the grid keeps this empty rectangle, and if it appeared twice the
        // last match would win.
        var rect = Box(0.0, 0.0, 0.0, 0.0)
        RcpGeometry.grid.forEachIndexed { r, row ->
            val c = row.indexOf(b)
            if (c >= 0) {
                rect = Box(columns[c] - buttonSize.width / 2, rows[r] - buttonSize.height / 2, buttonSize.width, buttonSize.height)
            }
        }
        return rect
    }

    fun lightRect(b: RcpButton): Box? {
        // Only grid buttons carry a light, centered on the button and moved LIGHT_DY down.
        if (RcpGeometry.grid.none { b in it }) return null
        val r = buttonRect(b)
        return Box(r.x + r.width / 2 - lightSize.width / 2, r.y + r.height / 2 + LIGHT_DY - lightSize.height / 2, lightSize.width, lightSize.height)
    }

    /**
     * Every knob other than HF_SENS shares the frequency knob center.
     */
    fun center(k: RcpKnob): Pt = if (k == RcpKnob.HF_SENS) sensKnob else freqKnob

    // Hit areas reach a little beyond the drawn controls.
    fun control(p: Pt): RcpControl? {
        // Buttons are tested first in entry order, so where a grown button box overlaps a knob
        // area the button wins.
        for (b in RcpButton.entries) {
            if (b == RcpButton.TEST) continue
            val r = buttonRect(b)
            val grow = if (b == RcpButton.SWAP) 14.0 else 8.0
            // Each side grows by 8, or by 14 for SWAP, so the 65-wide SWAP box becomes about 93.6
            // wide.
            if (Box(r.x - grow, r.y - grow, r.width + 2 * grow, r.height + 2 * grow).contains(p)) return RcpControl.Button(b)
        }
        if (kotlin.math.hypot(p.x - sensKnob.x, p.y - sensKnob.y) <= SENS_RADIUS + 20) return RcpControl.Knob(RcpKnob.HF_SENS)
        val d = kotlin.math.hypot(p.x - freqKnob.x, p.y - freqKnob.y)
        // Within radius 46 is the small knob and the ring out to 96 is the big one, tested only
        // after the sens knob.
        if (d <= 46.0) return RcpControl.Knob(RcpKnob.SMALL)
        if (d <= 96.0) return RcpControl.Knob(RcpKnob.BIG)
        return null
    }
}
