package it.blackout.mesh

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollEndCollector(
    private val pinned: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * This only ever sets pinned to true, and a true value changes nothing.
     */
    override suspend fun emit(value: Boolean) {
        if (!value) { // the list can't scroll further: it is at the end
            pinned.value = true
        }
    }
}
