/*
 * Decodes a photo from a content Uri into a bitmap whose longer side is limited to about 1280 px,
 * then looks for a JPEG encoding no larger than MAX_BYTES. The Uri overload runs load and then the
 * bitmap overload, and turns any thrown error into null. The search tries five falling qualities
 * at each edge length and shrinks the edge by a quarter between rounds. It returns the first
 * result that fits, or null once the edge drops below MIN_EDGE.
 */
package it.blackout.mesh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/** Turns a picked photo (any size) into a small JPEG of at most [MAX_BYTES].
 *  Shrinks edge + quality until it fits. */
object PhotoShrinker {
    private const val MAX_BYTES = 14_000
    private const val START_EDGE = 640
    private const val MIN_EDGE = 120

    fun jpeg(c: Context, uri: Uri): ByteArray? =
        runCatching { load(c, uri)?.let(::jpeg) }.getOrNull()

    /** Downscale + compress an in-memory bitmap to the carry-sized JPEG. */
    fun jpeg(src: Bitmap): ByteArray? {
        var edge = START_EDGE
        while (edge >= MIN_EDGE) {
            val scaled = resized(src, edge)
            for (q in intArrayOf(60, 50, 40, 30, 20)) {
                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, q, out)
                val bytes = out.toByteArray()
                if (bytes.size <= MAX_BYTES) return bytes
            }
            // Integer math gives edges of 640, 480, 360, 270, 202, 151 and then 113, so 151 is the
            // last edge tried.
            edge = edge * 3 / 4
        }
        return null
    }

    private fun resized(b: Bitmap, maxEdge: Int): Bitmap {
        val scale = maxEdge.toFloat() / maxOf(b.width, b.height)
        // A bitmap already within maxEdge is returned unchanged and is never upscaled.
        if (scale >= 1f) return b
        val w = (b.width * scale).roundToInt().coerceAtLeast(1)
        val h = (b.height * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(b, w, h, true)
    }

    private fun load(c: Context, uri: Uri): Bitmap? =
        if (Build.VERSION.SDK_INT >= 28) {
            val source = ImageDecoder.createSource(c.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { d, info, _ ->
                val scale = 1280f / maxOf(info.size.width, info.size.height)
                if (scale < 1f) {
                    d.setTargetSize(
                        (info.size.width * scale).roundToInt(),
                        (info.size.height * scale).roundToInt(),
                    )
                }
                d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // This first pass reads only the image bounds, so the sample size can be chosen before
            // any pixels are decoded.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            c.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            var sample = 1
            // Doubles the sample while halving again still leaves at least 1280; a 5000 px side
            // gets sample 2, since 5000/4 falls under 1280.
            while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= 1280) sample *= 2
            c.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        }
}
