/*
 * Builds and parses the lines of a text protocol where each field is separated by a single space
 * and a line starts with its command word. Each builder has a matching parser that splits on
 * single spaces, checks the field count and the command word, and returns null on any mismatch.
 * The name tables LIGHT_NAMES and RADIO_LIGHTS serve both directions, so a builder and its parser
 * stay in step only while they share the same table and field order.
 */
package com.dornetec.simcdu.core

/**
 * The simcdu wire protocol, v1.
 *
 *   simcdu <protocol> <version>      greeting
 *   aircraft <title...>
 *   units <units...>
 *   style <unit> crt|lcd
 *   text <unit> <row> <payload>
 *   colour <unit> <row> <payload>
 *   lights <unit> <names|->
 *   keyboard <unit> <wiredef>
 *   blank <unit> <0|1>
 *   hello simcdu <protocol> <client...>
 *   key <unit> <keycode> <down|up>
 */
object SimCdu {
    const val PROTOCOL_VERSION = 1

    const val DEFAULT_PORT = 10847

    const val ROWS = 14
    /**
     * One more than ROWS, so splitRowLine accepts rows 0 to 14 inclusive.
     */
    const val MAX_ROWS = ROWS + 1

    const val COLUMNS = 24

    fun greeting(version: String) = "simcdu $PROTOCOL_VERSION $version"

    /** Status light names on the wire. */
    val LIGHT_NAMES = listOf(
        "EXEC" to CduLights.EXEC,
        "DSPY" to CduLights.DSPY,
        "FAIL" to CduLights.FAIL,
        "MSG" to CduLights.MSG,
        "OFST" to CduLights.OFST,
    )

    /**
     * Keeps each name whose bit is set, in list order, and joins them with commas; with no bits
     * set it sends "-". For example, EXEC and MSG set gives "EXEC,MSG".
     */
    fun lightsToWire(l: CduLights): String =
        LIGHT_NAMES.filter { l.bits and it.second.bits != 0 }
            .joinToString(",") { it.first }
            .ifEmpty { "-" }

    /**
     * Names that are not in the table add 0, so "-" or an unknown name decodes to no lights, and
     * spaces around a name are ignored.
     */
    fun lightsFromWire(s: String): CduLights =
        CduLights(s.split(',').sumOf { name -> LIGHT_NAMES.find { it.first == name.trim() }?.second?.bits ?: 0 })

    data class RadioLine(val panel: RcpSide, val active: String, val standby: String, val lights: Int)

    /**
     * The wire order follows this list, not the bit values, so bits 1 and 512 give "VHFL,ON".
     */
    val RADIO_LIGHTS = listOf(
        "VHFL" to 1,
        "VHFC" to 2,
        "VHFR" to 4,
        "HFL" to 8,
        "HFR" to 32,
        "AM" to 1048576,
        "OFFSIDE" to 64,
        "ON" to 512,
    )

    fun radioLightsToWire(bits: Int): String =
        RADIO_LIGHTS.filter { bits and it.second != 0 }
            .joinToString(",") { it.first }
            .ifEmpty { "-" }

    /**
     * Mirrors lightsFromWire, so "-" and unknown names decode to 0.
     */
    fun radioLightsFromWire(s: String): Int =
        s.split(',').sumOf { name -> RADIO_LIGHTS.find { it.first == name.trim() }?.second ?: 0 }

    /** The wire has no room for spaces inside a field. */
    private fun displayToWire(s: String) = s.trim().replace(' ', '_').take(7).ifEmpty { "-" }
    /**
     * Reverses displayToWire: "-" becomes empty and underscores become spaces. The round trip
     * loses outer spaces and anything past seven characters, so "121.500 A" arrives as "121.500".
     */
    private fun displayFromWire(s: String) = if (s == "-") "" else s.replace('_', ' ').take(7)

    fun radioKeyLine(p: RcpSide, b: RcpButton, down: Boolean) =
        "radiokey ${p.code} ${b.wireId} ${if (down) "down" else "up"}"

    /**
     * The click count is sent as given; only the parsers clamp it.
     */
    fun radioKnobLine(p: RcpSide, k: RcpKnob, clicks: Int) = "radioknob ${p.code} ${k.wireId} $clicks"

