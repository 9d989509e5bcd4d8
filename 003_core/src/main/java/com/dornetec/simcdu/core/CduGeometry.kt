/*
 * Holds the panel geometry for one combination of display face, keyboard identity and grey body,
 * in 956x1468 panel coordinates unless the CJ4 body supplies its own from Cj4Layout. The
 * constructor is private, so instances come only from the companion, which builds every
 * combination once and hands them out through model(). Each instance fixes its glass, colours, row
 * and column positions and key list when it is created. The keys list is used both to draw and to
 * hit-test: control() returns the control of the first spec whose hit rect contains the tap. Every
 * keyboard colour goes through tone(), so grey mode re-tones the keys without moving them.
 */
package com.dornetec.simcdu.core

/**
 * The CDU artwork geometry. There are two display faces — LCD and CRT — and two
 * other switchable axes:
 *
 * - [keyboard]: the physical-CDU identity (B747 default / B777 / B737 / CJ4). It
 *   changes the function-key legends and, on the LCD face, whether the B737's
 *   side knob is used;
 * - [grey]: the grey-bezel body. Re-tones the bezel + keys grey; does not move
 *   the keyboard layout.
 *
 * [isCj4] selects the CJ4 body model, which takes its size, bezel, glass and keys
 * from [Cj4Layout].
 *
 * 956x1468 coords. The key rects are the hit map — taps are hit-tested against
 * exactly what is drawn, via [control].
 */
