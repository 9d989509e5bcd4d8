/*
 * Describes the radio control panel's layout in a fixed 956x428 unit space and answers layout
 * questions for drawing and touch input. Button and indicator rectangles come from one shared grid
 * of column centers and row positions, so buttonRect, lightRect and control always agree. control
 * widens those rectangles into touch targets and then falls back to distance from the knob
 * centers. Display text becomes LCD cells through cells, and each cell becomes a segment bitmask
 * through segments. The light and stack helpers convert between panel units and a screen stack of
 * equally sized panels.
 */
package com.dornetec.simcdu.core

import kotlin.math.hypot

/**
 * Geometry of the radio control panel, all coordinates in the panel's own
 * 956x428 area.
 */
object RcpGeometry {

    val size = Sz(956.0, 428.0)
    /**
     * The ratio is 956/428, about 2.234; stackHeight and stackWidth use it so every slot keeps the
     * panel's shape.
     */
    val aspect get() = size.width / size.height

    /** Panel bezel color. */
    val bezel = Rgb(172, 144, 110)

    /** Each display window rect; a 7-segment LCD is inset inside. */
    val activeWindow = Box(106.0, 81.0, 306.0, 100.0)
    val standbyWindow = Box(543.0, 81.0, 306.0, 100.0)

    /** The LCD inset (segment area within the window). */
    fun lcd(w: Box): Box {
        // Insets scale with window width against 849 units; for a 306-wide window k is about
        // 0.3604, giving an LCD offset by about 21.3 and 19.5 and sized about 263.5 x 61.8.
        val k = w.width / 849.0
        return Box(w.x + 59 * k, w.y + 54 * k, w.width - 118 * k, w.height - 106 * k)
    }

    /** The SWAP button between the two displays. */
    val swap = Box(448.0, 110.0, 60.0, 44.0)
    /** The TEST key and its label position. */
    val test = Box(648.0, 214.0, 80.0, 42.0)
    val testLabel = Pt(688.0, 290.0)
    /** The offside light. */
    val offsideLight = Pt(478.0, 38.0)
    /** The PNL plate. */
    val pnlPlate = Box(45.0, 206.0, 141.0, 66.0)
    /** The OFF button on the PNL plate. */
    val off = Box(99.0, 218.0, 78.0, 40.0)

    /** The plate frame holding the channel buttons. */
    val buttonPlate = Box(196.0, 206.0, 430.0, 215.0)

    /** Channel column centers and the two button rows inside the plate. */
    val columns = listOf(277.0, 410.0, 543.0)
    /** Indicator light rows, one above each button row. */
    val lightRows = listOf(233.0, 332.0)
    val buttonRows = listOf(284.0, 383.0)
    val buttonSize = Sz(92.0, 50.0)
    val lightSize = Sz(72.0, 19.0)

    /**
     * The row index picks the buttonRows and lightRows entries, and the column index picks the
     * columns entry, so moving a button here moves both its button and its light.
     */
    val grid = listOf(
        listOf(RcpButton.VHF_L, RcpButton.VHF_C, RcpButton.VHF_R),
        listOf(RcpButton.HF_L, RcpButton.AM, RcpButton.HF_R),
    )

    /** HF sensitivity knob. */
    val sensKnob = Pt(133.0, 346.0)
    /**
     * Hit-testing in control uses a wider radius of 59 than this drawn radius.
     */
    const val SENS_RADIUS = 37.0

    /** Concentric frequency knobs: outer ring (BIG) and inner knob (SMALL). */
    val freqKnob = Pt(797.0, 322.0)
    /**
     * control hit-tests with radii 44 and 94, which are larger than these drawn sizes.
     */
    const val FREQ_OUTER = 64.0
    const val FREQ_INNER = 38.0

    const val SCREW_RADIUS = 16.0
    val smallScrews = listOf(
        Pt(38.0, 22.0), Pt(918.0, 22.0), Pt(34.0, 406.0), Pt(920.0, 406.0),
        Pt(425.0, 37.0), Pt(531.0, 37.0), Pt(213.0, 223.0), Pt(609.0, 223.0),
        Pt(213.0, 404.0), Pt(609.0, 404.0), Pt(662.0, 398.0),
    )
    /** Large screw rings on the bezel. */
    val rings = listOf(Pt(40.0, 92.0), Pt(916.0, 92.0), Pt(40.0, 330.0), Pt(916.0, 330.0))

    /** Buttons that stay active in nav mode. */
    val NAV_BUTTONS = setOf(RcpButton.SWAP)

