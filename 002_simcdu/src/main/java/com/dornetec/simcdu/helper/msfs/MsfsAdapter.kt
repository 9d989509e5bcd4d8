/*
 * Pulls a PMDG 737 or 777 variant from an aircraft title, or null without either type.
 */
package com.dornetec.simcdu.helper.msfs

fun pmdgVariant(title: String): String? =
    Regex("""\b(7[37]7)(?:[- ]?(\d{3}[A-Z]{0,2})|(F))?\b""", RegexOption.IGNORE_CASE)
        .find(title)
        ?.destructured
        ?.let { (type, sub, freighter) ->
            when {
                // "777-300er" gives "777-300ER".
                sub.isNotEmpty() -> "$type-${sub.uppercase()}"
                freighter.isNotEmpty() -> "${type}F"
                else -> type
            }
        }
