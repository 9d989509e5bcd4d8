/*
 * Converts screen messages from the CJ4 FMC into a fixed-size UnitState, and converts keypad keys
 * into outgoing key messages. parse checks the JSON envelope and passes each row object to the
 * private row reader. That reader pulls out the row class and the per-character style list, then
 * calls the public row. The public row builds the character, size-flag and colour strings, using
 * mapChar for glyphs and colourCode for colours. Going the other way, button maps a CduKey to an
 * id or null, and keyMessage wraps that id.
 */
package com.dornetec.simcdu.helper.msfs

import com.dornetec.simcdu.core.CduKey
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.helper.UnitState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Screen and key messages for the Citation CJ4 FMC.
 *
 * Screen data:
 * ```
 * {"t":"screen","unit":N,"on":true,"rows":[{"c":"row classes","t":"24 chars","s":["24 class strings"]}, ×15]}
 * {"t":"screen","unit":N,"on":false}
 * ```
 * Each row folds into the 24 chars + 24 size flags row and a 24-letter colour
 * row. Keys are sent as button ids with [keyMessage].
 */
object Wt21Fmc {
    const val NAME = "Citation CJ4"
    const val ROWS = 15

    const val CLR_LONG_MS = 1000L

    /**
     * Carries the unit number and power flag beside the built UnitState, so callers need not reach
     * into UnitState for them.
     */
    data class Screen(val unit: Int, val on: Boolean, val state: UnitState)

