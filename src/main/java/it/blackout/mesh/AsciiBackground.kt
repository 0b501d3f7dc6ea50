/*
 * Keeps the wallpaper settings as Compose state, loads them once from the "mesh" preferences and
 * writes every change back, and derives an ink alpha that keeps the accent from pulling the text
 * below a contrast target. AsciiBackdrop turns a style and its measured size into a key, then
 * builds a plan and a first bitmap on the default dispatcher. While drift is live it redraws
 * frames in a loop, handing the replaced bitmap back for reuse. The bitmap is drawn behind the
 * content at the ink alpha, optionally weakened per horizontal band. BackgroundPage and its
 * private rows read AsciiBackground.style and save each pick through set.
 */
package it.blackout.mesh

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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
    /**
     * Subtitle shown under the Background toggle while the wallpaper is on.
     */
    const val ON_LINE = "Drawn once, so it costs almost no battery. Pure black saves the most."

    /** Minimum contrast ratio between the text and the background. */
    const val MIN_CONTRAST = 7.0
    /**
     * Lowest strength that strengthOf lets through; the Settings slider starts at the same 20.
     */
    const val MIN_STRENGTH = 20

    /**
     * Compose state, so every screen reading it recomposes when set, style(context) or the
     * strength slider assigns it.
     */
    var style by mutableStateOf(BgStyle())
    /**
     * Guards the one-time read from preferences; set raises it too, so a later style(context)
     * never replaces a value chosen in this session.
     */
    private var loaded = false
    /**
     * The style of the last reported build; written only through measured and volatile so another
     * thread reading it sees the newest write.
     */
    @Volatile var lastFor: BgStyle? = null; private set

    @Volatile var lastSize = IntSize.Zero; private set
    /**
     * Build time in milliseconds, including the hop to the default dispatcher.
     */
    @Volatile var lastMillis = 0.0; private set

    /**
     * Called once per finished build when AsciiBackdrop has report on, so the preview never
     * overwrites these figures.
     */
    internal fun measured(ms: Double, size: IntSize, style: BgStyle) {
        lastMillis = ms
        lastSize = size
        lastFor = style
    }

    /** Clamps a saved strength to [MIN_STRENGTH]..100. */
    fun strengthOf(saved: Int): Int = saved.coerceIn(MIN_STRENGTH, 100)

    /**
     * Reads the stored style on the first call only; every later call returns the in-memory state.
     */
    fun style(context: Context): BgStyle {
        if (!loaded) {
            loaded = true
            val p = context.getSharedPreferences("mesh", Context.MODE_PRIVATE)
            // Defaults for any key that was never saved.
            val d = BgStyle()
            // An enum name that is missing or no longer matches an entry falls back to the
            // default, and a saved strength is clamped to 20..100.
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
     * Updates the state first so the UI reacts at once; apply writes the preferences
     * asynchronously.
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
     * For example, an on style gives the glyph label, a comma, then the palette label in lower
     * case; an off style gives "Off".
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
        // Relative luminance from 0 for black to 1 for white; the 0.05 added below keeps the ratio
        // finite on pure black.
        val a = ink.luminance().toDouble()
        val b = background.luminance().toDouble()
        // The ratio does not depend on argument order; white on black gives 1.05 / 0.05 = 21, two
        // equal colors give 1.
        return (maxOf(a, b) + 0.05) / (minOf(a, b) + 0.05)
    }

    /** A color at reduced weight on pure black, blended per channel. */
    private fun over(color: Color, alpha: Float): Color =
        Color(color.red * alpha, color.green * alpha, color.blue * alpha)

    /**
     * One cached weight per palette; it is filled lazily and locked because inkAlpha can run on
     * any thread.
     */
    private val maxAlphas = HashMap<BgPalette, Float>()

    /** The largest weight at which the accent keeps a contrast of 7.25 to the
     *  text, found by bisection and cached per palette. */
    private fun maxAlpha(palette: BgPalette): Float = synchronized(maxAlphas) {
        // The search runs against Theme.text at its first use, and the result is kept for later
        // calls.
        maxAlphas.getOrPut(palette) {
            var lo = 0f
            var hi = 1f
            // Thirty halvings narrow the interval to about 1e-9; lo always holds the largest
            // weight tested that still reached 7.25, or 0 if none did.
            repeat(30) {
                val mid = (lo + hi) / 2
                // Example: if weight 0.5 still reaches 7.25, the search moves up to 0.5..1; if it
                // falls short, it moves down to 0..0.5.
                if (contrast(Theme.text, over(palette.hi, mid)) >= 7.25) lo = mid else hi = mid
            }
            lo
        }
    }
}

