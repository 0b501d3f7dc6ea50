package it.blackout.mesh

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// The kit the screens are built from: text, icons, buttons, cards and switch rows.

// The "on" look: near-white fill, near-black ink.
internal val Paper = Color(0xFFFAFAFA)
internal val Ink = Color(0xFF111111)

/**
 * Text at [pt] points. With no line height the lines are 1.3 times the size apart.
 */
@Composable
fun Txt(
    text: String,
    pt: Int = 16,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Theme.text,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: Int? = null,
    align: TextAlign? = null,
) {
    val line = lineHeight ?: (pt * 1.3f).roundToInt()
    BasicText(
        text, modifier,
        TextStyle(
            color = color, fontSize = pt.sp, fontWeight = weight,
            lineHeight = line.sp, textAlign = align ?: TextAlign.Unspecified,
        ),
        overflow = TextOverflow.Ellipsis, maxLines = maxLines,
    )
}

/** A drawable tinted [tint], [size] square. It says nothing to a screen reader: the row around it does. */
@Composable
fun Ic(@DrawableRes icon: Int, tint: Color = Theme.text, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    Image(painterResource(icon), null, modifier.size(size), colorFilter = ColorFilter.tint(tint))
}

/** A dim hint with its icon, for a card of advice. */
@Composable
fun Tip(@DrawableRes icon: Int, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Ic(icon, Theme.dim, 20.dp)
        Txt(text, 15, color = Theme.dim, modifier = Modifier.weight(1f))
    }
}

/** The small label above a control. */
@Composable
fun Kicker(text: String) = Txt(text, 13, FontWeight.SemiBold, Theme.dim, maxLines = 1)

/** Where [spot] is, as its Plus Code, or as coordinates where it has none. */
@Composable
fun PlusCodeLabel(spot: Spot, pt: Int) =
    Txt("\uD83D\uDCCD " + (spot.plusCode ?: spot.text), pt, FontWeight.Medium, Theme.dim)

/**
 * The pill that all buttons share. A disabled one is faded and takes no taps.
 */
@Composable
private fun Pill(
    text: String, modifier: Modifier, enabled: Boolean, fill: Color, ink: Color,
    height: Dp = 52.dp, pt: Int = 17, edge: Color? = null, @DrawableRes icon: Int? = null, onClick: () -> Unit,
) {
    Row(
        modifier
            .heightIn(min = height)
            .tap(Press(0.97f, CircleShape), enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f)
            .background(fill, CircleShape)
            .then(if (edge != null) Modifier.border(1.dp, edge, CircleShape) else Modifier)
            .padding(horizontal = 20.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Ic(icon, ink, 20.dp)
            Spacer(Modifier.width(8.dp))
        }
        Txt(text, pt, FontWeight.SemiBold, ink, maxLines = 2, align = TextAlign.Center)
    }
}

/** The main action: a full-width white pill. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    @DrawableRes icon: Int? = null,
    onClick: () -> Unit,
) = Pill(text, modifier.fillMaxWidth(), enabled, Paper, Ink, icon = icon, onClick = onClick)

/** The other choice beside a primary one: a full-width grey pill, its label in [color]. */
@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = Theme.text,
    onClick: () -> Unit,
) = Pill(text, modifier.fillMaxWidth(), enabled, Theme.tile, color, onClick = onClick)

/** An outlined pill as wide as its label; [small] makes it low enough to end a row. */
@Composable
fun GhostButton(
    text: String,
    enabled: Boolean = true,
    small: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = Pill(
    text, modifier, enabled, Color.Transparent, Theme.text,
    height = if (small) 36.dp else 48.dp, pt = 16, edge = Theme.line, onClick = onClick,
)

/** An action that can't be taken back: a full-width red pill. */
@Composable
fun DangerButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = Pill(text, modifier.fillMaxWidth(), enabled, Theme.help, Color.White, onClick = onClick)

/**
 * A button that acts only when held for [holdMs]. While held, red fills it from the start
 * and the label reads [holding]; at the end it buzzes and calls [onDone]. Let go sooner and
 * the fill empties and [tooFast] runs. A screen reader's tap can't hold, so it calls
 * [onStart], which asks another way.
 */
@Composable
fun HoldButton(
    text: String,
    modifier: Modifier = Modifier,
    holding: String = text,
    holdMs: Long = 1500,
    tooFast: () -> Unit = {},
    onStart: () -> Unit = {},
    onDone: () -> Unit,
) {
    val fill = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val done by rememberUpdatedState(onDone)
    val early by rememberUpdatedState(tooFast)
    val asked by rememberUpdatedState(onStart)
    var held by remember { mutableStateOf(false) }
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(CircleShape)
            .background(Theme.help.copy(alpha = 0.18f))
            .pointerInput(holdMs) {
                awaitEachGesture {
                    awaitFirstDown()
                    held = true
                    Buzz.play(Buzz.Hold)
                    // The hold's length is the safeguard, so it takes its time even in calm mode.
                    val run = scope.launch {
                        fill.animateTo(1f, tween(holdMs.toInt(), easing = LinearEasing))
                        Buzz.play(Buzz.Confirm)
                        done()
                    }
                    waitForUpOrCancellation()
                    held = false
                    if (run.isActive) {
                        run.cancel()
                        early()
                    }
                    scope.launch { fill.snapTo(0f) }
                }
            }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                onClick { asked(); true }
            }
            .drawBehind { drawRect(Theme.help, size = size.copy(width = size.width * fill.value)) }
            .padding(horizontal = 20.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Txt(if (held) holding else text, 17, FontWeight.SemiBold, Color.White, maxLines = 2, align = TextAlign.Center)
    }
}

