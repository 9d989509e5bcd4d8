/*
 * Checks the text protocol between a CDU and the bridge. It covers the wire ID of each key in both
 * directions, the key lines and how they parse, the lights written by name, and the decoder that
 * turns bridge lines into PSX messages and aircraft info.
 */
package com.dornetec.simcdu.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ProtocolTest {
    @Test
    fun everyKeyRoundTripsThroughItsWireId() {
        // All 83 keys must have distinct wire IDs, each of which maps back to its own key.
        assertEquals(83, ALL_CDU_KEYS.size)
        assertEquals(ALL_CDU_KEYS.size, ALL_CDU_KEYS.map { it.wireId }.toSet().size)
        for (k in ALL_CDU_KEYS) assertEquals(k, CduKey.fromWireId(k.wireId))
        assertNull(CduKey.fromWireId("NOPE"))
    }

    @Test
    fun keyLinesParseBackAndMalformedOnesAreRefused() {
        // The format is "key", the side letter, the wire ID and down or up.
        val line = SimCdu.keyLine(CduSide.LEFT, CduKey.Rsk(5), true)
        assertEquals("key L R5 down", line)
        assertEquals(SimCdu.KeyEvent(CduSide.LEFT, CduKey.Rsk(5), true), SimCdu.parseKey(line))
        assertNull(SimCdu.parseKey("key L R5 sideways"))
        // A doubled space, a side letter that doesn't exist or a state that is neither down nor up
        // gives null.
        assertNull(SimCdu.parseKey("key  L R5 down"))
        assertNull(SimCdu.parseKey("key X R5 down"))
    }

    @Test
    fun lightsGoOnTheWireByName() {
        val l = CduLights(CduLights.EXEC.bits or CduLights.MSG.bits)
        assertEquals("EXEC,MSG", SimCdu.lightsToWire(l))
        assertEquals(l, SimCdu.lightsFromWire("EXEC,MSG"))
        // No lights go out as "-", and an unknown name reads back as no lights at all.
        assertEquals("-", SimCdu.lightsToWire(CduLights(0)))
        assertEquals(CduLights(0), SimCdu.lightsFromWire("BOGUS"))
    }

    @Test
    fun decoderTurnsBridgeLinesIntoPsxState() {
        val d = SimCduDecoder()
        val msgs = d.decode(SimCdu.textLine(CduSide.LEFT, 0, "  IDENT"))
        // A text line for the left side comes back as the Qs message for that side's row 0, with
        // its text unchanged.
        assertEquals(listOf<PsxMessage>(PsxMessage.Qs(CduSide.LEFT.textQs(0), "  IDENT")), msgs)
        d.decode("aircraft B738")
        assertEquals("B738", d.info.aircraft)
    }
}
