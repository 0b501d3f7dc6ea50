/*
 * Runs the stored callback when the effect is disposed; a null callback does nothing.
 */
package it.blackout.mesh

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VouchSheetDisposable(private val cancel: MutableState<(() -> Unit)?>) : DisposableEffectResult {
    override fun dispose() { cancel.value?.invoke() }
}
