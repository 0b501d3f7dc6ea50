package it.blackout.mesh

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

// The cloud field is sampled on a coarse grid; every glyph of every level is painted once
// into a horizontal atlas. Atlas cells are pixel-exact so each draw copies a cell 1:1
// with no scaling.
class BgPlan(val key: BgKey, measurer: TextMeasurer) {
    private val n = key.glyphs.levels.size
    private val cw: Int                 // atlas cell pixel size
    private val ch: Int

    internal val field: BgField
    /**
     * One level byte per grid cell, row-major, overwritten by every draw call.
     */
    private val levels: ByteArray
    private val starts: IntArray                 // first atlas column of each level
    private val counts: IntArray                 // glyph variants per level
    private val atlas: ImageBitmap

    init {
        val css = key.density.cell * key.scale
        // Line height is 1.75 cell widths; css 8 gives lh 14, so each atlas cell is 8×14 pixels.
        val lh = css * 1.75f
        cw = ceil(css).toInt()
        ch = ceil(lh).toInt()
        // Rounding up lets the last column and row overhang the edge rather than leave a gap.
        val cols = ceil(key.w / css).toInt()
        val rows = ceil(key.h / lh).toInt()
        field = BgField(cols, rows, css, lh, key.w, key.h, key.wide, key.focusL, key.focusR, key.density.cell)
        levels = ByteArray(cols * rows)

        val lv = key.glyphs.levels
        starts = IntArray(n); counts = IntArray(n)
        var total = 0
        // Starts are running totals of glyph counts; levels " ", ".:", "#" give starts 0, 1, 3 and
        // total 4. Level 0 still takes cells.
        for (i in 0 until n) { starts[i] = total; counts[i] = lv[i].length; total += lv[i].length }
        atlas = ImageBitmap(cw * total, ch)

        // Paint each level's glyphs into the atlas. Every glyph is measured and centred in
        // its own cell. Level 0 is blank and never painted.
        val font = FontFamily.Monospace
        // Font size is derived from the cell width.
        val fontSp = (css * 1.375f).sp
        val style = TextStyle(fontSize = fontSp, fontFamily = font)
        // With a density of 1, sp equals pixels, so font size matches the pixel cell size.
        val d = Density(1f)
        CanvasDrawScope().draw(d, LayoutDirection.Ltr, Canvas(atlas), Size(atlas.width.toFloat(), atlas.height.toFloat())) {
            for (i in 1 until n) {
                // Levels 1 to n-1 span lo to hi; n 5 gives t 0, 1/3, 2/3, 1. The max avoids
                // dividing by zero when n is 2 or less.
                val s = i - 1f; val e = max(1, n - 2)
                val t = s / e
                val col = Color(lerp(key.palette.lo.red, key.palette.hi.red, t),
                    lerp(key.palette.lo.green, key.palette.hi.green, t),
                    lerp(key.palette.lo.blue, key.palette.hi.blue, t))
                val str = lv[i]
                var a = 0
                while (a < str.length) {
                    val tl = measurer.measure(AnnotatedString(str[a].toString()), style, density = d)
                    val acell = starts[i] + a
                    drawText(tl, col, topLeft = Offset(acell * cw + (cw - tl.size.width) / 2f,
                        (ch - tl.size.height) / 2f))
                    a++
                }
            }
        }
    }

    // Draw into [into] when it matches the key's size, else into a fresh bitmap, and return it.
    fun draw(t: Float, into: ImageBitmap?): ImageBitmap {
        val f = field
        // A fresh bitmap starts transparent, so only a reused one needs clearing.
        val ic = if (into != null && into.width == key.w && into.height == key.h) into else ImageBitmap(key.w, key.h)
        val canvas = Canvas(ic)
        // A reused surface still holds the previous frame, so clear it first.
        if (ic === into) canvas.drawRect(0f, 0f, key.w.toFloat(), key.h.toFloat(),
            Paint().apply { blendMode = BlendMode.Clear })
        f.levels(key.source, n, t, levels)
        // Nearest-neighbour sampling keeps the pre-painted atlas glyphs crisp.
        val paint = Paint().apply { filterQuality = FilterQuality.None }
        val src = IntSize(cw, ch)
        for (y in 0 until f.rows) {
            val ty = (y * f.cellH).roundToInt()
            for (x in 0 until f.cols) {
                val idx = y * f.cols + x
                val lvl = levels[idx].toInt()
                // Level 0 cells stay transparent.
                if (lvl < 1) continue
                // The modulo keeps each cell's variant inside its own level's run of atlas cells.
                val cell = starts[lvl] + (if (counts[lvl] > 1) f.alt[idx] % counts[lvl] else 0)
                canvas.drawImageRect(atlas, srcOffset = IntOffset(cell * cw, 0), srcSize = src,
                    dstOffset = IntOffset((x * f.cellW).roundToInt(), ty), dstSize = src, paint = paint)
            }
        }
        return ic
    }

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
}
