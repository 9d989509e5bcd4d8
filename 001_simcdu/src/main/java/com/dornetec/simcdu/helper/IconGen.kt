/*
 * Writes square PNG icons by rendering the CDU painter into an off-screen Compose scene at each
 * requested pixel size. writeAll fixes the size lists and one shared SkiaCduText. For each icon,
 * write builds a painter and a fixed draw state, then crops a square window centred on VIEW and
 * scales it so the window fills the canvas. Files named cdu-<size>.png use the plain VIEW crop,
 * and files named foreground-<size>.png use the wider ADAPTIVE crop.
 */
package com.dornetec.simcdu.helper

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Density
import com.dornetec.simcdu.core.Box
import com.dornetec.simcdu.core.CduGeometry
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduLighting
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.CduScreen
import com.dornetec.simcdu.core.ScreenFont
import com.dornetec.simcdu.ui.cdu.CduDrawState
import com.dornetec.simcdu.ui.cdu.CduFaces
import com.dornetec.simcdu.ui.cdu.CduPainter
import java.io.File
import org.jetbrains.skia.EncodedImageFormat

/**
 * Renders the app icons with the same Compose painter the live CDU draws with.
 * The geometry is built from a 737 model.
 */
object IconGen {
    private val geo = CduGeometry.model(true, CduKeyboard.B737)

    val VIEW = Box(10.0, 14.0, 936.0, 936.0)

    /** Over-scale for the adaptive-icon foregrounds. */
    const val ADAPTIVE = 1.5f

    fun writeAll(dir: File) {
        // mkdirs creates any missing parent directories, so the writes below have a place to go.
        dir.mkdirs()
        val text = SkiaCduText()
        for (s in listOf(16, 24, 32, 48, 64, 72, 96, 128, 144, 192, 256, 512, 1024))
            write(File(dir, "cdu-$s.png"), s, 1f, text)
        // Adaptive foregrounds: over-zoomed canvas.
        for (s in listOf(108, 162, 216, 324, 432, 1024))
            write(File(dir, "foreground-$s.png"), s, ADAPTIVE, text)
        println("Wrote icons to ${dir.absolutePath}")
    }

    private fun write(out: File, px: Int, widen: Float, text: SkiaCduText) {
        val painter = CduPainter(geo, text)
        // Blank screen, all lights off.
        val st = CduDrawState(CduScreen.EMPTY, ready = false, voltage = 1.0, lights = CduLights(0), litKeys = emptySet(), lightMask = 4713, lighting = CduLighting.BRIGHT)
        // Crop window in panel units: full for legacy, over-zoomed (widen ×) and center-anchored for adaptive.
        val side = VIEW.width.toFloat() * widen
        // The window stays centred on VIEW's centre (478, 482). With widen 1, side is 936 and the
        // origin is (10, 14), which is VIEW's own corner. With widen 1.5, side is 1404 and the
        // origin is (-224, -220), so the window reaches 234 units past each edge.
        val originX = (VIEW.x + VIEW.width / 2).toFloat() - side / 2
        val originY = (VIEW.y + VIEW.height / 2).toFloat() - side / 2
        // This factor converts panel units to pixels; for example, 48 px / 936 is about 0.0513.
        // Because scale is applied outside translate, the origin shift is given in panel units.
        val k = px / side

        val scene = ImageComposeScene(px, px, Density(1f)) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawRect(Color.Black)  // opaque background
                scale(k, k, pivot = Offset.Zero) {
                    translate(-originX, -originY) {
                        with(painter) {
                            // Drawing happens in call order, so the base goes first, then the lit
                            // layer, and the words are drawn last so they sit on top.
                            drawBase(st)
                            drawLit(st, true)
                            // Screen words "SIM" over "CDU", centred horizontally on the glass.
                            val g = geo.glass
                            val capRs = 205f
                            val face = CduFaces.screen(ScreenFont.PSX, false, true)
                            val ratio = ScreenFont.PSX.capRatio(digitOnly = true).toFloat()
                            val cx = (g.x + g.width / 2).toFloat()
                            // The height fractions 0.29 and 0.71 place the two words symmetrically
                            // about the vertical centre of the glass.
                            text("SIM", face, capRs, ratio, cx, (g.y + g.height * 0.29).toFloat(), Color.White, size = 16f)
                            text("CDU", face, capRs, ratio, cx, (g.y + g.height * 0.71).toFloat(), Color.White, size = 16f)
                        }
                    }
                }
            }
        }
        val image = scene.render()
        // The scene is closed once its image has been rendered, and the image is encoded
        // afterwards.
        scene.close()
        // PNG encoding returns nullable data, and the non-null assertion throws rather than
        // writing nothing.
        val data = image.encodeToData(EncodedImageFormat.PNG)!!
        out.writeBytes(data.bytes)
    }
}
