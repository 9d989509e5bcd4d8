package com.dornetec.simcdu.helper

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition

/** Snapshot of a window's position and size. */
class SavedBounds(var position: WindowPosition, var size: DpSize)
