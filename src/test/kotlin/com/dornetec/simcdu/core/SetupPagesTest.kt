package com.dornetec.simcdu.core

import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SetupPagesTest {
    private val settings = MemorySettings()
    private val ctx = SetupContext(settings, lcd = true)
    private val side = CduSide.LEFT

    private fun SetupPages.type(vararg keys: CduKey) = keys.forEach { press(it, side, ctx); release(it, side) }

    @Test
    fun heldInitRefOpensSetupAndLineKeysChangeSettings() = runTest {
        val pages = SetupPages(backgroundScope, desktop = true)
        pages.initRefDown(side)
        advanceTimeBy(500); runCurrent()
        assertFalse(pages.isOpen(side))
        assertTrue(pages.showsHint(side))
        advanceTimeBy(600); runCurrent()
        assertTrue(pages.isOpen(side))
        assertTrue(pages.screen(side, true, ctx).lines()[0].contains("SCREEN"))

        // LSK4 on SCREEN steps the font; a typed name picks one directly.
        pages.type(CduKey.Lsk(4))
        assertEquals(ScreenFont.PLEX, settings.screenFont)
        pages.type(CduKey.Letter('P'), CduKey.Letter('S'), CduKey.Letter('X'), CduKey.Lsk(4))
        assertEquals(ScreenFont.PSX, settings.screenFont)

        // NEXT PAGE cycles to MODEL; a mode key closes setup and is not swallowed.
        pages.type(CduKey.NextPage)
        assertTrue(pages.screen(side, true, ctx).lines()[0].contains("MODEL"))
        assertFalse(pages.press(CduKey.Legs, side, ctx))
        assertFalse(pages.isOpen(side))
    }

    @Test
    fun refusedEntryShowsItsMessageAndKeepsTheSetting() = runTest {
        val pages = SetupPages(backgroundScope, desktop = true)
        pages.open(side)
        pages.type(CduKey.Letter('Q'), CduKey.Lsk(4))
        assertEquals(ScreenFont.B612, settings.screenFont)
        assertTrue(pages.screen(side, true, ctx).lines()[CduScreen.SCRATCHPAD_ROW].contains("INVALID ENTRY"))
        // The refused text goes with setup: CONNECT TO SIM on the OFFLINE page then connects.
        pages.close(side)
        var connects = 0
        settings.host = "127.0.0.1"
        assertTrue(pages.pressOffline(CduKey.Rsk(4), side, ctx.copy(connect = { connects++ })))
        assertEquals(1, connects)
        // A quick INIT REF tap never opens setup.
        pages.initRefDown(side); advanceTimeBy(100); pages.initRefUp(side); advanceTimeBy(2000); runCurrent()
        assertFalse(pages.isOpen(side))
    }
}
