/*
 * Lays the settings panel over the window: a dimmed backdrop over everything, and the panel as a
 * card at the right-hand side. A click on the backdrop closes the settings; Esc closes them
 * through the window's key handler (FullScreenKeyHandler).
 */
package com.dornetec.simcdu.helper

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Inner margin of the settings card, handed to the content. */
private val CARD_MARGIN = 16.dp

/**
 * The settings overlay: [content] in a card [width] wide, over a backdrop whose click calls
 * [onClose]. The content gets the card's inner margin.
 */
@Composable
fun SettingsOverlay(width: Dp, onClose: () -> Unit, content: @Composable (margin: Dp) -> Unit) {
    val close = rememberUpdatedState(onClose)
    Box(
        Modifier.fillMaxSize()
            .background(Color(0x99000000))
            .pointerInput(Unit) { detectTapGestures(onTap = { close.value() }) },
    ) {
        Box(
            Modifier.align(Alignment.TopEnd)
                .padding(10.dp)
                .width(width)
                .fillMaxHeight()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF1C1C1E)),
        ) { content(CARD_MARGIN) }
    }
}