/**
 * The character backdrop. It is built once per size and style off the main
 * thread, then only redrawn while drifting and the window has focus.
 */
@Composable
fun AsciiBackdrop(
    style: BgStyle,
    modifier: Modifier = Modifier,
    span: Pair<Dp, Dp>? = null,
    bands: List<BgBand> = emptyList(),
    report: Boolean = true,
) {
    // Nothing is composed when the wallpaper is off, so no size is measured and no build starts.
    if (!style.on) return
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    var area by remember { mutableStateOf(IntSize.Zero) }
    // The frame currently shown; the build effect replaces it, and the drift loop replaces it once
    // per frame.
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    var plan by remember { mutableStateOf<BgPlan?>(null) }
    // Animation time in seconds; a rebuild starts from the current t, so the drift does not jump
    // back to zero.
    var t by remember { mutableStateOf(0f) }
    val wide = Here.wide

    // No key until onSizeChanged reports a non-zero area, which keeps a build from starting at
    // zero size.
    val key = if (area.width > 0 && area.height > 0) {
        // The span is where the content sits, as fractions of the width; too
        // narrow a span falls back to the whole width.
        val (left, right) = span?.let { (from, to) ->
            with(density) {
                (from.toPx() / area.width).coerceIn(0f, 1f) to (to.toPx() / area.width).coerceIn(0f, 1f)
            }
        }?.takeIf { it.second - it.first > 0.05f } ?: (0f to 1f)
        // Every field that changes the picture; strength and drift are left out, because alpha and
        // animation are applied without a rebuild.
        BgKey(
            area.width,
            area.height,
            density.density,
            style.glyphs,
            style.density,
            style.palette,
            style.source,
            wide,
            left,
            right,
        )
    } else {
        null
    }

    // A new key cancels any build still running and starts again, so only the newest size and
    // style reach plan and image.
    LaunchedEffect(key) {
        if (key == null) return@LaunchedEffect
        // A rebuild over an existing picture waits a moment, so resizing does not rebuild every frame.
        if (plan != null) delay(AsciiBackground.SETTLE_MS)
        // Timed across the dispatcher switch, so the reported figure includes the wait for a
        // worker thread.
        val start = System.nanoTime()
        val (built, bitmap) = withContext(Dispatchers.Default) {
            backdropPlan(key, measurer, t)
        }
        if (report) {
            AsciiBackground.measured((System.nanoTime() - start) / 1e6, IntSize(key.w, key.h), style)
        }
        // Setting plan restarts the drift effect below with the new plan.
        plan = built
        image = bitmap
    }

    // Drift needs the user's setting, motion not calmed, and window focus; losing focus cancels
    // the loop.
    val drift = if (style.drift && !Motion.calm) LocalWindowInfo.current.isWindowFocused else false
    LaunchedEffect(plan, drift) {
        val current = plan ?: return@LaunchedEffect
        // Without drift the static first frame from the build effect stays as it is.
        if (!drift) return@LaunchedEffect
        // The bitmap replaced last frame, handed back to be drawn into again.
        var recycle: ImageBitmap? = null
        var last = System.nanoTime()
        while (true) {
            // A fixed 83 ms wait, roughly twelve frames a second, plus the draw time of each
            // frame.
            delay(83)
            val now = System.nanoTime()
            // Real elapsed seconds, capped at 0.25, so a stall advances the clouds by at most a
            // quarter second per frame.
            t += min((now - last) / 1e9f, 0.25f)
            val old = image
            val drawn = withContext(Dispatchers.Default) {
                backdropDraw(current, recycle, t)
            }
            // The bitmap just replaced is kept for the next draw, unless it was null or is the
            // very object that was returned.
            recycle = if (old == null || old === drawn) null else old
            image = drawn
            last = now
        }
    }

    // Read during composition, so a strength change redraws the same bitmap at a new alpha without
    // rebuilding.
    val ink = AsciiBackground.inkAlpha(style)
    Box(
        modifier
            .onSizeChanged { area = it }
            .clearAndSetSemantics { }
            .drawBehind {
                val bitmap = image ?: return@drawBehind
                // Without bands, the whole bitmap is drawn once at full ink.
                if (bands.isEmpty()) {
                    drawImage(bitmap, alpha = ink)
                    return@drawBehind
                }
                // Cut the width at every band edge and draw each slice with the
                // share of the last band that covers its middle.
                val edges = (listOf(0f, size.width) + bands.flatMap { listOf(it.from.toPx(), it.to.toPx()) })
                    .map { it.coerceIn(0f, size.width) }
                    .distinct()
                    .sorted()
                // Example: width 400 with one band 100..300 at share 0.5 gives edges 0, 100, 300,
                // 400; the middle slice draws at half ink and the outer slices at full ink.
                edges.zipWithNext().forEach { (left, right) ->
                    val mid = (left + right) / 2
                    // A band covers from its start up to but not including its end; a slice under
                    // no band keeps share 1.
                    val share = bands.lastOrNull { mid >= it.from.toPx() && mid < it.to.toPx() }?.share ?: 1f
                    // Slices with a zero share are skipped rather than drawn invisibly.
                    if (share > 0f) {
                        clipRect(left, 0f, right, size.height) {
                            drawImage(bitmap, alpha = ink * share)
                        }
                    }
                }
            },
    )
}

