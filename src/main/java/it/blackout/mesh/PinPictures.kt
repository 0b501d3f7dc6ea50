package it.blackout.mesh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The pin artwork itself: a charcoal disc with a colored ring and a chosen glyph drawn
 * WHITE, or the title's initial when there is no glyph. Clusters are a translucent veil
 * and a charcoal disc wearing the count of what they hold.
 */
object PinPictures {
    /** Pin size in dp. */
    private const val SIZE = 38f
    /**
     * Ring stroke width, in dp.
     */
    private const val RING = 2.5f

    private const val CHARCOAL = 0xFF212121.toInt()
    private const val GLYPH = 20f // of the 38dp pin

    /** Whatever [PinArt.nameOf] or [PinArt.CLUSTER] produced. Null for anything else
     *  or on a failure. */
    fun image(ctx: Context, name: String): Bitmap? = runCatching {
        when {
            name.startsWith(PinArt.CLUSTER) ->
                name.removePrefix(PinArt.CLUSTER).toIntOrNull()?.let { cluster(ctx, it) }
            name.startsWith(PinArt.PIN) -> {
                val f = name.removePrefix(PinArt.PIN).split("|", limit = 3)
                // limit = 3 keeps any '|' inside the letter. "0" means no icon, matching nameOf's
                // `icon ?: 0`. A bad color makes parseColor throw, which becomes null.
                if (f.size != 3) null else pin(ctx, f[0].toIntOrNull().takeIf { it != null && it != 0 }, Color.parseColor(f[1]), f[2])
            }
            else -> null
        }
    }.getOrNull()

    private fun pin(ctx: Context, icon: Int?, ring: Int, letter: String): Bitmap {
        val d = ctx.resources.displayMetrics.density
        val size = (SIZE * d).roundToInt()
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val mid = size / 2f
        val ringPx = RING * d
        // The stroke is centred on r, so insetting by half the ring keeps it inside the bitmap.
        val r = mid - ringPx / 2

        c.drawCircle(mid, mid, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CHARCOAL })
        c.drawCircle(mid, mid, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = ringPx; color = ring
        })

        // The icon is a drawable resource id, tinted white and centered.
        val stencil = icon?.let { ctx.getDrawable(it)?.mutate() }
        if (stencil != null) {
            val span = (GLYPH * d).roundToInt()
            // At density 2: size 76, span 40, offset 18.
            val o = ((size - span) / 2f).roundToInt()
            stencil.setTint(Color.WHITE)
            stencil.setBounds(o, o, o + span, o + span)
            stencil.draw(c)
        } else text(c, letter, 16 * d, mid, mid) // no glyph: draw the letter
        return b
    }

    /** A cluster badge: a charcoal disc sized to its label, wearing the count. */
    private fun cluster(ctx: Context, n: Int): Bitmap {
        val d = ctx.resources.displayMetrics.density
        val label = PinArt.count(n)
        val pad = 12 * d
        val em = 15 * d
        val minSize = 40 * d
        // At least 40dp so short counts stay round; a longer label widens the disc.
        val w = max(minSize, textPaint(em).measureText(label) + pad * 2)
        // The veil adds 5dp on each side of the disc.
        val side = ceil(w + 5 * d * 2).toInt() // 5dp veil each side
        val b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val mid = side / 2f
        c.drawCircle(mid, mid, mid, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(41, 255, 255, 255)
        })
        val pill = w / 2
        c.drawCircle(mid, mid, pill, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CHARCOAL })
        // Inset by half the 1.5dp stroke so the white ring stays inside the charcoal disc.
        c.drawCircle(mid, mid, pill - 0.75f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 1.5f * d; color = Color.WHITE
        })
        text(c, label, em, mid, mid)
        return b
    }

    private fun textPaint(size: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = size; typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }

    /** Draws [s] centered on ([x], [y]). */
    private fun text(c: Canvas, s: String, size: Float, x: Float, y: Float) {
        val p = textPaint(size)
        // Shift the baseline so the midpoint of ascent and descent lands on y.
        c.drawText(s, x, y - (p.fontMetrics.ascent + p.fontMetrics.descent) / 2, p)
    }
}
