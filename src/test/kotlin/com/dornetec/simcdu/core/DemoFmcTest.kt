/*
 * Drives a DemoFmc through taps on the centre unit and checks both the rows it shows and the
 * values it publishes. The two maps keep the last text and number handed to its two callbacks,
 * keyed by index, so a test can compare what was published with what the FMC reports through
 * lines.
 */
package com.dornetec.simcdu.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DemoFmcTest {
    private val qs = HashMap<Int, String>()
    private val qi = HashMap<Int, Int>()
    /**
     * start(false) runs as the field is built, so every test begins with a running FMC.
     */
    private val fmc = DemoFmc({ i, s -> qs[i] = s }, { i, v -> qi[i] = v }).also { it.start(false) }

    private fun tap(k: CduKey, side: CduSide = CduSide.CENTER) { fmc.press(k, side); fmc.release(k, side) }

    @Test
    fun demoFmcPublishesItsFirstPagesAndAnswersKeys() {
        assertTrue(fmc.lines(CduSide.CENTER)[0].contains("MENU"))
        // The published text for row 0 is built into a one-row screen and compared with the FMC's
        // own row 0, with trailing blanks ignored on both sides.
        assertEquals(fmc.lines(CduSide.CENTER)[0].trimEnd(), qs[CduSide.CENTER.textQs(0)]?.let { CduScreen.build(listOf(it), listOf(""), true).lines()[0].trimEnd() })
        tap(CduKey.Lsk(1))
        assertTrue(fmc.lines(CduSide.CENTER)[0].contains("INIT/REF INDEX"))
        tap(CduKey.Lsk(1))
        assertTrue(fmc.lines(CduSide.CENTER)[0].contains("IDENT"))
    }

    @Test
    fun scratchpadTypingAndClearing() {
        tap(CduKey.Letter('A')); tap(CduKey.Digit(1))
        assertEquals("A1", fmc.lines(CduSide.CENTER)[13].trim())
        tap(CduKey.Clr)
        assertEquals("A", fmc.lines(CduSide.CENTER)[13].trim())
        // holdClear between press and release empties the whole scratchpad, where the plain tap
        // above removed only the last character.
        fmc.press(CduKey.Clr, CduSide.CENTER); fmc.holdClear(CduSide.CENTER); fmc.release(CduKey.Clr, CduSide.CENTER)
        assertEquals("", fmc.lines(CduSide.CENTER)[13].trim())
    }
}