@Composable
fun BackgroundPage(c: Context) {
    // Reads the stored style on first use; afterwards this is the shared state, so each save below
    // recomposes the page.
    val style = AsciiBackground.style(c)
    fun set(style: BgStyle) {
        AsciiBackground.set(c, style)
    }

    BgPreview(style)
    RowCard {
        // Turning the wallpaper off only flips on; the other choices stay saved for when it is
        // turned on again.
        ToggleRow(
            R.drawable.ic_image,
            "Background",
            style.on,
            if (style.on) AsciiBackground.ON_LINE else "Pure black",
        ) { set(style.copy(on = it)) }
    }
    // The controls dim while the wallpaper is off, and each one is also disabled through its
    // enabled flag.
    Column(
        Modifier.alpha(if (style.on) 1f else 0.4f),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Card(padding = 18.dp) {
            BgChoice("Characters", BgGlyphs.entries, style.glyphs, { it.label }, style.on) {
                set(style.copy(glyphs = it))
            }
            BgChoice("Density", BgDensity.entries, style.density, { it.label }, style.on) {
                set(style.copy(density = it))
            }
            BgChoice("Colour", BgPalette.entries, style.palette, { it.label }, style.on) {
                set(style.copy(palette = it))
            }
            BgChoice("Source", BgSource.entries, style.source, { it.label }, style.on) {
                set(style.copy(source = it))
            }
            // Dragging only changes the in-memory state, so the preview follows live; the save
            // happens when the drag ends.
            BgStrength(
                style,
                style.on,
                { AsciiBackground.style = style.copy(strength = it) },
                { set(AsciiBackground.style) },
            )
        }
        RowCard {
            DriftRow(style, style.on) { set(style.copy(drift = it)) }
        }
    }
}

@Composable
private fun BgPreview(style: BgStyle) {
    val shape = RoundedCornerShape(22.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .height(if (Here.wide) 168.dp else 150.dp)
            .clip(shape)
            .background(Theme.bg, shape),
    ) {
        // report is false, so this small preview never overwrites the measured figures of the real
        // backdrop.
        AsciiBackdrop(style, Modifier.fillMaxSize(), report = false)
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Txt("My group", 17, FontWeight.Black, maxLines = 1)
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    Modifier
                        .background(Theme.card, RoundedCornerShape(18.dp))
                        .padding(14.dp, 9.dp),
                ) {
                    Txt("Meet at the bridge at 6.", 14, maxLines = 1)
                }
                Box(
                    Modifier
                        .align(Alignment.End)
                        .background(Theme.text, RoundedCornerShape(18.dp))
                        .padding(14.dp, 9.dp),
                ) {
                    Txt("On my way", 14, color = Color(0xFF111111), maxLines = 1)
                }
            }
        }
    }
}

