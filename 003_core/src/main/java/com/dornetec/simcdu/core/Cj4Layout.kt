/*
 * Builds the CDU faceplate geometry, with all numbers written in a 678×810 reference space and
 * scaled by K through k. Fixed fields describe the bezel, glass, tray and screws. keys() returns
 * every control in a set order: line-select keys, the page row, brightness halves, letter grid and
 * number pad. Each entry pairs a drawn centre and size with a padded hit box from hit, so slightly
 * missed touches still land.
 */
package com.dornetec.simcdu.core

/**
 * Click-map geometry for the CJ4 CDU faceplate. Coordinates are given in a
 * 678×810 reference space and scaled by [K].
 */
object Cj4Layout {
    const val K = 1.4
    /**
     * Every literal in this object passes through here, so changing K rescales drawing and hit
     * padding together.
     */
    private fun k(v: Double) = v * K

    val SIZE = Sz(k(678.0), k(810.0))

    val BEZEL = Rgb(0x62, 0x64, 0x67)

    val GLASS = Box(k(91.5), k(62.5), k(489.5), k(396.5))
    val GLASS_RADIUS = k(10.0)

    val TRAY = Box(k(66.0), k(552.0), k(541.0), k(252.0))

    val SCREWS = listOf(Pt(k(22.0), k(82.0)), Pt(k(656.0), k(82.0)), Pt(k(24.0), k(737.0)), Pt(k(654.0), k(737.0)))
    val SCREW_RADIUS = k(24.0)

    // Key grid
    val COL_PITCH = k(19.04)
    val ROW_PITCH = k(24.27)
    val BIG_CAP = k(16.5)
    val SMALL_CAP = k(14.0)
    val LSK_LEFT_X = k(38.0)
    val LSK_RIGHT_X = k(639.5)
    val LSK_SIZE = Sz(k(36.0), k(20.0))
    val BRT_DIM = Box(k(622.5), k(615.0), k(45.0), k(74.0))

    /**
     * Row 0 sits apart at 81.5, and later rows step by 24.27 from 121. For example, rowY(2) =
     * k(145.27) ≈ 203.4.
     */
    fun rowY(r: Int) = if (r == 0) k(81.5) else k(121.0 + 24.27 * (r - 1))
    fun colX(c: Int) = k(118.5) + COL_PITCH * c
    /**
     * Line-select keys are numbered from 1: lskY(1) = k(141) = 197.4 and lskY(6) = k(390) = 546.
     */
    fun lskY(n: Int) = k(141.0 + 49.8 * (n - 1))

    val KEY_FILL = Rgb(0x2C, 0x2D, 0x2C)