    /** The NAV TEST light and its label position. */
    val navTestLight = Pt(262.0, 318.0)
    const val NAV_TEST_RADIUS = 36.0
    val navTestLabel = Pt(262.0, 258.0)
    val navTfrLabel = Pt(478.0, 86.0)

    /** Nav mode title position. */
    val navTitle = Pt(479.0, 290.0)

    /** Screws shown in nav mode. */
    val navScrews = listOf(Pt(478.0, 38.0), Pt(350.0, 362.0), Pt(608.0, 362.0))

    /** Center of a knob. */
    fun center(k: RcpKnob) = if (k == RcpKnob.HF_SENS) sensKnob else freqKnob

    /**
     * A button found in neither the fixed cases nor grid gets an all-zero box. For AM at row 1,
     * column 1 the box is x 497, y 358, 92 x 50.
     */
    fun buttonRect(b: RcpButton): Box = when (b) {
        RcpButton.OFF -> off
        RcpButton.SWAP -> swap
        RcpButton.TEST -> test
        else -> {
            var r = Box(0.0, 0.0, 0.0, 0.0)
            grid.forEachIndexed { row, list ->
                val col = list.indexOf(b)
                if (col >= 0) r = Box(
                    columns[col] - buttonSize.width / 2,
                    buttonRows[row] - buttonSize.height / 2,
                    buttonSize.width, buttonSize.height,
                )
            }
            r
        }
    }

    /**
     * Returns null for buttons outside grid, such as OFF, SWAP and TEST. For VHF_L the box is x
     * 241, y 223.5, 72 x 19.
     */
    fun lightRect(b: RcpButton): Box? {
        grid.forEachIndexed { row, list ->
            val col = list.indexOf(b)
            if (col >= 0) return Box(
                columns[col] - lightSize.width / 2,
                lightRows[row] - lightSize.height / 2,
                lightSize.width, lightSize.height,
            )
        }
        return null
    }

    /**
     * Hit-test a point in panel coordinates. Buttons win over knobs.
     * [withTest] enables the TEST key. [nav] limits the buttons to
     * [NAV_BUTTONS] and disables the HF sensitivity knob.
     */
    fun control(p: Pt, withTest: Boolean = false, nav: Boolean = false): RcpControl? {
        // Buttons are tested in RcpButton.entries order, and all of them before the knobs, so a
        // widened button margin wins over a knob. In nav mode only NAV_BUTTONS are tested.
        RcpButton.entries.forEach { b ->
            if (b == RcpButton.TEST && !withTest) return@forEach
            if (nav && b !in NAV_BUTTONS) return@forEach
            val r = buttonRect(b)
            // Each target grows by 10 units above and below and by 10 on each side, or 14 for
            // SWAP. SWAP becomes x 434..522 and y 100..164.
            val ex = if (b == RcpButton.SWAP) 14.0 else 10.0
            if (Box(r.x - ex, r.y - 10, r.width + 2 * ex, r.height + 20).contains(p)) {
                return RcpControl.Button(b)
            }
        }
        // Nav mode never returns HF_SENS, so only the frequency knobs can be hit there.
        if (!nav && hypot(p.x - sensKnob.x, p.y - sensKnob.y) <= 59.0) return RcpControl.Knob(RcpKnob.HF_SENS)
        val kd = hypot(p.x - freqKnob.x, p.y - freqKnob.y)
        // The inner knob is tested first. A point within 44 units is SMALL and the ring out to 94
        // is BIG, so a point 50 units right of the center gives BIG.
        if (kd <= 44.0) return RcpControl.Knob(RcpKnob.SMALL)
        if (kd <= 94.0) return RcpControl.Knob(RcpKnob.BIG)
        return null
    }

    // --- Seven-segment glyphs ------------------------------------------------
    /**
     * Each segment has its own bit, and glyphs combine them with or; 0 draws a blank cell.
     */
    private const val T = 1; private const val TR = 2; private const val BR = 4
    private const val B = 8; private const val BL = 16; private const val TL = 32; private const val MID = 64

