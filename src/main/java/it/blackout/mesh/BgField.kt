package it.blackout.mesh

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The animated backdrop field. The cloud shapes, the light mask, the vertical fade and the
 * streak are computed once per construction as flat FloatArrays indexed `row * cols + col`.
 * Per frame, [levels] turns them into glyph levels with an 8×8 Bayer dither.
 *
 * Sources combined in [levels]:
 *   - CLOUDS — a domain-warped, tile-wrapped gradient-noise FBM, drifting sideways over time
 *   - STREAK — a diagonal light band with a three-scale Gaussian falloff, swinging slowly
 *
 * Noise is tile-wrapped on x: the period is a whole number of noise units, so the cloud
 * field wraps seamlessly across the columns.
 */
internal class BgField(
    val cols: Int,
    val rows: Int,
    val cellW: Float,
    val cellH: Float,
    val w: Int,
    val h: Int,
    val wide: Boolean,
    val focusL: Float,
    val focusR: Float,
    val cellDp: Float,
) {
    val clouds = FloatArray(cols * rows)
    val mask = FloatArray(cols * rows)
    val fade = FloatArray(rows)
    val streak = FloatArray(cols * rows)
    /** Per-cell hash value (0..255). */
    val alt = IntArray(cols * rows)

    // ── geometry, in UV/pixel space (set once) ──────────────────────────────────────────────
    private val lightX: Float = if (wide) 0.74f else 0.72f    // mask light centre, x (UV)
    private val lightY: Float = if (wide) 0.45f else 0.8f     // mask light centre, y (fraction of h)
    private val sigma: Float = if (wide) 0.42f else 0.5f      // mask falloff
    private val maskFloor: Float = if (wide) 0.2f else 0.14f  // mask floor — the mask never
                                                              //   reaches zero
    private val fadeStart: Float = 0.05f                      // vertical fade ramp, from fmin
    private val fadeEnd: Float = if (wide) 0.34f else 0.16f   //   at fadeStart up to full at
    private val fmin: Float = if (wide) 0.15f else 0.12f      //   fadeEnd
    private val equivWidth: Float =                           // letterbox-equivalent width for
        ((focusR - focusL) * w).let { if (wide) it / 0.684f else it } //   height-normalised ellipses
    private val designH: Float = if (wide) 640f else 844f

    init {
        // Noise-space height per unit width, so cloud blobs stay round when cells or the grid are
        // not square.
        val asp = rows * cellH / (cols * cellW)              // noise space: the grid's aspect
        // The tile period is 3 noise units when wide and 2 otherwise; a fixed seed gives the same
        // clouds on every rebuild.
        val cl = cloudField(cols, rows, asp, if (wide) 3 else 2, /*seed*/ 11)
        for (r in 0 until rows) {
            val yv = (r + 0.5f) * cellH / h
            fade[r] = fmin + (1f - fmin) * smooth(fadeStart, fadeEnd, yv)
            for (c in 0 until cols) {
                val idx = r * cols + c
                val xv = u(c)
                clouds[idx] = cl[idx]
                // Elliptical light mask: y distance is measured in letterbox-equivalent widths.
                val dx = xv - lightX
                val dy = ((yv - lightY) * h) / equivWidth     // letterbox-equivalent ellipse
                val e = exp(-(dx * dx + dy * dy) / (2f * sigma * sigma))
                // The mask never falls below maskFloor × fade[r], so clouds stay faintly visible far
                // from the light.
                mask[idx] = (maskFloor + (1f - maskFloor) * e) * fade[r]
                streak[idx] = streakAt(xv, yv)
                alt[idx] = ihash(c, r, 99) and 0xFF
            }
        }
    }

    /** Column → u. Window: 0..1 across the focus span (linear). Wide: mapped into 0.316..1. */
    fun u(col: Int): Float {
        val mx = ((col + 0.5f) * cellW / w - focusL) / (focusR - focusL)
        return if (wide) 0.316f + mx * 0.684f else mx
    }

    /** The light-streak layer: a curved band through (u, pX(u)), strongest mid-way along its
     *  length, with a three-scale Gaussian falloff across it. Widths scale with h/designH. */
    fun streakAt(u: Float, v: Float): Float {
        val pX: Float; val pH: Float; val env: Float
        if (wide) {
            // pH is dpX/du: the derivative of 0.05·sin(πu) is 0.05π·cos(πu), and 0.05π ≈
            // 0.15707964.
            pX = 0.740f - 0.550f * u + 0.050f * sin(u * 3.14159265f); pH = -0.550f + 0.15707964f * cos(u * 3.14159265f)
            env = ((u - 0.2f) / 0.8f).coerceIn(0f, 1f)
        } else {
            pX = 0.970f - 0.360f * u + 0.050f * sin(u * 3.14159265f); pH = -0.360f + 0.15707964f * cos(u * 3.14159265f)
            env = u.coerceIn(0f, 1f)
        }
        // e is 0 at both ends of the band and 1 where env = 0.5.
        val e = sin(env * Math.PI.toFloat())
        val slope = pH * h / equivWidth                  // band slope in pixel space
        // Dividing the vertical offset by sqrt(1 + slope²) turns it into a perpendicular distance,
        // so steep stretches are not drawn wider.
        val dist = (v - pX) * h / sqrt(1 + slope * slope) // perpendicular distance to the band
        val ax: Float; val aw: Float
        if (wide) { ax = 10f; aw = 26f } else { ax = 8f; aw = 18f }
        // Narrow with h = 844 gives b from 8 px at the ends to 26 px mid-band.
        val b = (ax + aw * e) * h / designH              // band width grows along its length
        val t = dist * dist / (b * b)
        // The three terms are 1×, 4× and 10× wide, since t/16 and t/100 mean widths 4b and 10b.
        // The peak is 0.88 at the band centre when e = 1.
        return (0.55f * exp(-t) + 0.25f * exp(-t / 16f) + 0.08f * exp(-t / 100f)) * (0.2f + 0.8f * e)
    }

    /** @param t the animation clock in seconds. */
    fun levels(source: BgSource, n: Int, t: Float, out: ByteArray) {
        // Any source other than Streak or Clouds enables both layers.
        val useClouds = source != BgSource.Streak
        val useStreak = source != BgSource.Clouds
        // Sideways cloud drift, in columns.
        val offX = (3.6f * t / cellDp)
        // A swing of ±0.08 in u with a period of 2π/0.12, about 52 s.
        val streakSwing = sin(0.12f * t) * 0.08f
        val noise = if (useClouds) 0f else 0.02f    // streak alone gets a dim floor
        for (r in 0 until rows) {
            val yv = (r + 0.5f) * cellH / h
            for (c in 0 until cols) {
                val idx = r * cols + c
                var v = noise
                // At t = 0 the precomputed cells are reused. With both layers on, clouds are
                // weighted 0.95; shown alone they get 1.25.
                if (useClouds) v += (if (offX == 0f) clouds[idx] else sampleWrap(c + offX, r)) * mask[idx] * (if (useStreak) 0.95f else 1.25f)
                if (useStreak) v += (if (streakSwing == 0f) streak[idx] else streakAt(u(c) - streakSwing, yv)) *
                    fade[r] * 1.1f
                // Bayer dither to n levels.
                val lv = floor(v * (n - 1) + BAYER8[((r and 7) shl 3) + (c and 7)]).toInt()
                // v can exceed 1 when clouds × 1.25 are added to the streak, so the level is
                // clamped.
                out[idx] = lv.coerceIn(0, n - 1).toByte()
            }
        }
    }

    /** Linear sample of the clouds at a fractional column; wraps cylindrically. */
    private fun sampleWrap(x: Float, y: Int): Float {
        // The second modulo maps negative offsets into 0..cols.
        val xw = ((x % cols) + cols) % cols
        val x0 = xw.toInt() % cols
        // The last column blends into column 0, matching the x-wrapped cloud field.
        val x1 = (x0 + 1) % cols
        val f = xw - xw.toInt()
        return clouds[y * cols + x0] * (1f - f) + clouds[y * cols + x1] * f
    }

    companion object {
        /** Ordered-dither thresholds, 0..1 — an 8×8 Bayer matrix built recursively from 2×2. */
        val BAYER8: FloatArray = run {
            val base = arrayOf(intArrayOf(0, 2), intArrayOf(3, 1))
            var m = base
            while (m.size < 8) {
                val prev = m
                val n = prev.size
                val size = n * 2
                // Each doubling sets M[y][x] = 4·prev[y%n][x%n] + base[y/n][x/n], giving 0..63
                // with each value used once at size 8.
                m = Array(size) { y -> IntArray(size) { x -> prev[y % n][x % n] * 4 + base[y / n][x / n] } }
            }
            // The +0.5 keeps every threshold strictly inside (0,1), with a mean of 0.5.
            FloatArray(64) { i -> (m[i / 8][i % 8] + 0.5f) / 64f }
        }

        // ── tile-wrapped gradient noise ─────────────────────────────────────────────────────
        fun ihash(x: Int, y: Int, s: Int): Int {
            // Int multiplication wraps on overflow; callers keep only the low 8 bits.
            var h = x * 668265261 xor (y * 374761393) xor (s * -1640531535)
            h = h xor (h ushr 15); h *= -2048144789; h = h xor (h ushr 13)
            h *= -1028477387; h = h xor (h ushr 16)
            return h
        }
        private val gradX = FloatArray(256) { i -> cos(i / 256.0 * 2 * Math.PI).toFloat() }
        private val gradY = FloatArray(256) { i -> sin(i / 256.0 * 2 * Math.PI).toFloat() }
        /**
         * A period of p ≤ 0 leaves the lattice unwrapped, so there is no tiling.
         */
        private fun wrap(i: Int, p: Int) = if (p > 0) ((i % p) + p) % p else i
        private fun smooth(e0: Float, e1: Float, x: Float): Float {
            val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f); return t * t * (3 - 2 * t)
        }

        /** Gradient noise with integer-period tiling (`px` = period on x; y is free). */
        private fun noise(x: Float, y: Float, px: Int, s: Int): Float {
            val x0 = floor(x).toInt(); val y0 = floor(y).toInt()
            val fx = x - x0; val fy = y - y0
            // Wrapping the lattice x by px makes the noise periodic in x with period px.
            val a = wrap(x0, px); val b = wrap(x0 + 1, px)
            val h00 = ihash(a, y0, s) and 0xFF; val h10 = ihash(b, y0, s) and 0xFF
            val h01 = ihash(a, y0 + 1, s) and 0xFF; val h11 = ihash(b, y0 + 1, s) and 0xFF
            val d00 = gradX[h00] * fx + gradY[h00] * fy
            val d10 = gradX[h10] * (fx - 1) + gradY[h10] * fy
            val d01 = gradX[h01] * fx + gradY[h01] * (fy - 1)
            val d11 = gradX[h11] * (fx - 1) + gradY[h11] * (fy - 1)
            // The quintic fade 6t⁵−15t⁴+10t³ has zero slope and curvature at 0 and 1, so lattice
            // seams do not show.
            val sx = fx * fx * fx * (fx * (fx * 6 - 15) + 10)
            val sy = fy * fy * fy * (fy * (fy * 6 - 15) + 10)
            return d00 + (d10 - d00) * sx + (d01 + (d11 - d01) * sx - (d00 + (d10 - d00) * sx)) * sy
        }

        /** FBM: each octave doubles the frequency and period and halves the amplitude. */
        private fun fbm(x: Float, y: Float, oct: Int, pBase: Int, s: Int): Float {
            var sum = 0f; var amp = 1f; var freq = 1; var norm = 0f
            for (i in 0 until oct) {
                // The period scales with freq, so every octave repeats after pBase units of the
                // original x.
                sum += noise(x * freq, y * freq, pBase * freq, s + i * 31) * amp
                norm += amp; amp *= 0.5f; freq *= 2
            }
            // Dividing by the amplitude sum keeps the scale fixed, e.g. 1.9375 for 5 octaves.
            return sum / norm
        }

        /**
         * A domain-warped, NORMALIZED, TILE-WRAPPED cloud field in [0,1] (row-major, fw·fh).
         * c in noise units (tile period = c); aspect = noise-units height per unit width so
         * blobs stay round in a non-square grid.
         */
        fun cloudField(fw: Int, fh: Int, aspect: Float, c: Int, seed: Int): FloatArray {
            val out = FloatArray(fw * fh); var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
            for (y in 0 until fh) {
                val py = (y + 0.5f) / fh * aspect * c
                for (x in 0 until fw) {
                    // px spans 0..c across the columns, so column fw lands exactly one period on,
                    // back at column 0.
                    val px = (x + 0.5f) / fw * c
                    // The warp is built from noise with the same period c, so the warped field
                    // still tiles.
                    val qx = px + 0.8f * fbm(px + 5.2f, py + 1.3f, 2, c, seed + 101)
                    val qy = py + 0.8f * fbm(px + 1.7f, py + 9.2f, 2, c, seed + 202)
                    val value = fbm(qx, qy, 5, c, seed)
                    out[y * fw + x] = value; if (value < lo) lo = value; if (value > hi) hi = value
                }
            }
            // A flat field would give span 0, so 1 is used to avoid dividing by zero.
            val span = (hi - lo).takeIf { it > 0f } ?: 1f
            val scale = 1f / span
            fun nrm(v: Float) = (v - lo) * scale
            // Shade by the vertical slope of the field, then add a little of the squared
            // value and clip at 1.
            val rad = max(1, (fh / (60 * aspect)).roundToInt())
            return FloatArray(out.size) { i ->
                val base = nrm(out[i])
                val (x, y) = i % fw to i / fw
                // At the top and bottom edges the difference becomes one-sided.
                val yUp = max(0, y - rad) * fw; val yDn = min(fh - 1, y + rad) * fw
                val slope = ((out[yDn + x] - out[yUp + x]) * scale * 5f + 0.5f).coerceIn(0f, 1f)
                val lit = 0.45f + 0.55f * slope
                min(1f, smooth(0.40f, 0.88f, base) * lit + 0.10f * base * base)
            }
        }
    }
}