    /** Panel key ids on the wire. */
    val RcpButton.wireId: String
        get() = when (this) {
            // The radio button ids are the same strings as the RADIO_LIGHTS names, and
            // parseRadioKey finds a button by matching these ids.
            RcpButton.OFF -> "OFF"
            RcpButton.VHF_L -> "VHFL"
            RcpButton.VHF_C -> "VHFC"
            RcpButton.VHF_R -> "VHFR"
            RcpButton.HF_L -> "HFL"
            RcpButton.AM -> "AM"
            RcpButton.HF_R -> "HFR"
            RcpButton.SWAP -> "SWAP"
            RcpButton.TEST -> "TEST"
        }

    /**
     * HF_SENS goes on the wire as "SENS", so parsers must match that id and not the enum name.
     */
    val RcpKnob.wireId: String
        get() = when (this) {
            RcpKnob.HF_SENS -> "SENS"
            RcpKnob.BIG -> "BIG"
            RcpKnob.SMALL -> "SMALL"
        }

    data class RadioKeyEvent(val panel: RcpSide, val button: RcpButton, val down: Boolean)

    data class RadioKnobEvent(val panel: RcpSide, val knob: RcpKnob, val clicks: Int)

    fun aircraftLine(title: String) = "aircraft $title"

    /** Which units the loaded aircraft has. */
    fun unitsLine(units: Collection<CduSide>) =
        "units ${units.joinToString(" ") { it.code }}"

    fun styleLine(u: CduSide, lcd: Boolean) = "style ${u.code} ${if (lcd) "lcd" else "crt"}"

    fun keyboardLine(u: CduSide, k: CduKeyboard) = "keyboard ${u.code} ${k.wire}"

    /**
     * The payload is appended unchanged and may contain spaces, because splitRowLine keeps
     * everything after the third space as one field.
     */
    fun textLine(u: CduSide, row: Int, payload: String) = "text ${u.code} $row $payload"

    fun colourLine(u: CduSide, row: Int, payload: String) = "colour ${u.code} $row $payload"

    fun lightsLine(u: CduSide, l: CduLights) = "lights ${u.code} ${lightsToWire(l)}"

    fun blankLine(u: CduSide, blank: Boolean) = "blank ${u.code} ${if (blank) 1 else 0}"

    fun hello(client: String) = "hello simcdu $PROTOCOL_VERSION $client"

    fun keyLine(u: CduSide, key: CduKey, down: Boolean) =
        "key ${u.code} ${key.wireId} ${if (down) "down" else "up"}"

    data class KeyEvent(val unit: CduSide, val key: CduKey, val down: Boolean)

    /**
     * Splitting on single spaces means a doubled space creates an empty field, which changes the
     * count or fails the lookup, so such a line returns null.
     */
    fun parseKey(line: String): KeyEvent? {
        val f = line.trim().split(' ')
        if (f.size != 4 || f[0] != "key") return null
        val u = CduSide.fromCode(f[1]) ?: return null
        val k = CduKey.fromWireId(f[2]) ?: return null
        val down = when (f[3]) {
            "down" -> true
            "up" -> false
            else -> return null
        }
        return KeyEvent(u, k, down)
    }

    /**
     * With no panels the join is empty, and trimEnd drops the trailing space so the line is just
     * "radios".
     */
    fun radiosLine(panels: Collection<RcpSide>) = "radios ${panels.joinToString(" ") { it.code }}".trimEnd()

    fun radioLine(p: RcpSide, active: String, standby: String, lights: Int) =
        "radio ${p.code} ${displayToWire(active)} ${displayToWire(standby)} ${radioLightsToWire(lights)}"

    /**
     * The five fields must be the command, the panel code, active, standby and lights, which is
     * the order radioLine writes them in.
     */
    internal fun parseRadio(line: String): RadioLine? {
        val f = line.trim().split(' ')
        if (f.size != 5 || f[0] != "radio") return null
        val p = RcpSide.entries.firstOrNull { it.code == f[1] } ?: return null
        return RadioLine(p, displayFromWire(f[2]), displayFromWire(f[3]), radioLightsFromWire(f[4]))
    }

    fun parseRadioKey(line: String): RadioKeyEvent? {
        val f = line.trim().split(' ')
        if (f.size != 4 || f[0] != "radiokey") return null
        val p = RcpSide.entries.firstOrNull { it.code == f[1] } ?: return null
        val b = RcpButton.entries.firstOrNull { it.wireId == f[2] } ?: return null
        val down = when (f[3]) {
            "down" -> true
            "up" -> false
            else -> return null
        }
        return RadioKeyEvent(p, b, down)
    }

