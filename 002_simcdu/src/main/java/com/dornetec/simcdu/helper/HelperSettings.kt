/*
 * Keeps the app's settings as Compose state and persists them through `java.util.prefs`. Each
 * delegated property is a `Pref` that registers itself in `prefs`. On construction it takes its
 * value from its home node first, then from the global node, then from its default. A setter
 * writes to the home node, flushes it and fires `onChange`. `activate` swaps the node behind every
 * scoped `Pref` at once. Plain fields without a delegate are held in memory only and never fire
 * `onChange`.
 */
package com.dornetec.simcdu.helper

import androidx.compose.runtime.mutableStateOf
import com.dornetec.simcdu.core.BacklightColour
import com.dornetec.simcdu.core.BrightnessMode
import com.dornetec.simcdu.core.CduBrightness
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
import com.dornetec.simcdu.core.SettingsScope
import com.dornetec.simcdu.core.SetupSettings
import com.dornetec.simcdu.core.SimCdu
import com.dornetec.simcdu.core.Simulator
import com.dornetec.simcdu.core.SwitchVisibility
import com.dornetec.simcdu.core.UnitColour
import com.dornetec.simcdu.core.UnitSize
import java.util.prefs.Preferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The desktop app's preferences, backed by `java.util.prefs`.
 *
 * Every persisted value is held in a Compose state holder, so a change
 * recomposes, and every setter fires [onChange].
 *
 * Scoped properties live in the active profile's node when there is one, and
 * fall back to the global node when there isn't (or when the key is unset
 * there). Switching profile is [activate].
 */
