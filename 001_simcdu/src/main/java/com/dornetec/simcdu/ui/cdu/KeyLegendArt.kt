/*
 * Vector artwork for key legends: a small stroke font of capitals, digits and the few marks the
 * keys carry, drawn as filled outlines so a painter can scale one path to any cap height. A stroke
 * is a polyline; each of its segments becomes a quad and each point a round disc, all wound the
 * same way, so the non-zero fill joins them into one solid shape.
 */
package com.dornetec.simcdu.ui.cdu

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Key legends as vector outlines. */
internal object KeyLegendArt {
    /** Stroke width and the gap between letters, in cap heights. */
    private const val STROKE = 0.13f
    private const val GAP = 0.15f

    /**
     * A glyph: its centre-line width and its strokes, in a box [width] wide and 1 tall (y down from
     * the cap line to the baseline).
     */
    private class Glyph(val width: Float, val strokes: List<List<Offset>>)

    private val cache = HashMap<String, Path?>()

    /**
     * The legend [s] as a filled path in a unit cap-height box centred on (0, 0): the capitals run
     * from y -0.5 to 0.5 and the line is centred across x = 0. Null when [s] has a character the
     * artwork doesn't know. "PNL-X" is the single letter X of the stacked PNL label; a lone "." is
     * a dot in the middle of the box.
     */
    fun path(s: String): Path? = synchronized(cache) {
        if (s in cache) cache[s] else build(s).also { cache[s] = it }
    }

    private fun build(s: String): Path? {
        val text = if (s.length == 5 && s.startsWith("PNL-")) s.substring(4) else s
        if (text.isEmpty()) return null
        val out = Path()
        if (text == ".") {
            disc(out, Offset(0f, 0f), 0.14f)
            return out
        }
        val glyphs = text.map { GLYPHS[it] ?: return null }
        val total = glyphs.sumOf { (it.width + STROKE).toDouble() }.toFloat() + GAP * (glyphs.size - 1)
        var x = -total / 2f
        for (g in glyphs) {
            val ox = x + STROKE / 2f
            for (stroke in g.strokes) {
                // Centre lines are inset by half a stroke, so the ink spans exactly -0.5..0.5.
                val pts = stroke.map { Offset(ox + it.x, -0.5f + STROKE / 2f + it.y * (1f - STROKE)) }
                addStroke(out, pts)
            }
            x += g.width + STROKE + GAP
        }
        return out
    }

    /** A polyline as quads and round discs, all wound clockwise. A single point is a dot. */
    private fun addStroke(out: Path, pts: List<Offset>) {
        val r = STROKE / 2f
        if (pts.size == 1) { disc(out, pts[0], r * 1.3f); return }
        for (i in 0 until pts.size - 1) {
            val a = pts[i]; val b = pts[i + 1]
            val len = hypot(b.x - a.x, b.y - a.y)
            if (len > 1e-4f) {
                val nx = -(b.y - a.y) / len * r
                val ny = (b.x - a.x) / len * r
                polygon(out, listOf(
                    Offset(a.x + nx, a.y + ny), Offset(b.x + nx, b.y + ny),
                    Offset(b.x - nx, b.y - ny), Offset(a.x - nx, a.y - ny),
                ))
            }
        }
        for (p in pts) disc(out, p, r)
    }

    private fun disc(out: Path, c: Offset, r: Float) {
        polygon(out, List(16) { i ->
            val t = 2 * PI * i / 16
            Offset(c.x + r * cos(t).toFloat(), c.y + r * sin(t).toFloat())
        })
    }

    /** Adds a closed polygon, reversed when needed so every piece winds the same way. */
    private fun polygon(out: Path, pts: List<Offset>) {
        var area = 0f
        for (i in pts.indices) {
            val p = pts[i]; val q = pts[(i + 1) % pts.size]
            area += p.x * q.y - q.x * p.y
        }
        val ordered = if (area < 0f) pts.reversed() else pts
        out.moveTo(ordered[0].x, ordered[0].y)
        for (i in 1 until ordered.size) out.lineTo(ordered[i].x, ordered[i].y)
        out.close()
    }

    // ---- The font ---------------------------------------------------------------------------

    private fun p(x: Float, y: Float) = Offset(x, y)

