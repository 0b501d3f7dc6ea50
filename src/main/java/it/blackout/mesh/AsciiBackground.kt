package it.blackout.mesh

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.IntSize

/**
 * The wallpaper settings in one place: what Settings shows, what gets
 * saved, and the checks on drawing time and contrast.
 */
object AsciiBackground {
    /** Level for a new install; higher on wide screens. */
    val defaultStrength: Int get() = if (Here.wide) 60 else 45

    /** Frames per second for the drifting background. */
    const val DRIFT_FPS = 12

    /** Settle delay in milliseconds. */
    const val SETTLE_MS = 150L
    const val ON_LINE = "Drawn once, so it costs almost no battery. Pure black saves the most."

    /** Minimum contrast ratio between the text and the background. */
    const val MIN_CONTRAST = 7.0
    /**
     * Saved strengths below this are raised to it by strengthOf.
     */
    const val MIN_STRENGTH = 20

    var style by mutableStateOf(BgStyle())
    private var loaded = false
    @Volatile var lastFor: BgStyle? = null; private set

    @Volatile var lastSize = IntSize.Zero; private set
    @Volatile var lastMillis = 0.0; private set

    internal fun measured(ms: Double, size: IntSize, style: BgStyle) {
        lastMillis = ms
        lastSize = size
        lastFor = style
    }

    /** Clamps a saved strength to [MIN_STRENGTH]..100. */
    fun strengthOf(saved: Int): Int = saved.coerceIn(MIN_STRENGTH, 100)

    /**
     * Prefs are read once per process. A missing or unknown enum name falls back to the BgStyle
     * default, and strength is clamped.
     */
    fun style(context: Context): BgStyle {
        if (!loaded) {
            loaded = true
            val p = context.getSharedPreferences("mesh", Context.MODE_PRIVATE)
            val d = BgStyle()
            style = BgStyle(
                on = p.getBoolean("bg_on", d.on),
                glyphs = BgGlyphs.entries.find { it.name == p.getString("bg_glyphs", null) } ?: d.glyphs,
                density = BgDensity.entries.find { it.name == p.getString("bg_density", null) } ?: d.density,
                palette = BgPalette.entries.find { it.name == p.getString("bg_palette", null) } ?: d.palette,
                source = BgSource.entries.find { it.name == p.getString("bg_source", null) } ?: d.source,
                strength = strengthOf(p.getInt("bg_strength", d.strength)),
                drift = p.getBoolean("bg_drift", d.drift),
            )
        }
        return style
    }

    /**
     * Marks loaded so a later style(context) won't replace this with stored values. apply() writes
     * in the background.
     */
    fun set(context: Context, next: BgStyle) {
        style = next
        loaded = true
        context.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit()
            .putBoolean("bg_on", next.on)
            .putString("bg_glyphs", next.glyphs.name)
            .putString("bg_density", next.density.name)
            .putString("bg_palette", next.palette.name)
            .putString("bg_source", next.source.name)
            .putInt("bg_strength", next.strength)
            .putBoolean("bg_drift", next.drift)
            .apply()
    }

    /**
     * The summary shows "Off" whenever the background is off, whatever the other settings are.
     */
    fun summary(style: BgStyle): String =
        if (style.on) "${style.glyphs.label}, ${style.palette.label.lowercase()}" else "Off"

    /**
     * The alpha of the drawn ink: the strength, scaled by the palette's share
     * and by the largest alpha that still keeps the text readable.
     */
    fun inkAlpha(style: BgStyle): Float =
        (style.strength.coerceIn(0, 100) / 100f) * style.palette.share * maxAlpha(style.palette)

    /** The accent alone on the real black background, at this weight. */
    fun peak(style: BgStyle): Color = over(style.palette.hi, inkAlpha(style))

    /** Contrast between [text] and the brightest ink of [style]. */
    fun worstContrast(style: BgStyle, text: Color = Theme.text): Double = contrast(text, peak(style))

    /** Contrast ratio between two colors, from their relative luminance. */
    fun contrast(ink: Color, background: Color): Double {
        // Standard contrast ratio: white (1.0) on black (0.0) gives 1.05 / 0.05 = 21.
        val a = ink.luminance().toDouble()
        val b = background.luminance().toDouble()
        return (maxOf(a, b) + 0.05) / (minOf(a, b) + 0.05)
    }

    /** A color at reduced weight on pure black, blended per channel. */
    private fun over(color: Color, alpha: Float): Color =
        Color(color.red * alpha, color.green * alpha, color.blue * alpha)

    /**
     * Guarded by synchronized in maxAlpha.
     */
    private val maxAlphas = HashMap<BgPalette, Float>()

    /** The largest weight at which the accent keeps a contrast of 7.25 to the
     *  text, found by bisection and cached per palette. */
    private fun maxAlpha(palette: BgPalette): Float = synchronized(maxAlphas) {
        maxAlphas.getOrPut(palette) {
            var lo = 0f
            var hi = 1f
            // Thirty halvings shrink the gap past Float precision. lo only moves to weights that
            // pass, so the result keeps at least 7.25, above MIN_CONTRAST.
            repeat(30) {
                val mid = (lo + hi) / 2
                if (contrast(Theme.text, over(palette.hi, mid)) >= 7.25) lo = mid else hi = mid
            }
            lo
        }
    }
}
