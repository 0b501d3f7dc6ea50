package it.blackout.mesh

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The presses and modifiers the screens share.

/** Press of a card-sized surface: a slight squash, a little shade. */
val cardPress = Press(0.98f, RoundedCornerShape(22.dp), dim = 0.10f, lift = 0.05f)

/** Press of a row inside a [RowCard]. Silent: a row that switches something buzzes itself. */
val rowPress = Press(0.99f, RoundedCornerShape(18.dp), dim = 0.12f, buzz = Buzz.None)

/**
 * A tap with [press] as its indication, and [label] as the action's spoken label.
 */
fun Modifier.tap(
    press: Indication,
    enabled: Boolean = true,
    role: Role? = Role.Button,
    label: String? = null,
    onClick: () -> Unit,
): Modifier = clickable(
    interactionSource = null, indication = press, enabled = enabled,
    onClickLabel = label, role = role, onClick = onClick,
)

/** A tap that shows no press itself: [source] carries it to a [pressed] part inside. */
fun Modifier.tapArea(source: MutableInteractionSource, hint: String? = null, onClick: () -> Unit): Modifier =
    clickable(source, indication = null, onClickLabel = hint, role = Role.Button, onClick = onClick)

/** Shows [press] for the presses of [source], which a [tapArea] around it takes. */
fun Modifier.pressed(source: InteractionSource, press: Indication): Modifier = indication(source, press)

/**
 * A soft round halo behind the surface: [color] at [alpha] out to [spread] past its edge,
 * fading out over [blur] beyond that.
 */
fun Modifier.glow(color: Color, alpha: Float, spread: Dp, blur: Dp): Modifier = drawBehind {
    val edge = size.minDimension / 2 + spread.toPx()
    val outer = edge + blur.toPx()
    if (outer <= 0f) return@drawBehind
    val lit = color.copy(alpha = alpha)
    drawCircle(
        Brush.radialGradient(0f to lit, edge / outer to lit, 1f to Color.Transparent, center = center, radius = outer),
        outer,
    )
}

/** A 1dp white outline of [shape] at [alpha], brighter at the top, as if lit from above. */
fun Modifier.litEdge(shape: Shape, alpha: Float = 0.08f): Modifier = drawWithCache {
    val outline = shape.createOutline(size, layoutDirection, this)
    val brush = Brush.verticalGradient(listOf(Color.White.copy(alpha = alpha), Color.White.copy(alpha = alpha * 0.3f)))
    val stroke = Stroke(1.dp.toPx())
    onDrawWithContent {
        drawContent()
        drawOutline(outline, brush, style = stroke)
    }
}