    fun keys(): List<CduKeySpec> = buildList {
        // Adds the left key, then the right, for each n, so the list starts Lsk(1), Rsk(1),
        // Lsk(2). Their hit boxes reach 8 units sideways and 12 vertically.
        for (n in 1..6) {
            for ((left, x) in listOf(true to LSK_LEFT_X, false to LSK_RIGHT_X)) {
                val c = Pt(x, lskY(n))
                add(CduKeySpec(CduControl.Key(if (left) CduKey.Lsk(n) else CduKey.Rsk(n)),
                               c, LSK_SIZE, CduKeySpec.Shape.LSK, KEY_FILL, null, hit = hit(c, LSK_SIZE, k(8.0), k(12.0))))
            }
        }
        // Takes reference-space numbers, including the ex and ey padding, and scales them itself,
        // unlike hit, which expects already scaled values.
        fun addKey(key: CduKey, x: Double, y: Double, w: Double, h: Double,
                   legend: Legend, shape: CduKeySpec.Shape = CduKeySpec.Shape.RECT,
                   bevel: Boolean = false, ex: Double = 5.0, ey: Double = 5.0) {
            val c = Pt(k(x), k(y)); val s = Sz(k(w), k(h))
            add(CduKeySpec(CduControl.Key(key), c, s, shape, KEY_FILL, legend, hit = hit(c, s, k(ex), k(ey)), bevel = bevel))
        }

        addKey(CduKey.Msg,  38.0, 468.0, 44.0, 38.0, legendOf(listOf("MSG")))
        addKey(CduKey.Exec, 644.0, 468.0, 44.0, 38.0, legendOf(listOf("EXEC")))

        val page = listOf(
            CduKey.Dir to listOf("DIR"), CduKey.Fpln to listOf("FPLN"), CduKey.Legs to listOf("LEGS"),
            CduKey.DepArr to listOf("DEP", "ARR"), CduKey.Perf to listOf("PERF"),
            CduKey.DsplMenu to listOf("DSPL", "MENU"), CduKey.MfdAdv to listOf("MFD", "ADV"),
            CduKey.MfdData to listOf("MFD", "DATA"), CduKey.PrevPage to listOf("PREV"), CduKey.NextPage to listOf("NEXT"))
        val pageX = listOf(38.0, 104.5, 171.5, 238.0, 305.0, 372.0, 439.0, 505.5, 570.0, 644.0)
        // pageX is read by the same index as page, so both lists must match in length and order.
        page.forEachIndexed { i, (kk, l) -> addKey(kk, pageX[i], 527.5, 44.0, 43.0, legendOf(l), ex = 4.0) }

        addKey(CduKey.Idx, 37.0, 584.5, 44.0, 41.0, legendOf(listOf("IDX")))
        addKey(CduKey.Tun, 37.0, 645.0, 44.0, 42.0, legendOf(listOf("TUN")))
        addKey(CduKey.Clr, 645.0, 579.5, 45.0, 41.0, legendOf(listOf("CLR", "DEL")))

        val b = BRT_DIM
        // The brightness box splits into an upper BrtUp half and a lower BrtDown half. Both hit
        // boxes widen by 5 and extend past the outer edge, meeting exactly at the midline.
        add(CduKeySpec(CduControl.BrtUp, Pt(b.x + b.width / 2, b.y + b.height / 4), Sz(b.width, b.height / 2),
                       CduKeySpec.Shape.HIDDEN, KEY_FILL, null, hit = Box(b.x - k(5.0), b.y - k(5.0), b.width + k(10.0), b.height / 2 + k(5.0))))
        add(CduKeySpec(CduControl.BrtDown, Pt(b.x + b.width / 2, b.y + b.height * 3 / 4), Sz(b.width, b.height / 2),
                       CduKeySpec.Shape.HIDDEN, KEY_FILL, null, hit = Box(b.x - k(5.0), b.y + b.height / 2, b.width + k(10.0), b.height / 2 + k(5.0))))

        val lx = listOf(95.0, 148.0, 200.0, 253.5, 306.0, 358.5, 411.0)
        val ly = listOf(584.5, 645.5, 707.0, 770.0)
        val boxed = setOf('E', 'N', 'S', 'W')
        val order = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        for (i in 0 until 28) {
            val (kk, legend) = when {
                i < 26 -> CduKey.Letter(order[i]) to Legend(listOf(order[i].toString()), k(22.0), boxed = order[i] in boxed)
                i == 26 -> CduKey.Space to Legend(listOf("SP"), k(13.0))
                else -> CduKey.Slash to Legend(listOf("/"), k(26.0))
            }
            // Keys fill seven per row: i = 26 lands at lx[5], ly[3] for SP, and i = 27 at lx[6],
            // ly[3] for the slash.
            addKey(kk, lx[i % 7], ly[i / 7], 44.0, 42.0, legend, bevel = true, ex = 4.0, ey = 8.0)
        }

        val digitX = listOf(465.0, 523.5, 582.5)
        val rows = listOf(listOf(CduKey.Digit(1), CduKey.Digit(2), CduKey.Digit(3)),
                          listOf(CduKey.Digit(4), CduKey.Digit(5), CduKey.Digit(6)),
                          listOf(CduKey.Digit(7), CduKey.Digit(8), CduKey.Digit(9)),
                          listOf(CduKey.Dot, CduKey.Digit(0), CduKey.PlusMinus))
        rows.forEachIndexed { r, row ->
            row.forEachIndexed { c, kk ->
                val legend = when (kk) {
                    CduKey.Dot -> Legend(emptyList(), 0.0, dot = true)
                    CduKey.PlusMinus -> Legend(emptyList(), 0.0, plusMinus = true)
                    else -> Legend(listOf((kk as CduKey.Digit).d.toString()), k(22.0))
                }
                addKey(kk, digitX[c], ly[r], 42.5, 42.5, legend, shape = CduKeySpec.Shape.CIRCLE, ex = 6.0, ey = 8.0)
            }
        }
    }

    /**
     * c is the key's centre. For example, c = (100, 100), s = 40×20 and ex = ey = 7 give Box(73,
     * 83, 54, 34).
     */
    private fun hit(c: Pt, s: Sz, ex: Double = k(5.0), ey: Double = k(5.0)) =
        Box(c.x - s.width / 2 - ex, c.y - s.height / 2 - ey, s.width + 2 * ex, s.height + 2 * ey)

    /**
     * Single-line legends get the larger k(12) text, while two-line ones such as DEP/ARR drop to
     * k(10.5).
     */
    private fun legendOf(lines: List<String>) =
        Legend(lines, if (lines.size == 1) k(12.0) else k(10.5))
}
