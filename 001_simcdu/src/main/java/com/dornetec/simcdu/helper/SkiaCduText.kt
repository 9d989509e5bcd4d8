/*
 * Draws CDU text with Skia typefaces loaded from bundled font resources, caching a Font per face
 * and size. Every face is resolved once at construction, and any face whose resource or system
 * lookup fails maps to one shared fallback typeface; those faces are listed in missing. drawText
 * reuses a single Paint and font cache across calls, centering each string horizontally on a point
 * and drawing it on a baseline.
 */
package com.dornetec.simcdu.helper

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import com.dornetec.simcdu.ui.cdu.CduFace
import com.dornetec.simcdu.ui.cdu.CduTextRenderer
import org.jetbrains.skia.Data
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.Typeface

/** CDU text painter that draws the CDU typefaces directly with Skia. */
class SkiaCduText : CduTextRenderer {

    /**
     * Uses system Consolas when available and otherwise the legacy default lookup; the !! throws
     * if that lookup also returns null.
     */
    private val fallback = FontMgr.default.matchFamilyStyle("Consolas", FontStyle.NORMAL)
        ?: FontMgr.default.legacyMakeTypeface("", FontStyle.NORMAL)!!

    /**
     * Built eagerly for every CduFace entry, so a new entry without a branch fails to compile, and
     * a null result becomes the fallback.
     */
    private val faces: Map<CduFace, Typeface> = CduFace.entries.associateWith { face ->
        when (face) {
            CduFace.MONO_REGULAR -> load("b612_mono_regular.ttf")
            CduFace.MONO_BOLD -> load("b612_mono_bold.ttf")
            CduFace.SANS -> load("b612_regular.ttf")
            CduFace.KEYBOARD -> load("747CDU-Keyboard.ttf")
            CduFace.PLEX_REGULAR -> load("ibm_plex_mono_regular.ttf")
            CduFace.PLEX_BOLD -> load("ibm_plex_mono_bold.ttf")
            CduFace.ANON_REGULAR -> load("anonymous_pro_regular.ttf")
            CduFace.ANON_BOLD -> load("anonymous_pro_bold.ttf")
            CduFace.PSX_LARGE -> load("psx_large.ttf")
            CduFace.PSX_SMALL -> load("psx_small.ttf")
            // System faces resolve only when the platform has Consolas; otherwise they use the
            // fallback and appear in missing.
            CduFace.SYSTEM_REGULAR -> FontMgr.default.matchFamilyStyle("Consolas", FontStyle.NORMAL)
            CduFace.SYSTEM_BOLD -> FontMgr.default.matchFamilyStyle("Consolas", FontStyle.BOLD)
        } ?: fallback
    }

    /** Faces that could not be loaded and use the fallback typeface instead. */
    val missing: List<CduFace> = faces.filterValues { it === fallback }.keys.toList()

    /**
     * Keyed by face and point size, so it grows with each distinct size and nothing is ever
     * removed.
     */
    private val fonts = HashMap<Pair<CduFace, Float>, Font>()
    private val paint = Paint().apply { isAntiAlias = true }

    /**
     * Reads the whole resource from /fonts on the classpath; a missing resource or an unparsable
     * font yields null, which maps to the fallback.
     */
    private fun load(file: String): Typeface? {
        val bytes = SkiaCduText::class.java.getResourceAsStream("/fonts/$file")?.use { it.readBytes() }
            ?: return null
        return FontMgr.default.makeFromData(Data.makeFromBytes(bytes))
    }

    override fun DrawScope.drawText(
        s: String,
        face: CduFace,
        size: Float,
        color: Color,
        cx: Float,
        baselineY: Float,
        sx: Float,
        embolden: Float,
    ) {
        // faces holds every CduFace entry, so getValue does not throw here.
        val font = fonts.getOrPut(face to size) {
            Font(faces.getValue(face), size).apply { isSubpixel = true }
        }
        paint.color = color.toArgb()
        // A positive embolden value also strokes the glyph outlines with that width and round
        // joins, thickening the text.
        if (embolden > 0f) {
            paint.mode = PaintMode.STROKE_AND_FILL
            paint.strokeWidth = embolden
            paint.strokeJoin = PaintStrokeJoin.ROUND
        } else {
            paint.mode = PaintMode.FILL
        }
        // Width is measured unscaled, so drawing at -width/2 inside the scaled canvas centers on
        // cx; for example, width 40 and sx 0.5 span cx-10 to cx+10.
        val width = font.measureTextWidth(s)
        val canvas = drawContext.canvas.nativeCanvas
        // save and restore keep the translate and scale from affecting later draws on the same
        // canvas.
        canvas.save()
        canvas.translate(cx, baselineY)
        if (sx != 1f) canvas.scale(sx, 1f)
        canvas.drawString(s, -width / 2f, 0f, font, paint)
        canvas.restore()
    }
}