    /** Points on an ellipse from [from] to [to] degrees (0 = right, 90 = down), about 10° apart. */
    private fun arc(cx: Float, cy: Float, rx: Float, ry: Float, from: Float, to: Float): List<Offset> {
        val n = maxOf(2, (kotlin.math.abs(to - from) / 10f).toInt())
        return List(n + 1) { i ->
            val t = Math.toRadians((from + (to - from) * i / n).toDouble())
            Offset(cx + rx * cos(t).toFloat(), cy + ry * sin(t).toFloat())
        }
    }

    private fun g(width: Float, vararg strokes: List<Offset>) = Glyph(width, strokes.toList())

    private const val W = 0.58f

    private val GLYPHS: Map<Char, Glyph> = buildMap {
        val w = W
        put('A', g(w, listOf(p(0f, 1f), p(w / 2, 0f), p(w, 1f)), listOf(p(w * 0.19f, 0.62f), p(w * 0.81f, 0.62f))))
        put('B', g(w, listOf(p(0f, 0.48f), p(0f, 0f), p(w * 0.68f, 0f)) + arc(w * 0.68f, 0.24f, w * 0.3f, 0.24f, -90f, 90f) + listOf(p(0f, 0.48f)),
            listOf(p(0f, 0.48f), p(w * 0.7f, 0.48f)) + arc(w * 0.7f, 0.74f, w * 0.3f, 0.26f, -90f, 90f) + listOf(p(0f, 1f), p(0f, 0.48f))))
        put('C', g(w, arc(w / 2, 0.5f, w / 2, 0.5f, -40f, -320f)))
        put('D', g(w, listOf(p(0f, 1f), p(0f, 0f), p(w * 0.42f, 0f)) + arc(w * 0.42f, 0.5f, w * 0.58f, 0.5f, -90f, 90f) + listOf(p(0f, 1f))))
        put('E', g(w, listOf(p(w, 0f), p(0f, 0f), p(0f, 1f), p(w, 1f)), listOf(p(0f, 0.5f), p(w * 0.8f, 0.5f))))
        put('F', g(w, listOf(p(w, 0f), p(0f, 0f), p(0f, 1f)), listOf(p(0f, 0.5f), p(w * 0.8f, 0.5f))))
        put('G', g(w, arc(w / 2, 0.5f, w / 2, 0.5f, -40f, -360f), listOf(p(w * 0.55f, 0.5f), p(w, 0.5f))))
        put('H', g(w, listOf(p(0f, 0f), p(0f, 1f)), listOf(p(w, 0f), p(w, 1f)), listOf(p(0f, 0.5f), p(w, 0.5f))))
        put('I', g(0.34f, listOf(p(0f, 0f), p(0.34f, 0f)), listOf(p(0.17f, 0f), p(0.17f, 1f)), listOf(p(0f, 1f), p(0.34f, 1f))))
        put('J', g(w, listOf(p(w, 0f), p(w, 0.68f)) + arc(w / 2, 0.68f, w / 2, 0.32f, 0f, 180f)))
        put('K', g(w, listOf(p(0f, 0f), p(0f, 1f)), listOf(p(w, 0f), p(0f, 0.62f)), listOf(p(w * 0.3f, 0.44f), p(w, 1f))))
        put('L', g(w, listOf(p(0f, 0f), p(0f, 1f), p(w, 1f))))
        put('M', g(0.74f, listOf(p(0f, 1f), p(0f, 0f), p(0.37f, 0.66f), p(0.74f, 0f), p(0.74f, 1f))))
        put('N', g(w, listOf(p(0f, 1f), p(0f, 0f), p(w, 1f), p(w, 0f))))
        put('O', g(0.64f, arc(0.32f, 0.5f, 0.32f, 0.5f, 0f, 360f)))
        put('P', g(w, listOf(p(0f, 1f), p(0f, 0f), p(w * 0.66f, 0f)) + arc(w * 0.66f, 0.26f, w * 0.34f, 0.26f, -90f, 90f) + listOf(p(0f, 0.52f))))
        put('Q', g(0.64f, arc(0.32f, 0.5f, 0.32f, 0.5f, 0f, 360f), listOf(p(0.38f, 0.7f), p(0.64f, 1f))))
        put('R', g(w, listOf(p(0f, 1f), p(0f, 0f), p(w * 0.66f, 0f)) + arc(w * 0.66f, 0.26f, w * 0.34f, 0.26f, -90f, 90f) + listOf(p(0f, 0.52f)),
            listOf(p(w * 0.5f, 0.52f), p(w, 1f))))
        put('S', g(w, arc(w / 2, 0.25f, w / 2, 0.25f, -25f, -270f) + arc(w / 2, 0.75f, w / 2, 0.25f, -90f, 155f)))
        put('T', g(w, listOf(p(0f, 0f), p(w, 0f)), listOf(p(w / 2, 0f), p(w / 2, 1f))))
        put('U', g(w, listOf(p(0f, 0f)) + arc(w / 2, 0.66f, w / 2, 0.34f, 180f, 0f) + listOf(p(w, 0f))))
        put('V', g(w, listOf(p(0f, 0f), p(w / 2, 1f), p(w, 0f))))
        put('W', g(0.8f, listOf(p(0f, 0f), p(0.2f, 1f), p(0.4f, 0.35f), p(0.6f, 1f), p(0.8f, 0f))))
        put('X', g(w, listOf(p(0f, 0f), p(w, 1f)), listOf(p(w, 0f), p(0f, 1f))))
        put('Y', g(w, listOf(p(0f, 0f), p(w / 2, 0.5f), p(w, 0f)), listOf(p(w / 2, 0.5f), p(w / 2, 1f))))
        put('Z', g(w, listOf(p(0f, 0f), p(w, 0f), p(0f, 1f), p(w, 1f))))
        val d = 0.54f
        put('0', g(d, arc(d / 2, 0.5f, d / 2, 0.5f, 0f, 360f)))
        put('1', g(d, listOf(p(d * 0.15f, 0.2f), p(d * 0.55f, 0f), p(d * 0.55f, 1f))))
        put('2', g(d, arc(d / 2, 0.28f, d / 2, 0.28f, -165f, 25f) + listOf(p(0f, 1f), p(d, 1f))))
        put('3', g(d, arc(d / 2, 0.25f, d / 2, 0.25f, -160f, 90f), arc(d / 2, 0.75f, d / 2, 0.25f, -90f, 160f)))
        put('4', g(d, listOf(p(d * 0.78f, 1f), p(d * 0.78f, 0f), p(0f, 0.7f), p(d, 0.7f))))
        put('5', g(d, listOf(p(d, 0f), p(d * 0.1f, 0f), p(d * 0.05f, 0.46f)) + arc(d * 0.48f, 0.68f, d * 0.52f, 0.32f, -135f, 150f)))
        put('6', g(d, arc(d / 2, 0.5f, d / 2, 0.5f, -55f, -180f) + listOf(p(0f, 0.68f)), arc(d / 2, 0.68f, d / 2, 0.32f, 0f, 360f)))
        put('7', g(d, listOf(p(0f, 0f), p(d, 0f), p(d * 0.35f, 1f))))
        put('8', g(d, arc(d / 2, 0.25f, d * 0.44f, 0.25f, 0f, 360f), arc(d / 2, 0.73f, d / 2, 0.27f, 0f, 360f)))
        put('9', g(d, arc(d / 2, 0.32f, d / 2, 0.32f, 0f, 360f), listOf(p(d, 0.32f)) + arc(d / 2, 0.5f, d / 2, 0.5f, 0f, 125f)))
        put(' ', g(0.3f))
        put('/', g(0.46f, listOf(p(0.46f, 0f), p(0f, 1f))))
        put('-', g(0.42f, listOf(p(0f, 0.5f), p(0.42f, 0.5f))))
        put('+', g(0.56f, listOf(p(0f, 0.5f), p(0.56f, 0.5f)), listOf(p(0.28f, 0.22f), p(0.28f, 0.78f))))
        put('.', g(0f, listOf(p(0f, 1f))))
        put('\u00b1', g(0.56f, listOf(p(0f, 0.4f), p(0.56f, 0.4f)), listOf(p(0.28f, 0.12f), p(0.28f, 0.68f)), listOf(p(0f, 0.92f), p(0.56f, 0.92f))))
    }
}
