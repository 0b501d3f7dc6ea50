package it.blackout.mesh

import android.view.HapticFeedbackConstants
import android.view.View

/** Haptic feedback, played through a view. */
object Buzz {
    /** No feedback. */
    const val None = 0
    const val Key = 1
    const val Tap = 2
    const val On = 3
    const val Off = 4
    const val Tick = 5
    const val Hold = 6
    const val Confirm = 7
    const val Reject = 8

    /** The view that plays the feedback. */
    var view: View? = null

    /**
     * Unknown kinds, None included, play nothing.
     */
    fun play(kind: Int) {
        // Before API 34 the toggle and tick kinds fall back to a clock tick.
        val legacy = androidSdk() < 34
        val t = when (kind) {
            Key -> HapticFeedbackConstants.VIRTUAL_KEY
            Tap -> HapticFeedbackConstants.KEYBOARD_TAP
            On -> if (legacy) HapticFeedbackConstants.CLOCK_TICK else HapticFeedbackConstants.TOGGLE_ON
            Off -> if (legacy) HapticFeedbackConstants.CLOCK_TICK else HapticFeedbackConstants.TOGGLE_OFF
            Tick -> if (legacy) HapticFeedbackConstants.CLOCK_TICK else HapticFeedbackConstants.SEGMENT_TICK
            Hold -> HapticFeedbackConstants.LONG_PRESS
            // Before API 30, confirm falls back to a key press and reject to a long press.
            Confirm -> if (androidSdk() >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
            Reject -> if (androidSdk() >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
            else -> return
        }
        // Nothing plays while no view is set.
        view?.performHapticFeedback(t)
    }
}
