/*
 * Keeps the helper's setup choices in a per-user java.util.prefs node, holding most of them in
 * Compose MutableState that is filled from the store once, when the object is built. Each
 * persisted property goes through the Pref delegate, made by the int, bool or enum factories. On a
 * real change Pref writes the store, flushes it and then calls onChange. Properties without a
 * delegate are plain in-memory fields that start at their defaults on every new instance. With a
 * null store everything runs from memory only, and syncStamps sits outside the snapshot state.
 */
package com.dornetec.simcdu.helper

import androidx.compose.runtime.mutableStateOf
import com.dornetec.simcdu.core.BacklightColour
import com.dornetec.simcdu.core.BrightnessMode
import com.dornetec.simcdu.core.CduModel
import com.dornetec.simcdu.core.CduSide
import com.dornetec.simcdu.core.ClickStyle
import com.dornetec.simcdu.core.ComPanels
import com.dornetec.simcdu.core.KeyFont
import com.dornetec.simcdu.core.LightingMode
import com.dornetec.simcdu.core.RadioDisplay
import com.dornetec.simcdu.core.ScreenFont
import com.dornetec.simcdu.core.ScreenStyle
import com.dornetec.simcdu.core.ScreenWeight
import com.dornetec.simcdu.core.SetupSettings
import com.dornetec.simcdu.core.Simulator
import com.dornetec.simcdu.core.SwitchVisibility
import com.dornetec.simcdu.core.UnitColour
import com.dornetec.simcdu.core.UnitSize
import java.util.prefs.Preferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Persists the [SetupSettings] properties in [java.util.prefs.Preferences].
 *
 * Most persisted properties are backed by a MutableState, so reading them from a
 * Compose view creates snapshot dependencies, and setting one persists the value.
 *
 * [syncStamps] stays raw java.util.prefs, off the snapshot system.
 */
