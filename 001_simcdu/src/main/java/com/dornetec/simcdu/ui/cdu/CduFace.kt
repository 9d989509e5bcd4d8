/*
 * Lists the glyph families; most screen fonts come in regular and bold, and PSX comes in large and
 * small.
 */
package com.dornetec.simcdu.ui.cdu

/** Glyph family a text run is rendered in. */
enum class CduFace {
    MONO_REGULAR,
    MONO_BOLD,
    SANS,
    KEYBOARD,
    PLEX_REGULAR,
    PLEX_BOLD,
    ANON_REGULAR,
    ANON_BOLD,
    PSX_LARGE,
    PSX_SMALL,
    SYSTEM_REGULAR,
    SYSTEM_BOLD,
}