class CduGeometry private constructor(
    /** LCD panel (false = CRT). */
    val lcd: Boolean,
    val keyboard: CduKeyboard = CduKeyboard.B747,
    val grey: Boolean = keyboard.grey,
) {
    /** Horizontal offset applied to the key block. */
    var dx: Double = 0.0
        /**
         * Only this class can assign it. Values built in initializers (bigCX0, smallCX0, keys)
         * take dx as it is at construction, while the getters kneeCenter, execLight and
         * annunciators read it on every access.
         */
        private set
    /**
     * Property initializers run in declaration order, so this must come before size, glass, bezel,
     * knob and keys, which all read it.
     */
    val isCj4 = keyboard == CduKeyboard.CJ4
    val size: Sz = if (isCj4) Cj4Layout.SIZE else Sz(956.0, 1468.0)

    /** Column origins for big and small glyphs. */
    val bigCX0: Double = 175.3 + dx
    /**
     * Used by colX for non-CJ4 bodies: the big origin is for big glyphs, and the small origin for
     * small ones, 2.6 units further left.
     */
    val smallCX0: Double = 172.7 + dx
    /**
     * A Box is left, top, width and height, as expand shows, so the LCD glass spans x 145 to 797
     * and the CRT glass spans x 94 to 850.
     */
    val glass: Box = if (isCj4) Cj4Layout.GLASS else if (lcd) Box(145.0, 62.0, 652.0, 574.0) else Box(94.0, 53.0, 756.0, 606.0)

    /** Corner radius of [glass]. */
    val glassRadius: Double = if (isCj4) Cj4Layout.GLASS_RADIUS else if (lcd) 25.0 else 115.0

    /** The recessed keyboard mat; only on the non-CJ4 LCD face. */
    val mat: Box? = if (lcd && !isCj4) Box(94.0, 50.0, 757.0, 598.0) else null

    /**
     * The CJ4 grid has one more text row than the 14 used by the other bodies.
     */
    val rows: Int get() = if (isCj4) 15 else 14
    fun rowYAt(r: Int): Double = if (isCj4) Cj4Layout.rowY(r) else rowY(r)

    /**
     * For non-CJ4 bodies this is origin plus COL_PITCH times c. For example, a big glyph in column
     * 2 sits at 175.3 + 2 × 25.609 = 226.518.
     */
    fun colX(c: Int, big: Boolean = true): Double =
        if (isCj4) Cj4Layout.colX(c) else (if (big) bigCX0 else smallCX0) + COL_PITCH * c
    val colPitch: Double get() = if (isCj4) Cj4Layout.COL_PITCH else COL_PITCH
    val rowPitch: Double get() = if (isCj4) Cj4Layout.ROW_PITCH else ROW_PITCH
    val bigCap: Double get() = if (isCj4) Cj4Layout.BIG_CAP else BIG_CAP
    val smallCap: Double get() = if (isCj4) Cj4Layout.SMALL_CAP else SMALL_CAP

    /** Panel width/height ratio. */
    val aspect: Double get() = size.width / size.height

    /** Greys [t] in grey mode; every keyboard shade goes through this. */
    fun tone(t: Rgb): Rgb = if (grey) t.greyed() else t

    /** The control whose hit rect contains [at], if any. */
    fun control(at: Pt): CduControl? =
        keys.firstOrNull { it.hit.contains(at) }?.control

    /** Bezel face colour. */
    val bezel: Rgb = if (isCj4) Cj4Layout.BEZEL else if (grey) GREY_BEZEL else Rgb(172, 144, 110)

    /** Inner recessed bezel plane colour. */
    val frame: Rgb = tone(Rgb(104, 80, 56))

    /** The side brightness knob (CRT faces and the B737); those bodies have no up/down brightness keys. */
    val knob: Boolean = !isCj4 && (!lcd || keyboard == CduKeyboard.B737)

    /** The knee anchor and the EXEC light, shifted with the key block. */
    val kneeCenter: Pt get() = Pt(801.5 + dx, 723.0)
    /**
     * The Int 750 is widened to Double by the addition with dx.
     */
    val execLight: Box get() = Box(750 + dx, 774.0, 69.0, 16.0)

    /** The flanking vertical annunciator light columns. */
    val annunciators: List<Pair<Box, List<Annunciator>>> get() = listOf(
        Box(37.0, 1005.0, 36.0, 224.0) to listOf(
            Annunciator("DSPY", CduLights.DSPY, false),
            Annunciator("FAIL", CduLights.FAIL, true),
        ),
        Box(876 + dx, 1005.0, 36.0, 224.0) to listOf(
            Annunciator("MSG", CduLights.MSG, false),
            Annunciator("OFST", CduLights.OFST, false),
        ),
    )

    /** The key layout; the drawn rects double as hit rects. */
    val keys: List<CduKeySpec> = if (isCj4) Cj4Layout.keys() else buildKeys()

    /**
     * Called from the keys initializer only when the body is not CJ4. It reads knob, keyboard,
     * grey and dx, which are all declared above keys, so they are set by the time it runs. Because
     * control() takes the first match, the order of ks decides which key wins if two hit rects
     * ever overlap.
     */
    private fun buildKeys(): List<CduKeySpec> {
        val ks = mutableListOf<CduKeySpec>()

        // Builds a box centred on c that is ex wider and ey taller on each side than the drawn
        // size. For example, an LSK of 53x38 with ex 12 and ey 14 gets a 77x66 hit box.
        fun expand(c: Pt, s: Sz, ex: Double, ey: Double) =
            Box(c.x - s.width / 2 - ex, c.y - s.height / 2 - ey, s.width + 2 * ex, s.height + 2 * ey)

        // ── line-select keys ─────────────────────────────────────────────────────
        for (n in 1..6) {
            // Line-select key n is placed on display row 2n. For n = 1 the centre is 107.5 + 2 ×
            // 37.56 = 182.62, and for n = 6 it is 558.22.
            val y = lskY(n)
            val s = Sz(53.0, 38.0)
            // Each row gets a left key at x 40 and a right key at x 903, both with the same y.
            for ((left, x) in listOf(true to 40 + dx, false to 903 + dx)) {
                val c = Pt(x, y)
                ks += CduKeySpec(
                    CduControl.Key(if (left) CduKey.Lsk(n) else CduKey.Rsk(n)),
                    c, s, CduKeySpec.Shape.LSK, tone(Rgb(92, 66, 42)), null,
                    expand(c, s, 12.0, 14.0),
                )
            }
        }

        // ── function keys (four rows); legends depend on the keyboard.
        val fnX = listOf(156.5, 277.5, 399.5, 522.5, 645.5).map { it + dx }
        val fnY = listOf(729.5, 821.0, 912.5, 1004.0)
        // The CJ4 branch is needed because this when is used as an expression and must cover every
        // keyboard, even though buildKeys never runs for CJ4.
        val fnKeys = when (keyboard) {
            CduKeyboard.B747 -> listOf(
                listOf(CduKey.InitRef to listOf("INIT", "REF"), CduKey.Rte to listOf("RTE"), CduKey.DepArr to listOf("DEP", "ARR"), CduKey.Atc to listOf("ATC"), CduKey.Vnav to listOf("VNAV")),
                listOf(CduKey.Fix to listOf("FIX"), CduKey.Legs to listOf("LEGS"), CduKey.Hold to listOf("HOLD"), CduKey.FmcComm to listOf("FMC", "COMM"), CduKey.Prog to listOf("PROG")),
                listOf(CduKey.Menu to listOf("MENU"), CduKey.NavRad to listOf("NAV", "RAD")),
                listOf(CduKey.PrevPage to listOf("PREV", "PAGE"), CduKey.NextPage to listOf("NEXT", "PAGE")),
            )
            CduKeyboard.B777 -> listOf(
                listOf(CduKey.InitRef to listOf("INIT", "REF"), CduKey.Rte to listOf("RTE"), CduKey.DepArr to listOf("DEP", "ARR"), CduKey.Altn to listOf("ALTN"), CduKey.Vnav to listOf("VNAV")),
                listOf(CduKey.Fix to listOf("FIX"), CduKey.Legs to listOf("LEGS"), CduKey.Hold to listOf("HOLD"), CduKey.FmcComm to listOf("FMC", "COMM"), CduKey.Prog to listOf("PROG")),
                listOf(CduKey.Menu to listOf("MENU"), CduKey.NavRad to listOf("NAV", "RAD")),
                listOf(CduKey.PrevPage to listOf("PREV", "PAGE"), CduKey.NextPage to listOf("NEXT", "PAGE")),
            )
            CduKeyboard.B737, CduKeyboard.CJ4 -> listOf(
                listOf(CduKey.InitRef to listOf("INIT", "REF"), CduKey.Rte to listOf("RTE"), CduKey.Clb to listOf("CLB"), CduKey.Crz to listOf("CRZ"), CduKey.Des to listOf("DES")),
                listOf(CduKey.Menu to listOf("MENU"), CduKey.Legs to listOf("LEGS"), CduKey.DepArr to listOf("DEP", "ARR"), CduKey.Hold to listOf("HOLD"), CduKey.Prog to listOf("PROG")),
                listOf(CduKey.N1Limit to listOf("N1", "LIMIT"), CduKey.Fix to listOf("FIX")),
                listOf(CduKey.PrevPage to listOf("PREV", "PAGE"), CduKey.NextPage to listOf("NEXT", "PAGE")),
            )
        }
        // r picks the y from fnY and c picks the x from fnX. The two short rows therefore use only
        // the first two columns, at x 156.5 and 277.5.
        fnKeys.forEachIndexed { r, row ->
            row.forEachIndexed { c, (key, lines) ->
                val ctr = Pt(fnX[c], fnY[r])
                val s = Sz(99.0, 65.0)
                ks += CduKeySpec(CduControl.Key(key), ctr, s, CduKeySpec.Shape.RECT, tone(Rgb(65, 49, 36)), Legend(lines, 19.5, spread = -1.5), expand(ctr, s, 10.0, 12.0))
            }
        }

        // ── EXEC (right of the function area).
        val execS = Sz(90.0, 48.0)
        // This y puts the bottom edge of EXEC level with the bottom edge of the second function
        // row: 821 + 32.5 − 24 = 829.5, and 829.5 + 24 = 853.5.
        val execC = Pt(786.0, fnY[1] + 32.5 - execS.height / 2)
        ks += CduKeySpec(CduControl.Key(CduKey.Exec), execC, execS, CduKeySpec.Shape.RECT, tone(Rgb(65, 49, 36)), Legend(listOf("EXEC"), 19.5, spread = -1.5), expand(execC, execS, 16.0, 14.0))

        // ── brightness: without a knob, the left/right halves of a hidden target
        //    step it down/up; otherwise the knob itself is the target.
        if (!knob) {
            // These are the two halves of one hidden 112x60 target; each half's hit box is widened
            // by 10 on its outer sides.
            val c = Pt(783.0, 711.5)
            val s = Sz(112.0, 60.0)
            // The down half runs from x 717 to 783 and from y 671.5 to 751.5.
            ks += CduKeySpec(CduControl.BrtDown, c, s, CduKeySpec.Shape.HIDDEN, Rgb(65, 49, 36), null, Box(c.x - s.width / 2 - 10, c.y - s.height / 2 - 10, s.width / 2 + 10, s.height + 20))
            // The up half starts at x 783, where the down half ends. If a tap on that shared edge
            // matches both, BrtDown wins because it was added first.
            ks += CduKeySpec(CduControl.BrtUp, c, s, CduKeySpec.Shape.HIDDEN, Rgb(65, 49, 36), null, Box(c.x, c.y - s.height / 2 - 10, s.width / 2 + 10, s.height + 20))
        } else {
            // This is the same centre as kneeCenter, so the knob's target sits on the knee anchor.
            val c = Pt(801.5 + dx, 723.0)
            val s = Sz(64.0, 64.0)
            ks += CduKeySpec(CduControl.Knob, c, s, CduKeySpec.Shape.HIDDEN, Rgb(240, 236, 226), null, expand(c, s, 16.0, 16.0))
        }

        // ── A-Z, then SP, DEL, / and CLR: 6 rows x 5 columns; E/N/S/W legends are boxed.
        val letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val boxed = setOf('E', 'N', 'S', 'W')
        // i 0 to 25 are A to Z, and slots 26 to 29 are SP, DEL, / and CLR. Row is i / 5 and column
        // is i % 5, so DEL (i = 27) falls in row 5, column 2, centred at (613.5, 1378).
        for (i in 0 until 30) {
            val r = i / 5;    val c = i % 5
            // The 94 column pitch is larger than the 92-wide hit box, and the 90.6 row pitch is
            // larger than the 88-tall hit box, so neighbouring letter hit boxes leave a gap.
            val ctr = Pt(425.5 + 94 * c + dx, 925 + 90.6 * r)
            val s = Sz(66.0, 64.0)
            val (key, legend) = when {
                // letters[i] is safe because this branch covers only i below 26, the length of
                // letters.
                i < 26 -> CduKey.Letter(letters[i]) to Legend(listOf(letters[i].toString()), 32.5, spread = -1.0, boxed = letters[i] in boxed)
                i == 26 -> CduKey.Space to Legend(listOf("SP"), 28.0, 0.84, -2.5)
                i == 27 -> CduKey.Del to Legend(listOf("DEL"), 28.0, 0.82, -2.5)
                i == 28 -> CduKey.Slash to Legend(listOf("/"), 29.0, spread = -2.5)
                else -> CduKey.Clr to Legend(listOf("CLR"), 28.0, 0.82, -2.5)
            }
            // Within buildKeys, only the letter block passes bevel = true.
            ks += CduKeySpec(CduControl.Key(key), ctr, s, CduKeySpec.Shape.RECT, tone(Rgb(82, 64, 47)), legend, expand(ctr, s, 13.0, 12.0), bevel = true)
        }

        // ── numpad: 4 rows x 3 columns of circular caps.
        val digits = listOf(
            listOf(CduKey.Digit(1) to "1", CduKey.Digit(2) to "2", CduKey.Digit(3) to "3"),
            listOf(CduKey.Digit(4) to "4", CduKey.Digit(5) to "5", CduKey.Digit(6) to "6"),
            listOf(CduKey.Digit(7) to "7", CduKey.Digit(8) to "8", CduKey.Digit(9) to "9"),
            listOf(CduKey.Dot to ".", CduKey.Digit(0) to "0", CduKey.PlusMinus to "+/-"),
        )
        // Digits run 1 to 9 top-down, and the bottom row is dot, 0 and +/-. For example, r = 3, c
        // = 2 gives the +/- key centred at (329, 1380).
        for (r in 0..3) for (c in 0..2) {
            val (key, label) = digits[r][c]
            val ctr = Pt(145.0 + 92 * c + dx, 1107.0 + 91 * r)
            val s = Sz(64.0, 64.0)
            // The dot and +/- keys carry no text lines and size 0.0; they are drawn from the dot
            // and plusMinus flags.
            val legend = when (label) {
                "." -> Legend(emptyList(), 0.0, spread = 3.0, dot = true)
                "+/-" -> Legend(emptyList(), 0.0, plusMinus = true)
                else -> Legend(listOf(label), 32.5, spread = 0.0)
            }
            ks += CduKeySpec(CduControl.Key(key), ctr, s, CduKeySpec.Shape.CIRCLE, tone(Rgb(84, 66, 50)), legend, expand(ctr, s, 13.0, 12.0))
        }

        return ks
    }

    companion object {
        /**
         * These are used by the non-CJ4 bodies; CJ4 reads its pitches and cap sizes from Cj4Layout
         * through the getters above.
         */
        const val COL_PITCH = 25.609
        const val ROW_PITCH = 37.56
        const val BIG_CAP = 32.0
        const val SMALL_CAP = 25.0

        /** Centre y of display row [r]. */
        fun rowY(r: Int): Double = 107.5 + ROW_PITCH * r

        /** Line-select key [n] sits on display row 2n. */
        fun lskY(n: Int): Double = rowY(2 * n)

        val LCD = CduGeometry(lcd = true)
        val CRT = CduGeometry(lcd = false)

        /**
         * The map is built on the first model() call. It has an entry for every face, keyboard and
         * grey value, so getValue in model() always finds one.
         */
        private val all: Map<Triple<Boolean, CduKeyboard, Boolean>, CduGeometry> by lazy {
            buildMap {
                for (lcd in listOf(true, false)) for (keyboard in CduKeyboard.entries) for (grey in listOf(true, false))
                    // The B747 non-grey cases reuse the shared LCD and CRT instances; every other
                    // combination gets its own new geometry.
                    put(Triple(lcd, keyboard, grey), when {
                        // The order of the checks matters: the second case gives CRT only because
                        // the LCD B747 case has already been matched here.
                        keyboard == CduKeyboard.B747 && !grey && lcd -> LCD
                        keyboard == CduKeyboard.B747 && !grey -> CRT
                        else -> CduGeometry(lcd, keyboard, grey)
                    })
            }
        }

        /** The geometry for the given face, keyboard and body tone. */
        fun model(lcd: Boolean, keyboard: CduKeyboard = CduKeyboard.B747, grey: Boolean = keyboard.grey): CduGeometry =
            all.getValue(Triple(lcd, keyboard, grey))
    }
}
