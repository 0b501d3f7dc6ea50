package it.blackout.mesh

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

/**
 * Hold-to-record gesture on the mic: starts a recording on press, tracks the lift while the finger
 * moves, and locks, cancels or ends the recording depending on where the finger slides or lets go.
 */
internal suspend fun AwaitPointerEventScope.holdMicGesture(
    rec: VoiceRec,
    starts: State<() -> Boolean>,
    lift: MutableFloatState,
    locks: State<() -> Unit>,
    ends: State<(Boolean) -> Unit>,
) {
    val down = awaitFirstDown()
    // Consuming the press keeps other handlers from reacting to it.
    down.consume()
    // already recording, or the recording did not start: just wait for the finger to go
    if (rec.on || !starts.value()) {
        waitForUpOrCancellation()
        return
    }
    var keep = true
    // One dp in pixels, passed to the lift and slide calculations.
    val dpPx = 1.dp.toPx()
    try {
        while (true) {
            val event = awaitPointerEvent()
            // Only the pointer that started the gesture is followed, so other fingers are ignored.
            val mine = event.changes.firstOrNull { it.id == down.id }
            // the finger vanished from the event: end without keeping the note
            if (mine == null) {
                keep = false
                break
            }
            // released: end and keep the note
            if (!mine.pressed) break
            lift.floatValue = Voice.lift(mine.position.y, dpPx)
            when (Voice.slide(mine.position.x, mine.position.y, size.width, size.height, dpPx)) {
                Voice.Slide.LOCK -> {
                    mine.consume()
                    lift.floatValue = 0f
                    // Returns without calling ends, so a locked recording keeps running after the
                    // finger leaves.
                    locks.value()
                    return
                }
                Voice.Slide.CANCEL -> { keep = false; break }
                Voice.Slide.HOLD -> mine.consume()
            }
        }
    } catch (e: CancellationException) {
        // gesture cancelled: reset the lift and drop the note unless it was locked
        lift.floatValue = 0f
        if (!rec.locked) ends.value(false)
        // Rethrown so the cancellation still propagates.
        throw e
    }
    lift.floatValue = 0f
    // The note is kept only on a plain release. A cancel slide or a lost pointer passes false.
    ends.value(keep)
}
