/*
 * Maps a stack layout choice (2, 3 or 4) to its list of stack panels, each tied to an RCP side,
 * and to a display label. Any choice outside the handled cases gets the two-panel COM1+2 result,
 * matching what valid() returns.
 */
package com.dornetec.simcdu.core

/**
 * Radio-stack panels: which stacks exist and which one each physical ATC RCP drives, for the active COM stack
 * layout. Pure data (Android-free).
 */
object ComPanels {
    const val COM_NAV = 4

    val CHOICES = listOf(2, 3, 4)

    fun panels(choice: Int): List<StackPanel> = when (choice) {
        3 -> listOf(StackPanel(RcpSide.LEFT), StackPanel(RcpSide.RIGHT), StackPanel(RcpSide.CENTER))
        // Two panels share the LEFT RCP here; the second is built with the extra true argument.
        COM_NAV -> listOf(StackPanel(RcpSide.LEFT), StackPanel(RcpSide.LEFT, true), StackPanel(RcpSide.RIGHT))
        else -> listOf(StackPanel(RcpSide.LEFT), StackPanel(RcpSide.RIGHT))
    }

    fun label(choice: Int): String = when (choice) {
        3 -> "COM1+2+3"
        COM_NAV -> "COM1+NAV1+COM2"
        else -> "COM1+2"
    }

    /** Out-of-range choices fall back to COM1+2. */
    fun valid(choice: Int): Int = if (choice in CHOICES) choice else 2
}