/** A quiet text-only action under the buttons. */
@Composable
fun TextAction(text: String, color: Color = Theme.dim, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .tap(Press(0.97f, RoundedCornerShape(16.dp), dim = 0.08f), onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Txt(text, 16, FontWeight.SemiBold, color, align = TextAlign.Center)
    }
}

/** A round icon button; [label] is what a screen reader says for it. */
@Composable
fun RoundIcon(@DrawableRes icon: Int, size: Dp, tint: Color, bg: Color, label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(size)
            .tap(Press(0.9f, CircleShape), label = label, onClick = onClick)
            .background(bg, CircleShape)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Ic(icon, tint, size * 0.5f)
    }
}

/** A card: content stacked 10dp apart on the card colour. */
@Composable
fun Card(padding: Dp = 18.dp, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier
            .fillMaxWidth()
            .background(Theme.card, shape)
            .litEdge(shape, 0.06f)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** A card of tappable rows; each row brings its own padding, and the card clips their presses. */
@Composable
fun RowCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Theme.card)
            .litEdge(shape, 0.06f)
            .padding(4.dp),
        content = content,
    )
}

/** A switch that only shows [on]; the row around it takes the taps. */
@Composable
fun Toggle(on: Boolean, modifier: Modifier = Modifier) {
    val pos by animateFloatAsState(if (on) 1f else 0f, Motion.slide(), label = "toggle")
    Box(
        modifier
            .size(44.dp, 26.dp)
            .background(if (on) Paper else Theme.tile, CircleShape)
            .padding(3.dp),
    ) {
        Box(
            Modifier
                .offset { IntOffset((18.dp.toPx() * pos).roundToInt(), 0) }
                .size(20.dp)
                .background(if (on) Ink else Theme.faint, CircleShape),
        )
    }
}

/** A row that switches something: its title, an optional [sub] line and the switch. */
@Composable
fun SwitchRow(title: String, on: Boolean, onChange: (Boolean) -> Unit, sub: String? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .toggleable(on, interactionSource = null, indication = rowPress, role = Role.Switch) {
                Buzz.play(if (it) Buzz.On else Buzz.Off)
                onChange(it)
            }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(title, 16, FontWeight.SemiBold)
            if (sub != null) Txt(sub, 14, color = Theme.dim)
        }
        Spacer(Modifier.width(12.dp))
        Toggle(on)
    }
}

/** A switch row in a [RowCard], with an icon; a disabled one is faded and can't be switched. */
@Composable
fun ToggleRow(
    @DrawableRes icon: Int,
    title: String,
    on: Boolean,
    sub: String?,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(on, interactionSource = null, indication = rowPress, enabled = enabled, role = Role.Switch) {
                Buzz.play(if (it) Buzz.On else Buzz.Off)
                onChange(it)
            }
            .padding(12.dp, 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ic(icon, Theme.text, 22.dp)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(title, 17, FontWeight.SemiBold, maxLines = 1)
            if (sub != null) Txt(sub, 14, color = Theme.dim)
        }
        Spacer(Modifier.width(8.dp))
        Box(Modifier.alpha(if (enabled) 1f else 0.4f).widthIn(min = 44.dp)) {
            Toggle(on)
        }
    }
}

/** Keeps the screen on while this is shown. */
@Composable
fun KeepScreenOn() {
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}

/** A one-line text field on a tile. */
@Composable
internal fun LineField(value: String, hint: String, onChange: (String) -> Unit) {
    BasicTextField(
        value, onChange,
        Modifier.fillMaxWidth().background(Theme.tile, RoundedCornerShape(16.dp)).padding(horizontal = 16.dp, vertical = 15.dp),
        textStyle = TextStyle(color = Theme.text, fontSize = 17.sp),
        singleLine = true,
        cursorBrush = SolidColor(Theme.text),
        decorationBox = { inner -> Box { if (value.isEmpty()) Txt(hint, 17, color = Theme.faint); inner() } },
    )
}