@Composable
private fun <T> BgChoice(
    label: String,
    options: List<T>,
    selected: T,
    name: (T) -> String,
    enabled: Boolean,
    onPick: (T) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Kicker(label)
        // A selection missing from options falls back to the first slot instead of -1.
        val index = options.indexOf(selected).coerceAtLeast(0)
        // The pill position animates between slot indices, so it slides across rather than
        // jumping.
        val pos by animateFloatAsState(index.toFloat(), Motion.slide(), label = "choice")
        Row(
            Modifier
                .fillMaxWidth()
                .background(Theme.tile, CircleShape)
                .padding(horizontal = 4.dp)
                .drawBehind {
                    // The sliding pill behind the selected option, with a soft shadow under it.
                    val gap = 4.dp.toPx()
                    // Example: width 300 px, three options and a 4 px gap give slots of (300 - 8)
                    // / 3 ≈ 97.3 px each, so slot 1 starts at 101.3 px.
                    val w = (size.width - (options.size - 1) * gap) / options.size
                    val x = (gap + w) * pos
                    val inset = 4.dp.toPx()
                    val h = size.height - 2 * inset
                    // The dark copy sits 1 dp lower and is painted first, so it shows as a shadow
                    // along the bottom edge of the pill.
                    drawRoundRect(
                        Color.Black.copy(alpha = 0.35f),
                        Offset(x, 1.dp.toPx() + inset),
                        Size(w, h),
                        CornerRadius(h / 2),
                    )
                    drawRoundRect(
                        Color(0xFFFAFAFA),
                        Offset(x, inset),
                        Size(w, h),
                        CornerRadius(h / 2),
                    )
                }
                .selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            options.forEachIndexed { i, option ->
                val on = i == index
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
                        .selectable(
                            selected = on,
                            interactionSource = null,
                            indication = Press(0.96f, lift = 0f, dim = 0.04f, buzz = Buzz.None),
                            enabled = enabled,
                            role = Role.RadioButton,
                        ) {
                            // Tapping the option that is already picked gives no buzz and no save.
                            if (!on) {
                                Buzz.play(Buzz.Tick)
                                onPick(option)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Dark text on the light pill for the chosen option, dim text on the track for
                    // the others.
                    Txt(
                        name(option),
                        14,
                        FontWeight.SemiBold,
                        if (on) Color(0xFF111111) else Theme.dim,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
private fun BgStrength(style: BgStyle, enabled: Boolean, onChange: (Int) -> Unit, onDone: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                Kicker("Strength")
            }
            Txt("${style.strength}%", 14, FontWeight.SemiBold, Theme.dim)
        }
        // Values are rounded to whole percent before reaching onChange; the 20..100 range matches
        // MIN_STRENGTH.
        Slider(
            value = style.strength.toFloat(),
            onValueChange = { onChange(it.roundToInt()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            valueRange = 20f..100f,
            onValueChangeFinished = onDone,
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.White,
                inactiveTrackColor = Theme.tile,
                disabledThumbColor = Theme.dim,
                disabledActiveTrackColor = Theme.dim,
                disabledInactiveTrackColor = Theme.tile,
            ),
        )
        // This note holds because inkAlpha scales every strength by the palette's capped weight.
        Txt("Text stays readable at every strength.", 13, color = Theme.dim)
    }
}

@Composable
private fun DriftRow(style: BgStyle, enabled: Boolean, onChange: (Boolean) -> Unit) {
    val calm = Motion.calm
    // Calm motion turns the row off even when the wallpaper is on.
    val live = enabled && !calm
    val context = LocalContext.current
    val note = if (calm) {
        // The reason is looked up once per calm value; when calmWhy returns null, a general note
        // is shown.
        remember(calm) { calmWhy(context) } ?: "Off while animations are removed on this phone"
    } else if (Here.wide) {
        "The clouds move slowly while this window is in front"
    } else {
        "The clouds move slowly while DarkProof is open. Uses a little battery."
    }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .pointerHoverIcon(if (live) PointerIcon.Hand else PointerIcon.Default)
            .toggleable(
                value = style.drift && !calm,
                interactionSource = null,
                indication = rowPress,
                enabled = live,
                role = Role.Switch,
            ) {
                // The buzz matches the new value before the change is saved.
                Buzz.play(if (it) Buzz.On else Buzz.Off)
                onChange(it)
            }
            .padding(12.dp, 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ic(R.drawable.ic_swap_horiz, Theme.text, 22.dp)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt("Slow drift", 17, FontWeight.SemiBold, maxLines = 1)
            Txt(note, 14, color = Theme.dim)
        }
        Spacer(Modifier.width(8.dp))
        Box(Modifier.alpha(if (live) 1f else 0.4f).widthIn(min = 44.dp)) {
            Toggle(style.drift && !calm)
        }
    }
}
