package it.blackout.mesh

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

// A press with the secondary button opens the row's menu; the press is consumed first.
internal suspend fun AwaitPointerEventScope.detectSecondaryPress(openMenu: () -> Unit) {
    // Loops until the pointer-input coroutine is cancelled, and other events are left untouched.
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            // Marks every change consumed, so handlers that check consumption skip this press.
            event.changes.forEach { it.consume() }
            openMenu()
        }
    }
}
