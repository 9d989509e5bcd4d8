/*
 * Keeps a set of named settings in agreement with a peer using a per-setting last-writer-wins
 * stamp. Two maps of shared state drive everything: `stamps` holds each setting's stamp, and
 * `last` holds the value last seen or adopted. `localChanges` compares current values against
 * `last` to find and stamp edits. `receive` parses a four-field record and either adopts it
 * through the setting's parse-and-set function or answers with our own record. All public methods
 * are `@Synchronized`, so scans and incoming records never interleave, and the companion's
 * `encodeStamps`/`decodeStamps` turn the persisted stamp map into a string and back.
 */
package com.dornetec.simcdu.core

/**
 * Keeps the synced settings in agreement between peers.
 *
 * Each synced setting carries its own last-writer-wins stamp: a local
 * change is stamped with `max(now, previous + 1)`, and a remote record is
 * adopted when its stamp is greater (or equal, when asked to adopt on a
 * tie) and answered with our own record otherwise.
 *
 * ```
 * each change →  "setting <name> <value> <time>"
 * "all"       →  one record per synced setting
 * ```
 *
 * Apart from the injected callbacks it has no side effects and no
 * Android types, so it runs on a plain JVM.
 */
class SettingsSync(
    private val settings: SetupSettings,
    stamps: Map<String, Long> = emptyMap(),
    private val persist: (Map<String, Long>) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Outgoing setting lines. Until the transport layer installs one,
     *  local changes are still stamped but their lines are dropped. */
    var send: (String) -> Unit = {}

    // Applied holds the adopted record with the value as the settings report it after setting.
    // Reply holds our own record to send back. Nothing covers malformed, unknown, already-agreed
    // and refused records.
    sealed interface Result {
        data class Applied(val line: String) : Result
        data class Reply(val line: String) : Result
        data object Nothing : Result
    }

    // Copied into a new map so changes here never touch the caller's map; a name with no entry
    // counts as stamp 0.
    private val stamps = HashMap(stamps)
    // Updated by `receive` as well, so an adopted remote value is not re-stamped as a local change
    // by the next scan.
    private val last = HashMap<String, String>()

    private class Synced(
        val name: String,
        val get: (SetupSettings) -> String,
        val set: (SetupSettings, String) -> Boolean,
    )

    init {
        // Baseline values the first scan diffs against, so the initial
        // state is not stamped as a local change.
        for (s in SYNCED) last[s.name] = s.get(settings)
    }

    /** The setting lines, one per synced setting. */
    @Synchronized
    fun all(): List<String> =
        SYNCED.map { s -> line(s.name, s.get(settings), stamps[s.name] ?: 0L) }

    /** Stamp changes made since the last scan, persist the stamps and
     *  send one line per change. */
    @Synchronized
    fun localChanges() {
        // Read once, so every change found in one scan is stamped from the same moment.
        val now = clock()
        val out = ArrayList<String>()
        for (s in SYNCED) {
            val v = s.get(settings)
            if (last[s.name] == v) continue
            last[s.name] = v
            // The stamp always rises, even if the clock falls behind: with now = 1000 and a
            // previous stamp of 1500, the new stamp is 1501.
            val t = maxOf(now, (stamps[s.name] ?: 0L) + 1L)
            stamps[s.name] = t
            out.add(line(s.name, v, t))
        }
        if (out.isEmpty()) return
        // Persisted before any line is sent, and as a copy so the callback cannot alter the
        // internal map.
        persist(HashMap(stamps))
        for (l in out) send(l)
    }

    @Synchronized
    fun receive(line: String, adoptOnTie: Boolean): Result {
        // Split on single spaces, so a value containing a space gives more than four fields and
        // the record is ignored.
        val f = line.split(' ')
        if (f.size != 4 || f[0] != "setting") return Result.Nothing
        val s = SYNCED.firstOrNull { it.name == f[1] } ?: return Result.Nothing
        val v = f[2]
        val t = f[3].toLongOrNull() ?: return Result.Nothing
        // A setting never stamped here counts as 0, so any positive remote stamp beats it.
        val mine = stamps[s.name] ?: 0L
        val cur = s.get(settings)
        if (v == cur) {
            // Already agreed: just catch the stamp up.
            if (t > mine) {
                stamps[s.name] = t
                persist(HashMap(stamps))
            }
            return Result.Nothing
        }
        // Newer records win; exact ties win only when asked to.
        if (t > mine || (t == mine && adoptOnTie)) {
            // If `set` fails, this is rolled back to the last scanned value just below.
            val scanned = last.getValue(s.name)
            last[s.name] = v
            if (!s.set(settings, v)) {
                // Value this build can't parse or accept: ignore the
                // record and keep the stamp and value untouched.
                last[s.name] = scanned
                return Result.Nothing
            }
            // Record the value as the settings now report it.
            last[s.name] = s.get(settings)
            stamps[s.name] = t
            persist(HashMap(stamps))
            // Uses the stored value rather than the received text, so the peer sees any
            // normalisation `set` applied.
            return Result.Applied(line(s.name, last.getValue(s.name), t))
        }
        // Lost: answer with our own record.
        return Result.Reply(line(s.name, cur, mine))
    }

    companion object {
        /** The synced setting names, in [SYNCED] order. */
        val NAMES: List<String> get() = SYNCED.map { it.name }

        fun line(name: String, value: String, time: Long) =
            "setting $name $value $time"

        // Legal tint values: 0 to 150 in steps of 25.
        private val TINTS = (0..150 step 25).toSet()

        /** A setting sent by its enum key; unknown keys are refused. */
        private fun <E> enumSetting(
            name: String,
            get: (SetupSettings) -> E,
            key: (E) -> String,
            parse: (String) -> E?,
            set: (SetupSettings, E) -> Unit,
        ) = Synced(name, { key(get(it)) }, { s, v -> parse(v)?.let { set(s, it); true } ?: false })

        /**
         * Refuses text that is not an integer or fails `valid`; for example "30" for crttint is
         * refused because it is not a multiple of 25.
         */
        private fun intSetting(
            name: String,
            get: (SetupSettings) -> Int,
            valid: (Int) -> Boolean,
            set: (SetupSettings, Int) -> Unit,
        ) = Synced(name, { get(it).toString() }, { s, v ->
            v.toIntOrNull()?.takeIf(valid)?.let { set(s, it); true } ?: false
        })

        /**
         * Encoded as "1" or "0"; "true" or any other text is refused.
         */
        private fun boolSetting(
            name: String,
            get: (SetupSettings) -> Boolean,
            set: (SetupSettings, Boolean) -> Unit,
        ) = Synced(name, { if (get(it)) "1" else "0" }, { s, v ->
            when (v) {
                "1" -> { set(s, true); true }
                "0" -> { set(s, false); true }
                else -> false
            }
        })

        // The synced settings; their names are also the wire format.
        private val SYNCED: List<Synced> = listOf(
            enumSetting("style", { it.style }, { it.key }, ScreenStyle.Companion::fromKey, { s, v -> s.style = v }),
            enumSetting("model", { it.cduModel }, { it.key }, CduModel.Companion::fromKey, { s, v -> s.cduModel = v }),
            enumSetting("colour", { it.unitColour }, { it.key }, UnitColour.Companion::fromKey, { s, v -> s.unitColour = v }),
            enumSetting("font", { it.screenFont }, { it.key }, ScreenFont.Companion::fromKey, { s, v -> s.screenFont = v }),
            enumSetting("weight", { it.screenWeight }, { it.key }, ScreenWeight.Companion::fromKey, { s, v -> s.screenWeight = v }),
            enumSetting("keyfont", { it.keyFont }, { it.key }, KeyFont.Companion::fromKey, { s, v -> s.keyFont = v }),
            enumSetting("backlight", { it.backlightColour }, { it.key }, BacklightColour.Companion::fromKey, { s, v -> s.backlightColour = v }),
            enumSetting("radiodisplay", { it.radioDisplay }, { it.key }, RadioDisplay.Companion::fromKey, { s, v -> s.radioDisplay = v }),
            intSetting("crttint", { it.crtTint }, { it in TINTS }, { s, v -> s.crtTint = v }),
            intSetting("lcdtint", { it.lcdTint }, { it in TINTS }, { s, v -> s.lcdTint = v }),
            intSetting("crtglow", { it.crtGlow }, { it in CRT_GLOW_LEVELS }, { s, v -> s.crtGlow = v }),
            boolSetting("nglights", { it.ngLights }, { s, v -> s.ngLights = v }),
        )

        /**
         * Entries are joined as name=stamp pairs, such as "style=5,model=7", in the map's
         * iteration order.
         */
        fun encodeStamps(m: Map<String, Long>): String =
            m.entries.joinToString(",") { "${it.key}=${it.value}" }

        /**
         * Null or empty input gives an empty map. Any entry without exactly one '=' or with a
         * non-numeric stamp is dropped, so "style=5,bad,model=x" decodes to {style=5}. If a name
         * repeats, its later entry wins.
         */
        fun decodeStamps(s: String?): Map<String, Long> =
            (s ?: "").split(',')
                .mapNotNull { e ->
                    e.split('=').takeIf { it.size == 2 }
                        ?.let { (k, v) -> v.toLongOrNull()?.let { k to it } }
                }
                .toMap()
    }
}
