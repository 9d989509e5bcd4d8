/*
 * Exercises SettingsSync with in-memory settings, a stored stamp of 500 for style, and a clock the
 * test sets. Two lists capture each persisted stamp map and each line sent. A record reads
 * "setting <name> <value> <stamp>". receive weighs the record's stamp against the stored one,
 * while localChanges stamps local edits and sends them.
 */
package com.dornetec.simcdu.core

import kotlin.test.Test
import kotlin.test.assertEquals

class SettingsSyncTest {
    private var now = 1000L
    private val settings = MemorySettings()
    private val persisted = mutableListOf<Map<String, Long>>()
    private val sent = mutableListOf<String>()
    private val sync = SettingsSync(settings, mapOf("style" to 500L), persist = { persisted += it }, clock = { now })
        .also { it.send = { l -> sent += l } }

    @Test
    fun newerRecordWinsOlderIsAnsweredWithOurs() {
        // Stamp 600 is newer than the stored 500, so the value is applied and the new stamp is
        // persisted.
        assertEquals(SettingsSync.Result.Applied("setting style ng 600"), sync.receive("setting style ng 600", false))
        assertEquals(ScreenStyle.NG, settings.style)
        assertEquals(mapOf("style" to 600L), persisted.last())

        // Stamp 599 is older than the stored 600, so the setting stays and the answer is our own
        // record.
        assertEquals(SettingsSync.Result.Reply("setting style ng 600"), sync.receive("setting style legacy 599", false))
        assertEquals(ScreenStyle.NG, settings.style)
        // A tie is adopted only when asked to.
        assertEquals(SettingsSync.Result.Reply("setting style ng 600"), sync.receive("setting style legacy 600", false))
        assertEquals(SettingsSync.Result.Applied("setting style legacy 600"), sync.receive("setting style legacy 600", true))
    }

    @Test
    fun refusedAndMalformedRecordsChangeNothing() {
        // In order: a refused crttint value, an unknown style value, a missing stamp and an
        // unknown setting name. Each gives Nothing.
        assertEquals(SettingsSync.Result.Nothing, sync.receive("setting crttint 30 9999", false))
        assertEquals(SettingsSync.Result.Nothing, sync.receive("setting style bogus 9999", false))
        assertEquals(SettingsSync.Result.Nothing, sync.receive("setting style ng", false))
        assertEquals(SettingsSync.Result.Nothing, sync.receive("setting nosuch 1 9999", false))
        assertEquals(0, settings.crtTint)
        assertEquals(ScreenStyle.AUTO, settings.style)
    }

    @Test
    fun localChangeIsStampedAboveTheLastStampAndSent() {
        now = 100L   // the clock is behind the stored stamp
        settings.style = ScreenStyle.LEGACY
        sync.localChanges()
        // The stamp is 501, one above the stored 500, and not the clock's 100.
        assertEquals(listOf("setting style legacy 501"), sent)
        assertEquals(501L, persisted.last()["style"])
        sync.localChanges()
        // The second localChanges found nothing new, so nothing more was sent.
        assertEquals(1, sent.size)
        // Decoding skips the malformed ",bad" entry and keeps both good stamps.
        assertEquals(mapOf("style" to 501L, "model" to 7L), SettingsSync.decodeStamps(SettingsSync.encodeStamps(mapOf("style" to 501L, "model" to 7L)) + ",bad"))
    }
}