class HelperSettings(
    /** Null: settings live in memory only. */
    private val store: Preferences? =
        Preferences.userRoot().node("com/dornetec/simcdu/helper"),
) : SetupSettings {

    /**
     * This list must be declared before every delegated property, because each `Pref` adds itself
     * here in its `init` and initializers run in declaration order. The same applies to `node`,
     * which each `Pref` reads while building its initial state.
     */
    private val prefs = ArrayList<Pref<*>>()

    /** The active profile, `""` = the global node. State, so switching
     *  recomposes. */
    private val activeProfileState = mutableStateOf(
        runCatching { store?.get(LAST_PROFILE, "") }.getOrNull().orEmpty())
    /**
     * Only `activate` changes this, because the setter is private.
     */
    var activeProfile: String
        get() = activeProfileState.value
        private set(value) {
            activeProfileState.value = value
        }

    /** The node scoped keys read from: the profile's, or the global one. */
    private var node: Preferences? = profileNode(activeProfile)
    /**
     * An empty name maps to the global node itself. Any other name maps to a child under
     * `profiles`. Any exception yields null, so scoped reads fall back to the global node and
     * scoped writes are kept only in memory.
     */
    private fun profileNode(p: String): Preferences? =
        if (p.isEmpty()) store
        else runCatching { store?.node(PROFILES)?.node(nodeName(p)) }.getOrNull()

    /** Called on every change. */
    @Volatile var onChange: () -> Unit = {}

    private fun int(key: String, default: Int) =
        Pref(key, default, { p, d -> p.getInt(key, d) }, { p, v -> p.putInt(key, v) })

    private fun bool(key: String, default: Boolean, per: Boolean = true) =
        Pref(key, default, { p, d -> p.getBoolean(key, d) }, { p, v -> p.putBoolean(key, v) }, per)

    /**
     * A stored name that matches no constant falls back to the default instead of throwing. For
     * example, a stored "FOO" reads as `d`.
     */
    private inline fun <reified E : Enum<E>> enum(key: String, default: E, per: Boolean = true) =
        Pref<E>(
            key, default,
            read = { p, d -> p.get(key, null)?.let { runCatching { enumValueOf<E>(it) }.getOrDefault(d) } ?: d },
            write = { p, v -> p.put(key, v.name) },
            per = per,
        )

    // -------------------- connection & identity --------------------

    override var settingsScope by enum("settingsScope", SettingsScope.GLOBAL, per = false)

    /**
     * These connection fields have no `Pref` delegate, so they are neither stored nor reported
     * through `onChange`.
     */
    override var host = ""
    override var simulator = Simulator.HELPER
    override var port: Int = SimCdu.DEFAULT_PORT
    override var recentHosts: List<String> = emptyList()
    override var autoConnect: Boolean = false
    override val demoMode: Boolean = false

    // -------------------- look & feel (scoped) --------------------

    override var style by enum("style", ScreenStyle.AUTO)
    override var cduModel by enum("cduModel", CduModel.AUTO)
    override var unitColour by enum("unitColour", UnitColour.AUTO)
    override var crtTint by int("crtTint", 0)
    override var lcdTint by int("lcdTint", 0)
    override var crtGlow by int("crtGlow", 3)
    override var screenFont by enum("screenFont", ScreenFont.PSX)
    override var screenWeight by enum("screenWeight", ScreenWeight.REGULAR)
    override var keyFont by enum("keyFont", KeyFont.VECTOR)
    override var brightnessMode by enum("brightnessMode", BrightnessMode.STANDALONE)
    override var localBrightness by int("localBrightness", CduBrightness.MAX)
    override var lightingMode by enum("lightingMode", LightingMode.BRIGHT)
    override var backlightColour by enum("backlightColour", BacklightColour.ORIGINAL)
    override var ngLights by bool("ngLights", false)

    // -------------------- layout & parts --------------------

    override var unitSize = UnitSize.MAXIMUM
    override var dualOnWide by bool("dualOnWide", true)
    override var secondSide by enum("secondSide", CduSide.RIGHT)
    override var secondCom by bool("secondCom", false)
    var cj4Both by bool("cj4Both", true)
    /**
     * On read, the stored count passes through `ComPanels.valid`. On write, the value is stored as
     * given.
     */
    override var comPanels by Pref(
        "comPanels", 2,
        { p, d -> ComPanels.valid(p.getInt("comPanels", d)) },
        { p, v -> p.putInt("comPanels", v) },
    )
    override var knobSwipe by bool("knobSwipe", true)
    override var radioDisplay by enum("radioDisplay", RadioDisplay.WHITE)

    // -------------------- interaction --------------------

    override var touchHighlight by bool("touchHighlight", true)
    override var screenStandby = 0
    override var switchVisibility = SwitchVisibility.ALWAYS
    override var swipeForSelector: Boolean = false
    override var haptics: Boolean = false
    override var clickOn by bool("clickOn", true)
    override var clickStyle by enum("clickStyle", ClickStyle.DEFAULT)
    // Stored levels are clamped to 0..100 on read.
    override var clickLevel by Pref(
        "clickLevel", 100,
        { p, d -> p.getInt("clickLevel", d).coerceIn(0, 100) },
        { p, v -> p.putInt("clickLevel", v) },
    )

    // -------------------- desktop-only window chrome --------------------

    /** Status bar on/off. */
    var showStatusBar by bool("showStatusBar", true)

    /** Title bar on/off. */
    var showTitleBar by bool("showTitleBar", true)

    /** Main-window geometry. */
    var winX by int("winX", 0)
    var winY by int("winY", 0)
    var winW by int("winW", 0)
    var winH by int("winH", 0)
    var winMaximized by bool("winMaximized", false)
    /**
     * `per = false` keeps this key in the global node whatever the profile, so `activate` never
     * moves it.
     */
    var startMinimized by bool("startMinimized", false, false)

    /** The unit being emulated: side + first COM. */
    var unit by enum("unit", CduSide.LEFT)
    var firstCom by bool("firstCom", false)

    // -------------------- behaviour --------------------

    override var alwaysOnTop by bool("alwaysOnTop", false)

    /** A [CduSide] code adopts that unit, `"COM"` selects the first COM. */
    fun pick(code: String) {
        // "COM" in any case sets `firstCom` and leaves `unit` alone. Any other code is upper-cased
        // and looked up, and a code that resolves to nothing changes neither field.
        if (code.equals("COM", ignoreCase = true)) { firstCom = true }
        else CduSide.fromCode(code.uppercase())?.let { unit = it; firstCom = false }
    }

    /** Sync stamps, persisted in the store; kept in memory when there is none. */
    var syncStamps: String
        get() = store?.get("syncStamps", "") ?: memoryStamps
        set(value) {
            // The memory copy is always updated, but the getter prefers the store whenever one
            // exists. Flush failures are ignored.
            memoryStamps = value
            store?.let {
                it.put("syncStamps", value)
                runCatching { it.flush() }
            }
        }
    private var memoryStamps: String = ""

    // -------------------- per-addon/plane management --------------------

    /** The profile key for the current addon/aircraft ids under the active
     *  scope, or null when they don't provide what the scope needs. */
    fun profileFor(addon: String?, aircraft: String?): String? = when (settingsScope) {
        // An empty string makes `activate` use the global node.
        SettingsScope.GLOBAL -> ""
        // A null addon gives null, meaning the ids don't supply what this scope needs.
        SettingsScope.ADDON -> addon
        // With addon "A" and aircraft "B" the key is "A · B". A blank aircraft, or one equal to
        // the addon, gives just "A", and a null addon gives null.
        SettingsScope.AIRCRAFT -> addon?.let { a ->
            listOfNotNull(a, aircraft?.takeIf { it.isNotBlank() && it != a }).joinToString(" · ")
        }
    }

    /** Switch the active profile: every scoped key takes the new node's value,
     *  or seeds the node with its current one when unset there. One `onChange`
     *  for the whole move. */
    fun activate(profile: String) {
        // Re-activating the current profile does nothing: no moves, no flush and no `onChange`.
        if (profile == activeProfile) return
        val n = profileNode(profile)
        var moved = false
        // `moveTo` sits on the left of `||` so it runs for every `Pref`. Written the other way
        // round, the short-circuit would skip the remaining properties once one had moved.
        for (p in prefs) moved = p.moveTo(n) || moved
        // `node` and `activeProfile` change only after every value has moved, so the seeding
        // inside `moveTo` has already been written to the new node.
        node = n
        activeProfile = profile
        // The chosen profile is saved under `lastProfile`, so the next construction starts from
        // it. Storage errors are swallowed.
        runCatching {
            store?.put(LAST_PROFILE, profile)
            n?.flush(); store?.flush()
        }
        // `onChange` fires once, and only if at least one value actually differs.
        if (moved) onChange()
    }

    /** One setting, held as Compose state: its write goes to the active
     *  profile's node (scoped) or the global one. */
    private inner class Pref<T : Any>(
        private val key: String,
        private val default: T,
        private val read: (Preferences, T) -> T,
        private val write: (Preferences, T) -> Unit,
        private val per: Boolean = true,
    ) : ReadWriteProperty<Any?, T> {

        init { prefs += this }

        /**
         * Scoped properties follow the active node, and unscoped ones always use the global store.
         */
        private fun home(): Preferences? = if (per) node else store

        /**
         * Returns null when the node is null, when the key is absent, or when reading throws.
         * Because the key is known to exist at that point, `default` passes through only as the
         * fallback argument.
         */
        private fun from(n: Preferences?): T? =
            if (n == null) null
            else runCatching { if (n.get(key, null) == null) null else read(n, default) }.getOrNull()

        /**
         * If the profile node lacks the key but the global node has it, the global value wins. If
         * neither has it, `default` is used.
         */
        private val state = mutableStateOf(from(home()) ?: from(store) ?: default)

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // Setting an equal value writes nothing and fires no `onChange`.
            if (state.value == value) return
            state.value = value
            // With no home node the new value lives only in state. Flush failures are ignored.
            home()?.let { write(it, value); runCatching { it.flush() } }
            onChange()
        }

        /** Re-home to another node's value; true when what this property reads
         *  actually changed. */
        fun moveTo(n: Preferences?): Boolean {
            // Unscoped properties never change on a profile switch.
            if (!per) return false
            val value = from(n)
            if (value == null) {
                // First contact with this node: freeze the current value in.
                if (n != null) write(n, state.value)
                return false
            }
            // Returns true only when the new node holds a different value, which is what drives
            // the single `onChange` in `activate`.
            if (value == state.value) return false
            state.value = value
            return true
        }
    }

    companion object {
        private const val PROFILES = "profiles"
        private const val LAST_PROFILE = "lastProfile"

        /** Node names: `/` can't appear in a node name and names are limited to
         *  80 chars — long names are cut at 71 chars plus a hash of the whole,
         *  so distinct paths are unlikely to collide. */
        fun nodeName(profile: String): String {
            // `/` separates path components in `java.util.prefs`, so it is replaced with `_`.
            val clean = profile.replace('/', '_')
            if (clean.length <= 80) return clean
            // A 100-character name becomes its first 71 characters, plus "~", plus an 8-digit hex
            // hash of the original string, giving exactly 80. `padStart` keeps the hash at a fixed
            // width.
            return clean.take(71) + "~" + Integer.toHexString(profile.hashCode()).padStart(8, '0')
        }
    }
}
