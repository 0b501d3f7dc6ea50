package it.blackout.mesh

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// A new last row: while pinned, keep the list scrolled to it.
internal class LastRowScroller(
    private val list: LazyListState,
    private val pinned: MutableState<Boolean>,
    private val lastRow: State<Int>,
) : FlowCollector<Int> {
    /**
     * The emitted value is ignored, and lastRow is read at the moment of emit.
     */
    override suspend fun emit(value: Int) {
        // A negative last row means there is no row to scroll to.
        if (!pinned.value || lastRow.value < 0) {
            return
        }
        // The large offset scrolls to the very end of the last row.
        list.scrollToItem(index = lastRow.value, scrollOffset = 100000)
    }
}