    /**
     * Ignoring unknown keys lets extra fields in a message be decoded without throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns null when the text isn't a JSON object, "t" isn't "screen", or "unit" is missing or
     * not an integer; a missing "on" counts as true, and missing "rows" gives all blank rows.
     */
    fun parse(message: String): Screen? {
        val o = try {
            json.parseToJsonElement(message).jsonObject
        } catch (_: Exception) {
            return null
        }
        if (o["t"]?.jsonPrimitive?.contentOrNull != "screen") return null
        val unit = o["unit"]?.jsonPrimitive?.intOrNull ?: return null
        val on = o["on"]?.jsonPrimitive?.booleanOrNull ?: true
        val rows = o["rows"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        val text = ArrayList<String>(ROWS)
        val colour = ArrayList<String>(ROWS)
        // Always yields exactly ROWS entries: with 3 rows sent, rows 3 to 14 become empty strings
        // (not 24 spaces), and any rows past 15 are ignored.
        for (r in 0 until ROWS) {
            val (t, c) = rows.getOrNull(r)?.let(::row) ?: ("" to "")
            text.add(t)
            colour.add(c)
        }
        // Lights are always CduLights(0), and the flag passed after them is the inverse of on.
        return Screen(unit, on, UnitState(text, colour, CduLights(0), !on, true, CduKeyboard.CJ4))
    }

    /** Reads a row's class, text and per-char styles. */
    private fun row(o: JsonObject): Pair<String, String> {
        // The row class is split into space-separated tokens, so only an exact "s-text" token
        // makes the whole row small.
        val rowSmall = (o["c"]?.jsonPrimitive?.contentOrNull ?: "").split(' ').contains("s-text")
        val t = o["t"]?.jsonPrimitive?.contentOrNull ?: ""
        // Null style entries become empty strings, which later give white and the row's default
        // size.
        val s = o["s"]?.jsonArray?.map { it.jsonPrimitive.contentOrNull ?: "" } ?: emptyList()
        return row(t, s, rowSmall)
    }

    /** One row → (24 chars followed by 24 size flags, 24 colour codes).
     *  `s-text` makes a char small, `d-text` big; otherwise the row class decides. */
    fun row(text: String, styles: List<String>, rowSmall: Boolean): Pair<String, String> {
        val chars = StringBuilder()
        val flags = StringBuilder()
        val colours = StringBuilder()
        // Width is fixed at 24: text "ABC" with rowSmall false and no styles gives "ABC" plus 21
        // spaces, then 24 '+', with colours of 24 'w'; anything past 24 is dropped.
        for (i in 0 until 24) {
            // Doubled spaces would yield empty tokens, so they are filtered out before building
            // the class set.
            val cls = (styles.getOrNull(i) ?: "").split(' ').filter { it.isNotEmpty() }.toSet()
            val ch = text.getOrNull(i) ?: ' '
            chars.append(mapChar(ch))
            val big = when {
                "s-text" in cls -> false
                "d-text" in cls -> true
                else -> !rowSmall
            }
            flags.append(if (big) '+' else '-')
            colours.append(colourCode(cls))
        }
        // The first string is 48 characters, 24 glyphs followed by 24 size flags; the second is 24
        // colour letters.
        return chars.toString() + flags to colours.toString()
    }

    /** Style classes → colour code letter; the first match wins, white by default. */
    fun colourCode(cls: Set<String>): Char = when {
        "blackwhite" in cls -> 'i'
        "bluebg" in cls -> 'j'
        "disabled" in cls -> 'd'
        "blue" in cls -> 'k'
        "green" in cls -> 'g'
        "yellow" in cls -> 'n'
        "red" in cls -> 'r'
        "magenta" in cls -> 'm'
        "cyan" in cls -> 'c'
        "amber" in cls -> 'a'
        else -> 'w'
    }

    /** Folds arrows, degree, delta and box characters onto the font's letter
     *  glyphs; other characters outside printable ASCII become spaces. */
    fun mapChar(c: Char): Char = when (c) {
        '↑' -> 'u'
        '↓' -> 'd'
        '←' -> 'l'
        '→' -> 'r'
        '°' -> 'o'
        '□', '▯', '☐' -> 'b'
        '△', 'Δ' -> 't'
        '\u00a0' -> ' '
        else -> if (c.code in 0x20..0x7E) c.uppercaseChar() else ' '
    }

    /** Key → the FMC button id, or null for keys the CJ4 FMC doesn't have. */
    fun button(key: CduKey): String? = when (key) {
        is CduKey.Digit -> "BTN_${key.d}"
        is CduKey.Letter -> "BTN_${key.c}"
        is CduKey.Lsk -> "BTN_L${key.n}"
        is CduKey.Rsk -> "BTN_R${key.n}"
        // The space and slash keys use ids that differ from their key names, BTN_SP and BTN_DIV.
        CduKey.Space -> "BTN_SP"
        CduKey.Slash -> "BTN_DIV"
        CduKey.Exec -> "BTN_EXEC"
        CduKey.PrevPage -> "BTN_PREVPAGE"
        CduKey.NextPage -> "BTN_NEXTPAGE"
        CduKey.Clr -> "BTN_CLR"
        CduKey.Dot -> "BTN_DOT"
        CduKey.PlusMinus -> "BTN_PLUSMINUS"
        CduKey.Idx -> "BTN_IDX"
        CduKey.Fpln -> "BTN_FPLN"
        CduKey.Perf -> "BTN_PERF"
        CduKey.DsplMenu -> "BTN_DSPL_MENU"
        CduKey.MfdAdv -> "BTN_MFD_ADV"
        CduKey.MfdData -> "BTN_MFD_DATA"
        CduKey.DepArr -> "BTN_DEPARR"
        CduKey.Dir -> "BTN_DIR"
        CduKey.Msg -> "BTN_MSG"
        CduKey.Tun -> "BTN_TUN"
        CduKey.Legs -> "BTN_LEGS"
        // These keys return null; because the when has no else branch, adding a CduKey case
        // requires a branch here.
        CduKey.Del, CduKey.Menu, CduKey.NavRad, CduKey.InitRef, CduKey.Rte, CduKey.Atc, CduKey.Vnav,
        CduKey.Fix, CduKey.Hold, CduKey.FmcComm, CduKey.Prog, CduKey.Altn,
        CduKey.Clb, CduKey.Crz, CduKey.Des, CduKey.N1Limit -> null
    }

    /**
     * For example, BTN_EXEC gives {"t":"key","key":"BTN_EXEC"}.
     */
    fun keyMessage(button: String): String = """{"t":"key","key":"$button"}"""
}
