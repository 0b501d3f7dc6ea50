/*
 * Watches list interactions and unpins the list when a drag starts.
 */
package it.blackout.mesh

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class DragStartCollector(private val pinned: MutableState<Boolean>) :
    FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Other interactions, including drag stop or cancel, leave pinned unchanged.
        if (value is DragInteraction.Start) pinned.value = false
    }
}
