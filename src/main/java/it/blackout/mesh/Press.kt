package it.blackout.mesh

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Press indication for a surface.
 *
 *  1. squash — scales the surface toward its centre to [down] while pressed.
 *  2. tint — darkens by [dim] (and optionally lightens by [light]) while held;
 *     brightens by [lift] while hovered.
 *  3. feedback — one haptic Buzz tick at the start of the press.
 *  4. focus — a white ring around the shape on keyboard focus.
 *
 * Squash is rendered via a scale transform in draw, so content scales with the
 * surface.
 */
class Press(
    val down: Float = 0.97f,
    val shape: Shape = CircleShape,
    val dim: Float = 0.18f,
    val lift: Float = 0.05f,
    val buzz: Int = 1,
    val bouncy: Boolean = false,
    val light: Float = 0.0f,
) : IndicationNodeFactory {

    override fun create(interactionSource: InteractionSource): DelegatableNode =
        Node(interactionSource, this)

    /**
     * Press values with the same settings compare equal, so an equal Press built again on
     * recomposition counts as the same indication.
     */
    override fun equals(other: Any?) =
        other is Press && other.down == down && other.shape == shape &&
            other.dim == dim && other.lift == lift && other.buzz == buzz &&
            other.bouncy == bouncy && other.light == light
    /**
     * Hashes only down, shape, buzz and dim; each is also compared in equals, so equal values
     * always hash alike.
     */
    override fun hashCode() =
        31 * (31 * (31 * down.hashCode() + shape.hashCode()) + buzz) + dim.hashCode()

    private class Node(
        val source: InteractionSource,
        val p: Press,
    ) : Modifier.Node(), DrawModifierNode {

        // 0.0005 is the visibility threshold, and the squash specs get the same value, so they
        // settle at that precision.
        val squash = Animatable(1f, 0.0005f)  // press scale
        val shade = Animatable(0f)            // dim while held
        val glow = Animatable(0f)             // hover highlight
        var focused by mutableStateOf(false)  // set by keyboard focus interactions

        override fun onAttach() {
            coroutineScope.launch {
                source.interactions.collect {
                    when (it) {
                        is PressInteraction.Press -> {
                            Buzz.play(p.buzz)
                            // Each animation runs in its own child coroutine so collect is never
                            // blocked. A later animateTo on the same Animatable cancels this one,
                            // so a quick release takes over mid-squash.
                            launch { squash.animateTo(p.down, Motion.sink(0.0005f)) }
                            launch { shade.animateTo(1f, Motion.sink()) }
                        }
                        is PressInteraction.Release, is PressInteraction.Cancel -> {
                            // settle back to full size; bouncy keys use a different spec
                            launch {
                                squash.animateTo(1f, if (p.bouncy) Motion.round(0.0005f) else Motion.rise(0.0005f))
                            }
                            launch { shade.animateTo(0f, Motion.fade(160)) }
                        }
                        is HoverInteraction.Enter -> launch { glow.animateTo(1f, Motion.fade(120)) }
                        is HoverInteraction.Exit  -> launch { glow.animateTo(0f, Motion.fade(200)) }
                        // focus interactions drive the focus ring
                        is FocusInteraction.Focus -> focused = true
                        is FocusInteraction.Unfocus -> focused = false
                    }
                }
            }
        }

        override fun ContentDrawScope.draw() {
            // Reading these state values makes draw rerun on each animation frame and on focus
            // change.
            val s = squash.value
            // Scales about the centre, so content, tints and focus ring shrink together.
            scale(s, s) {   // squash toward center
                this@draw.drawContent()

                // tint: white while hovered, black while held, optional white while held
                val g = glow.value
                val h = shade.value
                // Skips building the outline when neither tint is showing.
                if (g > 0f || h > 0f) {
                    val outline = p.shape.createOutline(size, layoutDirection, this@draw)
                    // Alpha is the setting times progress: default dim 0.18 at full shade draws
                    // black at alpha 0.18.
                    if (g > 0f && p.lift > 0f)
                        drawOutline(outline, Color.White, alpha = p.lift * g)   // hover
                    if (h > 0f && p.dim > 0f)
                        drawOutline(outline, Color.Black, alpha = p.dim * h)    // sink on hold
                    if (h > 0f && p.light > 0f)
                        drawOutline(outline, Color.White, alpha = p.light * h)  // light on hold
                }

                // keyboard-focus ring, only when Here.keys is set
                if (focused && Here.keys) {
                    // The negative inset grows the area by 3dp on each side, so the 2dp stroke is
                    // centred 3dp outside the shape's edge.
                    inset(-3.dp.toPx()) {
                        drawOutline(
                            p.shape.createOutline(size, layoutDirection, this@draw),
                            Color.White,
                            style = Stroke(2.dp.toPx()),
                        )
                    }
                }
            }
        }
    }
}
