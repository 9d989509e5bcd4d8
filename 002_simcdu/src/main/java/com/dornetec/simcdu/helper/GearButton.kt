/*
 * The small gear in the window's top bar that opens and closes the settings panel: eight teeth
 * around a ring, drawn on a canvas in the colours of the bar's chips.
 */
package com.dornetec.simcdu.helper

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp

/** A gear-shaped button; [onClick] runs on a click. */
@Composable
fun GearButton(onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF2C2C2E))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Canvas(Modifier.size(18.dp)) {
            val c = Offset(size.width / 2, size.height / 2)
            val r = size.minDimension / 2
            val ink = Color.White
            // Eight teeth, 45° apart, standing out from the ring.
            val tooth = Size(r * 0.36f, r * 0.5f)
            repeat(8) { i ->
                rotate(i * 45f, c) {
                    drawRect(ink, Offset(c.x - tooth.width / 2, c.y - r), tooth)
                }
            }
            drawCircle(ink, r * 0.52f, c, style = Stroke(r * 0.3f))
        }
    }
}
