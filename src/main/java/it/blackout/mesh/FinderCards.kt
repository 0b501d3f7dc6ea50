/*
 * Defines two stored column-scoped composable lambdas: one draws nothing, the other draws a dimmed
 * 14 pt hint about Bluetooth signal strength.
 */
package it.blackout.mesh

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Card content that draws nothing.
internal val emptyFinderCard: @Composable ColumnScope.() -> Unit = {

}

internal val directionHintCard: @Composable ColumnScope.() -> Unit = {

    Txt("Bluetooth can't tell direction, only stronger or weaker. Walls and people weaken it.",
        pt = 14,
        color = Theme.dim)

}
