/*
 * Renders the CDU headlessly into PNG icon files. writeAll makes one SkiaCduText and calls write
 * once per size. write builds a painter and a fixed draw state, then computes a square viewport
 * centred on VIEW. It paints the base and lit layers plus the two green words into an
 * ImageComposeScene and then encodes the result.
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
import com.dornetec.simcdu.core.CduBrightness
import com.dornetec.simcdu.core.CduGeometry
import com.dornetec.simcdu.core.CduKeyboard
import com.dornetec.simcdu.core.CduLighting
import com.dornetec.simcdu.core.CduLights
import com.dornetec.simcdu.core.CduScreen
import com.dornetec.simcdu.core.ScreenFont
import com.dornetec.simcdu.ui.cdu.CduDrawState
import com.dornetec.simcdu.ui.cdu.CduFaces
import com.dornetec.simcdu.ui.cdu.CduPainter
import org.jetbrains.skia.EncodedImageFormat
import java.io.File

/**
 * Writes the app-icon PNGs to [dir] by drawing the CDU off-screen and headless
 * via a Skia [ImageComposeScene].
 *
 * - `cdu-{N}.png`        square render of [VIEW] at each size
 * - `foreground-{N}.png` the same view widened by [ADAPTIVE] for adaptive-icon
 *   foregrounds
 *
 * The glass shows green PSX "SIM" over green PSX "CDU".
 */
object IconGen {

    /** Geometry with the B737 keyboard layout. */
    private val geo = CduGeometry.model(false, CduKeyboard.B737)

    /** Square view [x0=10, y0=14, w=936, h=936] of the CDU drawn into each icon. */
    val VIEW = Box(10.0, 14.0, 936.0, 936.0)

    /** CRT-phosphor green for the glass text. */
    private val CRT_GREEN = Color(0x00, 0xFF, 0x3E)

    /** Widening of [VIEW] for the adaptive-icon foregrounds. */
    const val ADAPTIVE = 1.5f

    /**
     * The return value of mkdirs is ignored, so an existing dir is fine; writeBytes replaces files
     * left by an earlier run.
     */
    fun writeAll(dir: File) {
        dir.mkdirs()
        val text = SkiaCduText()
        // Square icons.
        for (s in listOf(16, 24, 32, 48, 64, 72, 96, 128, 144, 192, 256, 512, 1024)) {
            write(File(dir, "cdu-$s.png"), s, widen = 1f, text = text)
        }
        // Adaptive foregrounds: widened square view.
        for (s in listOf(108, 162, 216, 324, 432, 1024)) {
            // Size 1024 is in both lists, but the "cdu-" and "foreground-" prefixes keep the two
            // files apart.
            write(File(dir, "foreground-$s.png"), s, widen = ADAPTIVE, text = text)
        }
        println("Wrote icons to ${dir.absolutePath}")
    }

    private fun write(out: File, sizePx: Int, widen: Float, text: SkiaCduText) {
        val painter = CduPainter(geo, text)
        // Every size gets this same state, so the icons differ only in scale and crop.
        val state = CduDrawState(
            CduScreen.EMPTY,
            false,
            1.0,
            CduLights(0),
            emptySet(),
            CduBrightness.MAX,
            lighting = CduLighting.BRIGHT,
        )
        // Center the (widened) square view in the output.
        val side = VIEW.width.toFloat() * widen
        // The viewport stays centred on VIEW's middle (478, 482): with widen 1, side is 936 and
        // the origin is (10, 14); with widen 1.5, side is 1404 and the origin is (-224, -220).
        val vx = (VIEW.x + VIEW.width / 2).toFloat() - side / 2
        val vy = (VIEW.y + VIEW.height / 2).toFloat() - side / 2
        // This maps CDU units to pixels, e.g. 512 / 936 ≈ 0.547 for a square icon, or 1024 / 1404
        // ≈ 0.729 for the largest foreground.
        val scale = sizePx / side
        // Density(1f) makes the Canvas's fillMaxSize exactly sizePx by sizePx pixels.
        val scene = ImageComposeScene(
            width = sizePx,
            height = sizePx,
            density = Density(1f),
            content = {
                Canvas(Modifier.fillMaxSize()) {
                    // Opaque black backdrop.
                    drawRect(Color.Black)
                    // The scale is outer and the translate is inner, so a CDU point p lands at (p
                    // − v) × scale, putting (vx, vy) at the pixel origin.
                    scale(scale, scale, Offset.Zero) {
                        translate(-vx, -vy) {
                            with(painter) {
                                // Base and lit layers of the CDU.
                                drawBase(state)
                                drawLit(state, true)
                                // Green PSX "SIM" over green PSX "CDU", placed
                                // relative to the glass.
                                val g = geo.glass
                                // The cap height is in CDU units and scales with the drawing,
                                // about 112 px tall in the 512 icon.
                                val cap = 205f
                                val face = CduFaces.screen(ScreenFont.PSX, false, big = true)
                                val ratio = ScreenFont.PSX.capRatio(big = true).toFloat()
                                val cx = (g.x + g.width / 2).toFloat()
                                // The 0.29 and 0.71 factors place the two words symmetrically
                                // about the glass's vertical middle.
                                text("SIM", face, cap, ratio, cx, (g.y + g.height * 0.29).toFloat(),
                                    CRT_GREEN, embolden = 16f)
                                text("CDU", face, cap, ratio, cx, (g.y + g.height * 0.71).toFloat(),
                                    CRT_GREEN, embolden = 16f)
                            }
                        }
                    }
                }
            },
        )
        val img = scene.render()
        // The scene is closed right after rendering; the returned image is still encoded
        // afterwards.
        scene.close()
        // The !! throws if Skia returns no data, so a failed encoding stops writeAll before the
        // remaining sizes are written.
        val png = img.encodeToData(EncodedImageFormat.PNG)!!
        out.writeBytes(png.bytes)
    }
}