class HelperSettings(
    private val store: Preferences? = Preferences.userRoot().node("com/dornetec/simcdu/helper")
) : SetupSettings {

    /**
     * These connection fields are not persisted, so a new instance always starts from these
     * values.
     */
    override var host: String = ""
    override var port: Int = 10847
    override var simulator: Simulator = Simulator.HELPER
    override var autoConnect: Boolean = false
    override val demoMode: Boolean = false
    override var recentHosts: List<String> = emptyList()

    /**
     * Enum settings are stored by constant name. If a stored name matches no constant, enumValueOf
     * throws, and Pref's runCatching turns that into the default given here.
     */
    override var style: ScreenStyle by enum("style", ScreenStyle.AUTO)

    override var cduModel: CduModel by enum("cduModel", CduModel.AUTO)

    override var unitColour: UnitColour by enum("unitColour", UnitColour.AUTO)
    override var crtTint by int("crtTint", 0)
    override var lcdTint by int("lcdTint", 0)
    override var crtGlow by int("crtGlow", 3)
    override var screenFont: ScreenFont by enum("screenFont", ScreenFont.PSX)
    override var screenWeight: ScreenWeight by enum("screenWeight", ScreenWeight.REGULAR)

    override var keyFont: KeyFont by enum("keyFont", KeyFont.VECTOR)

    override var brightnessMode: BrightnessMode by enum("brightnessMode", BrightnessMode.STANDALONE)
    override var localBrightness by int("localBrightness", 4713)
    override var lightingMode: LightingMode by enum("lightingMode", LightingMode.BRIGHT)
    override var backlightColour: BacklightColour by enum("backlightColour", BacklightColour.ORIGINAL)
    override var ngLights by bool("ngLights", false)

    /**
     * Plain field, not written to the store.
     */
    override var unitSize: UnitSize = UnitSize.MAXIMUM

    override var dualOnWide by bool("dualOnWide", true)
    /** Which side the second CDU takes. */
    override var secondSide: CduSide by enum("secondSide", CduSide.RIGHT)
    override var secondCom by bool("secondCom", false)

    /**
     * Persisted like the overrides, but not part of SetupSettings.
     */
    var cj4Both by bool("cj4Both", true)

    /** Stored count, passed through [ComPanels] validation on read. */
    override var comPanels by Pref("comPanels", 2,
        { p, d -> com.dornetec.simcdu.core.ComPanels.valid(p.getInt("comPanels", d)) },
        { p, v -> p.putInt("comPanels", v) })

    override var knobSwipe by bool("knobSwipe", true)

    override var radioDisplay: RadioDisplay by enum("radioDisplay", RadioDisplay.WHITE)

    override var touchHighlight by bool("touchHighlight", true)

    /**
     * This field and the three below are in memory only.
     */
    override var screenStandby: Int = 0

    override var switchVisibility: SwitchVisibility = SwitchVisibility.ALWAYS

    override var swipeForSelector: Boolean = false

    override var haptics: Boolean = false

    override var clickOn by bool("clickOn", true)
    override var clickStyle: ClickStyle by enum("clickStyle", ClickStyle.DEFAULT)
    /** Switch-click volume, clamped to 0..100 on read. */
    override var clickLevel by Pref("clickLevel", 100,
        { p, d -> p.getInt("clickLevel", d).coerceIn(0, 100) },
        { p, v -> p.putInt("clickLevel", v) })

    override var alwaysOnTop by bool("alwaysOnTop", false)
    /**
     * These window and bar settings are persisted but not part of SetupSettings, so they are read
     * only through this class.
     */
    var startMinimized by bool("startMinimized", false)
    var showStatusBar by bool("showStatusBar", true)
    var showTitleBar by bool("showTitleBar", true)
    var winX by int("winX", 0)
    var winY by int("winY", 0)
    var winW by int("winW", 0)
    var winH by int("winH", 0)
    var winMaximized by bool("winMaximized", false)

    /** Local target: [firstCom] selects the COM panel, otherwise [unit] names the CDU side. */
    var unit: CduSide by enum("unit", CduSide.LEFT)
    var firstCom by bool("firstCom", false)

    /**
     * "COM" in any letter case sets firstCom and leaves unit unchanged. Any other code is
     * upper-cased and passed to CduSide.fromCode. A null result changes nothing, and a side sets
     * unit and clears firstCom. Each assignment persists on its own and fires onChange separately.
     */
    fun pick(code: String) {
        if (code.equals("COM", ignoreCase = true)) {
            firstCom = true
        } else {
            CduSide.fromCode(code.uppercase())?.let { unit = it; firstCom = false }
        }
    }

    /**
     * Stored as raw `Preferences`, not through the [mutableStateOf]-backed [Pref],
     * so it takes no part in snapshot tracking. Falls back to [memoryStamps] when
     * there is no store.
     */
    var syncStamps: String
        get() = store?.get("syncStamps", "") ?: memoryStamps
        set(v) {
            // The getter reads memoryStamps only when store is null, so with a store this copy is
            // never read back.
            memoryStamps = v
            store?.run {
                // Unlike Pref, this setter writes even when the value is unchanged and never calls
                // onChange.
                put("syncStamps", v)
                // A failed flush is ignored.
                runCatching { flush() }
            }
        }

    /** In-memory backing for [syncStamps] when there is no store; lost on restart. */
    private var memoryStamps = ""

    /** Called after a persisted setting changes. */
    @Volatile var onChange: () -> Unit = {}

    /** Preference-backed delegate whose value lives in a MutableState. */
    private inner class Pref<T>(
        private val key: String,
        initial: T,
        read: (Preferences, T) -> T,
        private val write: (Preferences, T) -> Unit
    ) : ReadWriteProperty<Any?, T> {
        /**
         * The store is read once, at construction, so later changes made directly to the node are
         * not seen. A read that throws falls back to initial.
         */
        private val state = mutableStateOf(store?.let { runCatching { read(it, initial) }.getOrNull() } ?: initial)
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // Setting an equal value returns here, with no write, no flush and no onChange.
            if (state.value == value) return
            state.value = value
            // The flush result is discarded. onChange fires after both the state and the store are
            // updated, and it fires even when there is no store.
            store?.let { write(it, value); runCatching { it.flush() } }
            onChange()
        }
    }

    private fun int(key: String, default: Int) = Pref(key, default,
        { p, d -> p.getInt(key, d) }, { p, v -> p.putInt(key, v) })

    private fun bool(key: String, default: Boolean) = Pref(key, default,
        { p, d -> p.getBoolean(key, d) }, { p, v -> p.putBoolean(key, v) })

    /**
     * The function is inline with a reified type so that enumValueOf can resolve E at each call
     * site.
     */
    private inline fun <reified E : Enum<E>> enum(key: String, default: E) =
        Pref(key, default,
            { p, d -> enumValueOf<E>(p.get(key, d.name)) },
            { p, v -> p.put(key, v.name) })

}
