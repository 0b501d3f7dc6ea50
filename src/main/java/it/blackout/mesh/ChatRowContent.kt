/*
 * Renders one chat row: day labels and events as centered dim text, messages through MessageRow
 * with their callbacks wired to shared state. Each callback is wrapped in remember keyed on what
 * it captures, so it is rebuilt only when those objects change. Jumping scrolls to a message and
 * briefly flashes it through the shared flashed state.
 */
package it.blackout.mesh

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun ChatRowContent(
    row: ChatRow,
    deliveries: Map<String, Delivery>,
    s: AppState,
    lastMine: Message?,
    open: (Sheet) -> Unit,
    everyone: Boolean,
    shownTargets: Map<String, Message>,
    heldTargets: Map<String, Message>,
    g: SavedGroup,
    scope: CoroutineScope,
    rows: ArrayList<ChatRow>,
    pinned: MutableState<Boolean>,
    list: LazyListState,
    findableAt: Set<String>,
    activity: MainActivity,
    flashed: MutableState<String?>,
    focusDraft: FocusRequester,
) {
    when (row) {
        is ChatRow.Day ->
            Txt(row.label, 13, FontWeight.SemiBold, Theme.dim,
                Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp)
                    .wrapContentWidth(Alignment.CenterHorizontally))
        is ChatRow.Event ->
            Txt(row.text, 14, FontWeight.Medium, Theme.dim,
                Modifier.fillMaxWidth().padding(vertical = 6.dp)
                    .wrapContentWidth(Alignment.CenterHorizontally))
        is ChatRow.Msg -> {
            val m = row.m
            // The check-in hint is passed only when lastMine is newer than this message. For
            // example, with lastMine.ts 200 and m.ts 150, its text goes to CheckIn.of; otherwise
            // the hint is null.
            MessageRow(
                m, row.firstOfRun, deliveries[m.id], s.name,
                lastMine?.takeIf { it.ts > m.ts }?.let { CheckIn.of(it.text) },
                open,
                onModerate = remember(s) { { s.moderated += 1 } },
                extras = rowExtras(
                    m, s, everyone, shownTargets, heldTargets,
                    flashed.value == m.id, open, onReply = remember(s, g, row, scope) {
                        { s.replying = g.code to row.m.id
                          // Focus is requested after 300 ms, and any exception from requestFocus
                          // is swallowed by runCatching.
                          scope.launch { delay(300); runCatching { focusDraft.requestFocus() } } }
                    }, onJump = remember(rows, scope, list, pinned) {
                        { id ->
                            val i = rows.indexOfFirst { it is ChatRow.Msg && it.m.id == id }
                            // An id missing from rows gives index -1, and the jump does nothing.
                            if (i >= 0) scope.launch {
                                // Clears pinned before scrolling, as a user drag does through
                                // DragStartCollector.
                                pinned.value = false
                                list.animateScrollToItem(i)
                                flashed.value = id
                                delay(1400)
                                // Clears the flash only if no later jump has set another id in the
                                // meantime.
                                if (flashed.value == id) flashed.value = null
                            }
                        }
                    },
                    findable = findableAt.contains("${m.sender}|${m.ts}")),
                onCheckIn = remember(activity, s, row) {
                    { chk: CheckIn ->
                        if (chk == CheckIn.SAFE)
                            // SAFE checks in directly for the message's group; any other value
                            // stores that group and raises askHelp.
                            checkIn(activity, s, CheckIn.SAFE, group = row.m.group)
                        else { s.helpGroup = row.m.group
                            s.askHelp = true }
                    }
                })
        }
    }
}
