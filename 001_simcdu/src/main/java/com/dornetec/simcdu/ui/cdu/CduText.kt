/*
 * Passes the text renderer and blur support down through static composition locals that an
 * ancestor provides.
 */
package com.dornetec.simcdu.ui.cdu

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The text renderer for the CDU; reading it without a provider fails. */
val LocalCduText: ProvidableCompositionLocal<CduTextRenderer> = staticCompositionLocalOf {
    // Throws IllegalStateException on the first read when no ancestor has provided a renderer.
    error("No CduTextRenderer provided")
}

/** Whether the live CDU screen can apply a blur; true unless provided otherwise. */
val LocalBlurSupported: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
