/*
 * Maps a hardware keyboard onto the CDU keys: typed characters through `map(Char)`, and the few
 * keys that type no character (or one the CDU has no key for) through `map(Special)`.
 */
package com.dornetec.simcdu.core

/**
 * Desktop (or any hardware) keyboard → [CduKey]. A key with no CDU counterpart gives null.
 */
object HardwareKeys {
    /** Keyboard keys the caller recognises by name rather than by the character they type. */
    enum class Special { ENTER, DELETE, SPACE, UP, DOWN }

    fun map(s: Special): CduKey = when (s) {
        Special.ENTER -> CduKey.Exec
        // Backspace and Delete both erase, as CLR does on every model (the CJ4 has no DEL key).
        Special.DELETE -> CduKey.Clr
        Special.SPACE -> CduKey.Space
        Special.UP -> CduKey.PrevPage
        Special.DOWN -> CduKey.NextPage
    }

    /** Letters in either case, digits and the scratchpad punctuation; anything else gives null. */
    fun map(c: Char): CduKey? = when (c) {
        in 'A'..'Z' -> CduKey.Letter(c)
        in 'a'..'z' -> CduKey.Letter(c.uppercaseChar())
        in '0'..'9' -> CduKey.Digit(c - '0')
        ' ' -> CduKey.Space
        '/' -> CduKey.Slash
        '.' -> CduKey.Dot
        '-', '+' -> CduKey.PlusMinus
        else -> null
    }
}
