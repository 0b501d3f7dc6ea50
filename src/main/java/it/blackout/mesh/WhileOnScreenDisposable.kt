package it.blackout.mesh

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref

private class WhileOnScreenDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val stop: Ref.ObjectRef<(() -> Unit)?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Runs stop if it is set and then clears it, so a second dispose never runs it again.
        stop.element?.invoke()
        stop.element = null
    }
}
