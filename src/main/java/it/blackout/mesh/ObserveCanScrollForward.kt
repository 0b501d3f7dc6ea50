/*
 * Suspends while watching whether the list can scroll forward; each change goes to
 * ScrollEndCollector, which sets pinned once the end is reached.
 */
package it.blackout.mesh

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun observeCanScrollForward(
    list: LazyListState,
    pinned: MutableState<Boolean>,
) = snapshotFlow { list.canScrollForward }.collect(ScrollEndCollector(pinned))
