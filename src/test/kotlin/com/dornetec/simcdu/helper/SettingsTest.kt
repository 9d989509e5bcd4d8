/*
 * Checks the desktop helper from several sides. It covers HelperSettings kept in Preferences and
 * its per-addon and per-aircraft profiles, and the setup pages reached through the CDU. It also
 * covers the Escape order in full screen, the settings panel in a headless snapshot, and the
 * synthesized key clicks. Each test gets a fresh Preferences node and a coroutine scope for
 * SetupPages, and cleanUp removes the node and cancels the scope.
 */
package com.dornetec.simcdu.helper

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.dornetec.simcdu.core.ClickStyle
import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.KeySoundSynth
import com.dornetec.simcdu.core.ScreenFont
import com.dornetec.simcdu.core.ScreenStyle
import com.dornetec.simcdu.core.SettingsScope
import com.dornetec.simcdu.core.SetupPages
import com.dornetec.simcdu.core.lines
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.util.prefs.Preferences
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class SettingsTest {
    /**
     * The nanoTime suffix gives each test its own node, so stored values from one test can't reach
     * another.
     */
    private val node = Preferences.userRoot().node("settings-test-${System.nanoTime()}")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun cleanUp() { scope.cancel(); node.removeNode() }

    @Test
    fun aSettingSurvivesARestart() {
        // A second HelperSettings on the same node stands in for a restart. It must read what the
        // first one wrote.
        HelperSettings(node).apply { screenFont = ScreenFont.PLEX; winW = 700; alwaysOnTop = true }
        val again = HelperSettings(node)
        assertEquals(ScreenFont.PLEX, again.screenFont)
        assertEquals(700, again.winW)
        assertTrue(again.alwaysOnTop)
    }

    @Test
    fun scopeSwitchKeepsTwoProfilesApartAndGlobalComesBack() {
        val s = HelperSettings(node)
        s.style = ScreenStyle.LEGACY
        s.settingsScope = SettingsScope.ADDON
        // In ADDON scope the profile is named by the addon alone, and the model is ignored.
        val pmdg = s.profileFor("PMDG 737", "737-800")!!
        val zibo = s.profileFor("Zibo 737", null)!!
        assertEquals("PMDG 737", pmdg)
        s.activate(pmdg); s.style = ScreenStyle.NG
        s.activate(zibo)
        // A profile used for the first time keeps the values on show, here NG from the pmdg
        // profile.
        assertEquals(ScreenStyle.NG, s.style)          // a new profile starts from what was shown
        s.style = ScreenStyle.AUTO
        s.activate(pmdg)
        assertEquals(ScreenStyle.NG, s.style)
        s.settingsScope = SettingsScope.AIRCRAFT
        // In AIRCRAFT scope the name joins the addon and the model with " · ".
        assertEquals("PMDG 737 · 737-800", s.profileFor("PMDG 737", "737-800"))
        s.settingsScope = SettingsScope.GLOBAL
        s.activate(s.profileFor("PMDG 737", "737-800")!!)
        // Back in GLOBAL scope the global values return: LEGACY, set before any profile was
        // active.
        assertEquals(ScreenStyle.LEGACY, s.style)
        // The active profile is remembered across a restart.
        s.activate(zibo)
        // A fresh HelperSettings reads zibo's AUTO, because the last activated profile is stored.
        assertEquals(ScreenStyle.AUTO, HelperSettings(node).style)
    }

    @Test
    fun appSettingsOnASimMenuAndAHeldInitRefOpenTheSetupPages() {
        var state = AircraftState()
        // The adapter starts in demo. Each new state it delivers replaces the state variable that
        // HelperCdu reads through its lambda.
        val adapter = SwitchingAdapter(DemoAdapter(), startInDemo = true)
        adapter.start { state = it }
        try {
            val settings = HelperSettings(node)
            val cdu = HelperCdu(settings, SetupPages(scope, desktop = true), adapter, { state })
            val left = CduSide.LEFT
            fun click(k: CduKey) { cdu.press(k, left); cdu.release(k, left) }
            fun shown() = cdu.drawState(left, state)!!.screen.lines().joinToString("\n")
            eventually { state.units[left] != null }
            click(CduKey.Menu)
            eventually { shown().contains("APP SETTINGS>") }
            // RSK6 picks the APP SETTINGS> line on the sim's MENU page.
            click(CduKey.Rsk(6))
            assertTrue(cdu.setup.isOpen(left))
            // The setup page is drawn instead of the sim's, and its line keys change settings.
            assertTrue(shown().lines()[0].contains("SCREEN"))
            click(CduKey.Lsk(4))
            assertEquals(ScreenFont.B612, settings.screenFont)
            click(CduKey.Menu)
            // MENU is a mode key, so it closes setup.
            assertFalse(cdu.setup.isOpen(left))

            cdu.press(CduKey.InitRef, left)
            // 1300 ms is past the hold time: SetupPagesTest shows that 500 ms does not open setup,
            // while 1100 ms does.
            Thread.sleep(1300)
            cdu.release(CduKey.InitRef, left)
            assertTrue(cdu.setup.isOpen(left))
        } finally { adapter.stop() }
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun escClosesTheSettingsBeforeLeavingFullScreen() {
        val ui = WindowUiState()
        val typed = mutableListOf<CduKey>()
        // Only key presses are recorded, so the list shows which keys reached the CDU.
        val keys = FullScreenKeyHandler(ui, KeyboardInput { k, down -> if (down) typed += k })
        fun key(k: Key, ch: Char = '\u0000') = keys.handle(KeyEvent(k, KeyEventType.KeyDown, ch.code))
        key(Key.F11)
        assertTrue(ui.fullScreen)
        ui.settingsOpen = true
        // The first Escape closes only the settings. Full screen stays until the second Escape.
        key(Key.Escape)
        assertFalse(ui.settingsOpen); assertTrue(ui.fullScreen)
        key(Key.Escape)
        assertFalse(ui.fullScreen)
        key(Key.A, 'a')
        // Outside those keys, a typed 'a' reaches the CDU as the letter A.
        assertEquals(listOf<CduKey>(CduKey.Letter('A')), typed)
    }

    @Test
    fun settingsPanelShowsInTheSnapshot() {
        val dir = Files.createTempDirectory("panel").toFile()
        try {
            val plain = File(dir, "plain.png"); val open = File(dir, "open.png")
            main(arrayOf("--snapshot", plain.path, "--size", "560x900"))
            main(arrayOf("--snapshot", open.path, "--size", "560x900", "--settings"))
            val a = ImageIO.read(plain); val b = ImageIO.read(open)
            // Every tenth row of the middle column of the 560-pixel-wide window is sampled, which
            // is 90 samples. More than 30 must differ once the panel is drawn.
            val differ = (0 until 900 step 10).count { y -> a.getRGB(280, y) != b.getRGB(280, y) }
            assertTrue(differ > 30, "the panel covers the window: $differ rows differ")
        } finally { dir.deleteRecursively() }
    }

    @Test
    fun eachClickStyleHasItsSoundAtTheRateAsked() {
        for (style in ClickStyle.entries) {
            val down = KeySoundSynth.render(style, false, 0, 48_000)
            // Each click must have samples, stay within ±1 and have at least one sample above
            // 0.05.
            assertTrue(down.isNotEmpty() && down.all { abs(it) <= 1f } && down.any { abs(it) > 0.05f }, "$style")
            val half = KeySoundSynth.render(style, false, 0, 24_000)
            // Half the sample rate must give about half the samples, within a twentieth of the
            // full-rate length.
            assertTrue(abs(half.size * 2 - down.size) <= down.size / 20, "$style at half the rate")
            // The two values of the second argument must give different sounds.
            assertNotEquals(down.toList(), KeySoundSynth.render(style, true, 0, 48_000).toList())
        }
        assertTrue(KeySoundSynth.renderDetent(0, 48_000).any { abs(it) > 0.05f })
    }

    @Test
    fun withoutAnAudioLineTheClicksSayWhyAndGoOn() {
        val err = ByteArrayOutputStream()
        val old = System.err
        System.setErr(PrintStream(err, true))
        try {
            val feedback = DesktopKeyFeedback({ true }, { ClickStyle.COCKPIT }, { 100 })
            feedback.key(true); feedback.detent(2)
            // When no audio output can be had, the reason goes to standard error. The later key
            // call must then go on without throwing.
            eventually { err.toString().contains("No audio output for the key clicks") }
            feedback.key(false)
        } finally { System.setErr(old) }
    }
}
