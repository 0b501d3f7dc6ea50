package it.blackout.mesh

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.jvm.internal.Ref

/**
 * The hold overlay's fade-in.
 */
suspend fun holdOverlayFadeIn(shown: Animatable<Float, AnimationVector1D>) {
    shown.animateTo(1f, Motion.fade(200))
}

/**
 * The swipe's snap back to rest: a critically damped spring, or an instant
 * snap when motion is calm.
 */
private suspend fun settleSwipe(from: Float, moved: MutableFloatState) {
    val spring = if (Motion.calm) snap<Float>() else spring<Float>(dampingRatio = 1f, stiffness = 1500f)
    animate(from, 0f, animationSpec = spring) {
            value, _ -> moved.value = value
    }
}

/**
 * Swipe-to-reply: drag a bubble horizontally to reply, and it follows the
 * finger. Releasing past the threshold fires the reply; either way the bubble
 * settles back to rest.
 */
internal suspend fun AwaitPointerEventScope.swipeToReplyGesture(
    scope: CoroutineScope, dir: Float, replySwipe: MutableState<Job?>, limit: Float,
    moved: MutableFloatState, armed: MutableState<Boolean>, onReply: State<() -> Unit>,
) {
    // requireUnconsumed = false lets the swipe start even when a child, such as a clickable
    // bubble, already consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Forward travel past the touch slop, in the swipe's direction.
    val grab = Ref.FloatRef()
    // Slop crossed backward (forward ≤ 0) is left unconsumed, so the wait continues; a lift or
    // cancel returns null and ends the gesture here.
    val drag = awaitHorizontalTouchSlopOrCancellation(down.id) { c, over ->
        val forward = over * dir
        if (forward > 0f) {
            c.consume()
            grab.element = forward
        }
    } ?: return
    // A new grab stops any settle still running.
    replySwipe.value?.cancel()
    followSwipe(grab, limit, moved, armed, grab.element)
    val settled = horizontalDrag(drag.id) { change ->
        followSwipe(grab, limit, moved, armed, grab.element + change.positionChange().x * dir)
        change.consume()
    }
    // horizontalDrag returns false on cancellation, so only a real release while armed fires the
    // reply.
    if (settled && armed.value) onReply.value()
    armed.value = false
    // Animate back to rest; the job is kept so the next grab can cancel it.
    replySwipe.value = scope.launch { settleSwipe(moved.value, moved) }
}

/**
 * One tick of a swipe's follow. Past [limit] the bubble resists, capped at
 * 1.5 × [limit]; reaching [limit] arms the reply.
 */
private fun followSwipe(
    grab: Ref.FloatRef, limit: Float, moved: MutableFloatState,
    armed: MutableState<Boolean>, offset: Float
) {
    grab.element = offset.coerceAtLeast(0f)
    // Example: limit 100, grab 160 gives 60 × 0.35 + 100 = 121; the 150 cap is reached near grab
    // 243.
    moved.value = if (grab.element <= limit) grab.element
        else min(limit * 1.5f, (grab.element - limit) * 0.35f + limit)
    val ready = grab.element >= limit
    // Comparing with the current state buzzes once per crossing, not on every tick past the limit.
    if (ready != armed.value) {
        armed.value = ready
        if (ready) Buzz.play(Buzz.Tick)   // crossed the threshold
    }
}
