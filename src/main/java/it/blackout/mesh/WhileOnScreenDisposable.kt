package it.blackout.mesh

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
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

/**
 * Runs [start] while the screen shows this: when it comes into view and each time the app
 * comes back to the front. The function [start] gives back is called when the screen goes
 * to the back or leaves, or [key] changes.
 */
@Composable
fun WhileOnScreen(key: Any?, start: () -> (() -> Unit)?) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val begin by rememberUpdatedState(start)
    DisposableEffect(key, lifecycle) {
        val stop = Ref.ObjectRef<(() -> Unit)?>()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (stop.element == null) stop.element = begin()
                Lifecycle.Event.ON_STOP -> { stop.element?.invoke(); stop.element = null }
                else -> {}
            }
        }
        // Adding the observer to a started lifecycle sends ON_START at once.
        lifecycle.addObserver(observer)
        WhileOnScreenDisposable(lifecycle, observer, stop)
    }
}