    fun parseRadioKnob(line: String): RadioKnobEvent? {
        val f = line.trim().split(' ')
        if (f.size != 4 || f[0] != "radioknob") return null
        val p = RcpSide.entries.firstOrNull { it.code == f[1] } ?: return null
        val k = RcpKnob.entries.firstOrNull { it.wireId == f[2] } ?: return null
        // A count that is not a number, or is zero, rejects the line; other values are clamped, so
        // "120" becomes 50 and "-80" becomes -50.
        val n = f[3].toIntOrNull()?.takeIf { it != 0 } ?: return null
        return RadioKnobEvent(p, k, n.coerceIn(-50, 50))
    }

    fun navsLine(panels: Collection<RcpSide>) = "navs ${panels.joinToString(" ") { it.code }}".trimEnd()

    fun navLine(p: RcpSide, n: NavState) =
        "nav ${p.code} ${displayToWire(n.active)} ${displayToWire(n.standby)} ${if (n.on) "ON" else "-"}"

    internal fun parseNav(line: String): Pair<RcpSide, NavState>? {
        val f = line.trim().split(' ')
        if (f.size != 5 || f[0] != "nav") return null
        val p = RcpSide.entries.firstOrNull { it.code == f[1] } ?: return null
        // The on flag is true when "ON" is one of the comma-separated names in the last field;
        // navLine writes "ON" or "-".
        return p to NavState(displayFromWire(f[2]), displayFromWire(f[3]), "ON" in f[4].split(','))
    }

    fun navKeyLine(p: RcpSide, b: RcpButton, down: Boolean) =
        "navkey ${p.code} ${b.wireId} ${if (down) "down" else "up"}"

    fun navKnobLine(p: RcpSide, k: RcpKnob, clicks: Int) = "navknob ${p.code} ${k.wireId} $clicks"

    data class NavKeyEvent(val panel: RcpSide, val button: RcpButton, val down: Boolean)

    data class NavKnobEvent(val panel: RcpSide, val knob: RcpKnob, val clicks: Int)

    fun parseNavKey(line: String): NavKeyEvent? {
        val f = line.trim().split(' ')
        if (f.size != 4 || f[0] != "navkey") return null
        val p = RcpSide.entries.firstOrNull { it.code == f[1] } ?: return null
        /**
         * Only buttons in NAV_BUTTONS are accepted, so a valid button id such as "VHFL" still
         * gives null here.
         */
        val b = NAV_BUTTONS.firstOrNull { it.wireId == f[2] } ?: return null
        val down = when (f[3]) {
            "down" -> true
            "up" -> false
            else -> return null
        }
        return NavKeyEvent(p, b, down)
    }

    fun parseNavKnob(line: String): NavKnobEvent? {
        val f = line.trim().split(' ')
        if (f.size != 4 || f[0] != "navknob") return null
        val p = RcpSide.entries.firstOrNull { it.code == f[1] } ?: return null
        // Only BIG and SMALL are accepted, so "SENS" rejects a nav knob line.
        val k = NAV_KNOBS.firstOrNull { it.wireId == f[2] } ?: return null
        val n = f[3].toIntOrNull()?.takeIf { it != 0 } ?: return null
        return NavKnobEvent(p, k, n.coerceIn(-50, 50))
    }

    val NAV_BUTTONS = listOf(RcpButton.SWAP, RcpButton.TEST)
    val NAV_KNOBS = listOf(RcpKnob.BIG, RcpKnob.SMALL)

    /** Splits `<command> <unit> <row> [payload]`; null if the unit or row is not valid. */
    internal fun splitRowLine(line: String): Triple<CduSide, Int, String>? {
        // a, b and c are the first three space positions. For "text X 3 AB CD", with a valid unit
        // code in place of X, they are 4, 6 and 8, which gives the row "3" and the payload "AB
        // CD".
        val a = line.indexOf(' ')
        // A line with no space, or with only one space, returns null before any substring is
        // taken, so an index is never -1 when it is used.
        val b = if (a < 0) return null else line.indexOf(' ', a + 1)
        val c = if (b < 0) return null else line.indexOf(' ', b + 1)
        val unit = CduSide.fromCode(line.substring(a + 1, b)) ?: return null
        // Without a third space the row runs to the end of the line and the payload is empty.
        val row = (if (c < 0) line.substring(b + 1) else line.substring(b + 1, c)).toIntOrNull() ?: return null
        if (row !in 0 until MAX_ROWS) return null
        return Triple(unit, row, if (c < 0) "" else line.substring(c + 1))
    }
}