    /**
     * Letters the display cannot tell apart share a digit pattern, as 'O' and 'D' do with '0'.
     * Unlisted characters, including space and lowercase, give 0.
     */
    fun segments(ch: Char): Int = when (ch) {
        '0', 'O', 'D' -> T or TR or BR or B or BL or TL
        '1', 'I' -> TR or BR
        '2', 'Z' -> T or TR or B or BL or MID
        '3' -> T or TR or BR or B or MID
        '4' -> TR or BR or TL or MID
        '5', 'S' -> T or BR or B or TL or MID
        '6' -> T or BR or B or BL or TL or MID
        '7' -> T or TR or BR
        '8', 'B' -> T or TR or BR or B or BL or TL or MID
        '9' -> T or TR or BR or B or TL or MID
        'A' -> T or TR or BR or BL or TL or MID
        'C' -> T or B or BL or TL
        'E' -> T or B or BL or TL or MID
        'F' -> T or BL or TL or MID
        'G' -> T or BR or B or BL or TL
        'H', 'X' -> TR or BR or BL or TL or MID
        'J' -> TR or BR or B or BL
        'L' -> B or BL or TL
        'M', 'N' -> T or TR or BR or BL or TL        // approximation
        'P' -> T or TR or BL or TL or MID
        'R' -> BL or MID                              // rendered as r
        'T' -> B or BL or TL or MID
        'U', 'V', 'W' -> TR or BR or B or BL or TL
        'Y' -> TR or BR or B or TL or MID
        '-' -> MID
        '_' -> B
        else -> 0
    }

    /** Splits text into up to six LCD cells: glyph and whether its decimal point is lit. */
    fun cells(s: String): List<Pair<Char, Boolean>> {
        // ';' is dropped. A '.' lights the previous cell's point; when there is no cell yet, or
        // that point is already lit, it takes a new blank cell of its own. "118.50" becomes five
        // cells with the point on the 8.
        val out = mutableListOf<Pair<Char, Boolean>>()
        for (raw in s.uppercase()) {
            when {
                raw == ';' -> { /* skipped */ }
                raw == '.' && out.isNotEmpty() && !out.last().second ->
                    out[out.size - 1] = out.last().first to true
                raw == '.' -> out.add(' ' to true)
                else -> out.add(raw to false)
            }
        }
        while (out.size > 6 && out.last().first == ' ' && !out.last().second) out.removeAt(out.size - 1)
        // Cells past the sixth are cut off the end, and shorter results are not padded.
        return out.take(6)
    }

    val LIGHT_SPAN: Double get() = CduGeometry.LCD.size.height

    /**
     * Light intensity factor (1.0 = neutral) for a panel-local y, with [top]
     * added as an offset, relative to the CDU LCD height. Clamped at both ends.
     */
    fun lightFactor(y: Double, top: Double): Double {
        // A value of 0.25 of the span gives 1.15, 0.5 gives 1.0, and 0.75 gives 0.81. Positions
        // outside the span clamp to 1.3 at the top and 0.62 at the bottom.
        val t = ((y + top) / LIGHT_SPAN).coerceIn(0.0, 1.0)
        // linear from 1.3 to 1.0 in the upper half, then down to 0.62 in the lower half
        return if (t < 0.5) 1.3 + (1.0 - 1.3) * t / 0.5 else 1.0 + (0.62 - 1.0) * (t - 0.5) / 0.5
    }

    /**
     * Tops of [count] stacked panels of panel height, separated by [gap]
     * scaled from [width] to panel units, centered within [LIGHT_SPAN].
     */
    fun lightTops(count: Int, width: Double, gap: Double): List<Double> {
        val h = size.height
        // The gap converts from screen units to panel units by 956/width, and width is floored at
        // 1 to avoid dividing by zero. With 2 panels, width 478 and gap 10, g is 20.
        val g = gap * size.width / width.coerceAtLeast(1.0)
        // The stack has one gap fewer than panels, and a count of 0 gives an empty list. In the
        // example above the stack is 2*428+20 = 876.
        val stack = count * h + (count - 1).coerceAtLeast(0) * g
        // Centering can make top0 negative when the stack is taller than LIGHT_SPAN.
        val top0 = (LIGHT_SPAN - stack) / 2
        return List(count) { top0 + it * (h + g) }
    }

    /**
     * Height of a [count]-slot stack shown at [width] with [gap] between
     * slots: each slot keeps the panel aspect ratio and occupies the full width.
     */
    fun stackHeight(width: Double, count: Int, gap: Double): Double =
        count * width / aspect + (count - 1).coerceAtLeast(0) * gap

    /**
     * Largest per-slot width so a [count]-slot stack of panel aspect fits
     * [height] with [gap] between slots.
     */
    fun stackWidth(height: Double, count: Int, gap: Double): Double =
        (height - (count - 1).coerceAtLeast(0) * gap).coerceAtLeast(0.0) * aspect / count.coerceAtLeast(1)
}
