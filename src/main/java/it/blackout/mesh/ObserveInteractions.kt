package it.blackout.mesh

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// Every interaction with the list (press, drag, scroll) is handed to the pin collector.
internal suspend fun observeInteractions(
    list: LazyListState,
    pinned: MutableState<Boolean>,
) = list.interactionSource.interactions.collect(DragStartCollector(pinned))
