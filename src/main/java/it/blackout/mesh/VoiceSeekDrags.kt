package it.blackout.mesh

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Dragging the play mark along a voice note: [drags] follows the finger (null when the drag is over)
 * and [seeks] gets the final position when the finger lets go.
 */
internal suspend fun PointerInputScope.seekBarDrags(
    drags: State<(Float?) -> Unit>,
    seeks: State<(Float) -> Unit>,
) {
    //where it ended up, so it can be moved there for real once the finger lets go rather than on
    //every step of the drag
    var landed = 0f
    // Seeking happens only on drag end. A cancelled drag clears the mark without moving playback.
    // Drag start also sets landed, so a drag that ends without moving seeks where it began.
    detectHorizontalDragGestures(
        onDragStart = { offset ->
            landed = Voice.seekAt(offset.x, size.width)
            drags.value(landed)
        },
        onDragEnd = { seeks.value(landed); drags.value(null) },
        onDragCancel = { drags.value(null) },
        onHorizontalDrag = { change, _ ->
            change.consume()
            landed = Voice.seekAt(change.position.x, size.width)
            drags.value(landed)
        },
    )
}
