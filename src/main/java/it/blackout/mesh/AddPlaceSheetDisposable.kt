package it.blackout.mesh

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** On dispose, runs the cancel action currently held in [cancel], if one is set. */
internal class AddPlaceSheetDisposable(
    private val cancel: MutableState<(() -> Unit)?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the delegate only at dispose time, so the latest action set runs.
        cancel.value?.invoke()
    }
}
