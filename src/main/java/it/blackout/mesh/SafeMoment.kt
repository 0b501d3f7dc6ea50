package it.blackout.mesh

import androidx.compose.animation.core.Animatable

/** Animation state for the "safe" moment: the check and the ring, and how many receipts were seen. */
class SafeMoment(internal var seen: Int) {

    /**
     * Both start at 1f, the same value, so check and ring begin in step.
     */
    internal val check = Animatable(1f)
    internal val ring = Animatable(1f)

    companion object {
        const val RING_MS = 550L
    }
}
