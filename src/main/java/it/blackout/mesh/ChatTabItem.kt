package it.blackout.mesh

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * One row of the chat list, with everything except the arrival check passed straight to
 * ChatTabRowContent.
 */
@Composable
private fun LazyItemScope.ChatTabItem(
    index: Int,
    items: List<Any>,
    arrivals: Arrivals,
    deliveries: Map<String, MessageState>,
    appState: AppState,
    lastMine: Message?,
    open: (Message) -> Unit,
    everyone: Boolean,
    shownTargets: Map<List<Need>, String>,
    heldTargets: Map<List<Need>, Long?>,
    group: SavedGroup?,
    coroutineScope: CoroutineScope,
    rows: ArrayList<ChatRow.Message>,
    pinned: MutableState<Boolean>,
    listState: LazyListState,
    findableAt: Set<Int>,
    activity: MainActivity,
    flashed: MutableState<String?>,
    focusDraft: FocusRequester,
) {
    // Every element of items must be a ChatRow, or this cast throws.
    val row = items[index] as ChatRow
    val key = row.key
    // Keyed on arrivals and the row key, so take runs once per pair and not on each recomposition.
    val arriving = remember(arrivals, key) { arrivals.take(row.key) }
    // The remembered result of take sets visible.
    Arriving(visible = arriving) {
        ChatTabRowContent(
            row = row,
            deliveries = deliveries,
            appState = appState,
            lastMine = lastMine,
            open = open,
            everyone = everyone,
            shownTargets = shownTargets,
            heldTargets = heldTargets,
            group = group,
            coroutineScope = coroutineScope,
            rows = rows,
            pinned = pinned,
            listState = listState,
            findableAt = findableAt,
            activity = activity,
            flashed = flashed,
            focusDraft = focusDraft,
        )
    }
}
