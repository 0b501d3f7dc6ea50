package it.blackout.mesh

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Taps on a voice note's seek bar: a long press calls [holds], a tap seeks to where it landed.
 */
internal suspend fun PointerInputScope.seekBarTaps(
    holds: State<() -> Unit>,
    seeks: State<(Float) -> Unit>,
) {
    // A tap maps its x across the bar width to a seek position. A long press never seeks.
    detectTapGestures(
        onLongPress = { holds.value() },
        onTap = { offset -> seeks.value(Voice.seekAt(offset.x, size.width)) },
    )
}
