package it.blackout.mesh

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Motion settings that belong to the app, not to the platform.
 *
 * When [calm] is set, every spec snaps immediately instead of animating.
 */
object Motion {
    // Observable state, so specs read inside composition follow changes to it.
    var calm by mutableStateOf(false)

    /**
     * No bounce and stiffness 3800, so this settles fastest here. The threshold is the distance at
     * which the spring counts as finished.
     */
    fun sink(threshold: Float = .01f): FiniteAnimationSpec<Float> =
        if (calm) snap() else spring(Spring.DampingRatioNoBouncy, 3800f, threshold)

    /**
     * Damping below 1 lets this spring and round overshoot before settling.
     */
    fun rise(threshold: Float = .01f): FiniteAnimationSpec<Float> =
        if (calm) snap() else spring(.6f, 800f, threshold)

    fun round(threshold: Float = .01f): FiniteAnimationSpec<Float> =
        if (calm) snap() else spring(.55f, 600f, threshold)

    /**
     * The finer .001 threshold keeps it moving until nearly exact.
     */
    fun slide(): FiniteAnimationSpec<Float> =
        if (calm) snap() else spring(.7f, 500f, .001f)

    fun <T> fade(ms: Int = 150): FiniteAnimationSpec<T> =
        if (calm) snap() else tween(ms)
}
