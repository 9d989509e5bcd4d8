/*
 * Adapts ComPanels to an (Int) -> String function that returns the panel label for a choice.
 */
package com.dornetec.simcdu.helper

import com.dornetec.simcdu.core.ComPanels

internal class HelperSettingsComPanelsLabel(private val panels: ComPanels) : (Int) -> String {
    override fun invoke(choice: Int) = panels.label(choice)
}
