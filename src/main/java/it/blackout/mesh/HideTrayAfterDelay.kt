/*
 * Waits 550 ms, then clears tray and trayLeaving; if cancelled during the wait, both stay
 * unchanged.
 */
package it.blackout.mesh

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideTrayAfterDelay(
    tray: MutableState<Boolean>,
    trayLeaving: MutableState<Boolean>,
) {
    delay(550)
    tray.value = false
    trayLeaving.value = false
}
