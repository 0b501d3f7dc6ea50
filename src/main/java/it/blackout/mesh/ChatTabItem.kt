/*
 * Picks the row at index from items, asks arrivals about that row's key once, and wraps the row's
 * ChatRowContent in Arriving with the answer as its visibility.
 */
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
 * ChatRowContent.
 */
@Composable
internal fun LazyItemScope.ChatTabItem(
    index: Int,
    items: List<ChatRow>,
    arrivals: Arrivals,
    deliveries: Map<String, Delivery>,
    appState: AppState,
    lastMine: Message?,
    open: (Sheet) -> Unit,
    everyone: Boolean,
    shownTargets: Map<String, Message>,
    heldTargets: Map<String, Message>,
    group: SavedGroup,
    coroutineScope: CoroutineScope,
    rows: ArrayList<ChatRow>,
    pinned: MutableState<Boolean>,
    listState: LazyListState,
    findableAt: Set<String>,
    activity: MainActivity,
    flashed: MutableState<String?>,
    focusDraft: FocusRequester,
) {
    // index must lie within items or this throws IndexOutOfBoundsException; items and rows are
    // separate lists, and only items is read here.
    val row = items[index]
    val key = row.key
    // Remembered under arrivals and key, so take runs on first composition and again only when
    // either changes; later recompositions reuse the stored answer.
    val arriving = remember(arrivals, key) { arrivals.take(row.key) }
    Arriving(visible = arriving) {
        // Some arguments change name on the way in: appState, group, coroutineScope and listState
        // arrive as s, g, scope and list.
        ChatRowContent(
            row = row,
            deliveries = deliveries,
            s = appState,
            lastMine = lastMine,
            open = open,
            everyone = everyone,
            shownTargets = shownTargets,
            heldTargets = heldTargets,
            g = group,
            scope = coroutineScope,
            rows = rows,
            pinned = pinned,
            list = listState,
            findableAt = findableAt,
            activity = activity,
            flashed = flashed,
            focusDraft = focusDraft,
        )
    }
}
