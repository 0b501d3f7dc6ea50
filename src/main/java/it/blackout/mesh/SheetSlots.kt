/*
 * Defines stored composable slots: a Grab call with fixed dp values, a dimmed Cancel label and an
 * empty column.
 */
package it.blackout.mesh

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val grabHandle: @Composable () -> Unit = {

    Grab(8.dp, 14.dp)

}

/**
 * Same text and styling as cancelButtonLabel in ScreenSlots, but it is a separate value, so a
 * change to one does not carry over to the other.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = {

    Txt("Cancel", 16, FontWeight.SemiBold, Theme.dim)

}

// Column content that draws nothing.
internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {

}
