/*
 * Compose screens for a group's security: a summary row, a full sheet listing per-topic checks
 * with actions, and a sheet for the disappearing-message timer. Each screen wraps its MeshEngine
 * and GroupSecurity queries in remember blocks keyed on state.tick, Marks.version and the group,
 * so the queries run again whenever any of those keys change. Actions on the security sheet start
 * asynchronous MeshEngine calls whose callbacks update local flags and show toasts. The "gone"
 * action sets state.sheet to Sheet.Timer, and TimerSheet changes the timer through
 * MeshEngine.setTimer. groupNote supplies an optional banner for the security sheet.
 */
package it.blackout.mesh

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A compact card for the group page that shows the shield state and the verdict; tapping it calls
 * open.
 */
@Composable
fun SecurityRow(state: AppState, a: MainActivity, g: SavedGroup, open: () -> Unit) {
    val tick = state.tick
    val marks = Marks.version
    // highRisk is not passed to lines, but as a remember key it still makes the check list
    // recompute when it changes.
    val high = state.highRisk
    val lines = remember(tick, marks, g, high) { GroupSecurity.lines(a, g) }
    // The removed flag is re-queried only when tick or the group changes; Marks.version does not
    // refresh it.
    val gone = remember(tick, g) { MeshEngine.removed(g.code) }
    val shape = RoundedCornerShape(22.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tap(cardPress, onClick = open)
            .background(Theme.card, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(Theme.tile, CircleShape)
                .litEdge(CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The shield turns to the safe colour only when every line passes allFine; otherwise
            // it keeps the normal text colour.
            Ic(
                R.drawable.ic_shield,
                if (GroupSecurity.allFine(lines)) Theme.safe else Theme.text,
                size = 20.dp,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Txt("Group security", 17, FontWeight.SemiBold)
            // The subtitle comes from verdict, which takes the removed flag as well as the lines.
            Txt(GroupSecurity.verdict(lines, gone), 14, color = Theme.dim)
        }
        Ic(R.drawable.ic_chevron_right, Theme.faint, size = 22.dp)
    }
}

@Composable
fun SecuritySheet(state: AppState, a: MainActivity, g: SavedGroup, close: () -> Unit) {
    // keyed starts false for each group and becomes true only after newKey reports success; it is
    // passed to lines so the key check can reflect the new key.
    val keyed = remember(g) { mutableStateOf(false) }
    // This flag is not keyed on the group, so a pending key change stays marked busy even if g
    // changes while the sheet is open.
    val keyBusy = remember { mutableStateOf(false) }
    val tick = state.tick
    val marks = Marks.version
    val keyedNow = keyed.value
    val high = state.highRisk
    val lines = remember(tick, marks, g, keyedNow, high) {
        GroupSecurity.lines(a, g, keyedNow)
    }
    val checksOut = GroupSecurity.allFine(lines)
    val gone = remember(tick, g) { MeshEngine.removed(g.code) }
    val verdict = GroupSecurity.verdict(lines, gone)
    // The member count is queried only when a "people" line exists; otherwise it is 0 and the
    // header shows just the group name.
    val members = remember(tick, g, lines) {
        if (lines.any { it.key == "people" }) MeshEngine.memberCount(g.code) else 0
    }
    val note = remember(tick, g) { groupNote(g) }
    val timerHelp = remember { mutableStateOf<String?>(null) }

    SheetPage("Group security", close) {
        // Shield and verdict for the whole group.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Box(
                Modifier
                    .size(76.dp)
                    .background(
                        if (checksOut) Theme.safe.copy(alpha = 0.16f) else Theme.tile,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Ic(R.drawable.ic_shield, if (checksOut) Theme.safe else Theme.text, size = 38.dp)
            }
            Spacer(Modifier.height(6.dp))
            Txt(verdict, 26, FontWeight.Black, align = TextAlign.Center)
            // With 1 member this gives "Name · 1 person", with 3 it gives "Name · 3 people", and
            // with 0 it gives the name alone.
            val head = if (members > 0) {
                g.name + " \u00b7 " + members + " " + if (members == 1) "person" else "people"
            } else g.name
            Txt(head, 15, FontWeight.Medium, color = Theme.dim, align = TextAlign.Center)
        }

        // The note is a (title, text) pair and gets a card only when groupNote returns non-null.
        note?.let { (title, text) ->
            Card(padding = 16.dp) {
                Txt(title, 16, FontWeight.SemiBold)
                Txt(text, 14, color = Theme.dim)
            }
        }

        RowCard {
            // The trailing control is the first match in order: button, then explain, then ok,
            // then flagged. So a line with a button never shows a check mark, and a line matching
            // none shows nothing.
            lines.forEach { s ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp)
                        .semantics(mergeDescendants = true) {}
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(36.dp)
                            .background(Theme.tile, CircleShape)
                            .litEdge(CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Ic(s.icon, Theme.text, size = 18.dp) }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Txt(s.title, 16, FontWeight.SemiBold)
                        Txt(s.text, 14, color = Theme.dim)
                    }
                    Spacer(Modifier.width(8.dp))
                    when {
                        // While a key change is pending, the key button shows an ellipsis and is
                        // disabled, which stops a second newKey call.
                        s.button != null -> GhostButton(
                            if (s.key == "key" && keyBusy.value) "\u2026" else s.button,
                            enabled = !(s.key == "key" && keyBusy.value),
                            true,
                            onClick = {
                                when (s.key) {
                                    "people" -> { close(); state.tab = 3 }
                                    "key" -> {
                                        keyBusy.value = true
                                        // The callback always clears the busy flag. On true it
                                        // marks the group keyed and toasts "Updated"; on false it
                                        // toasts that keys are missing; on null it shows no toast.
                                        MeshEngine.newKey(g.code) { done ->
                                            keyBusy.value = false
                                            if (done == true) keyed.value = true
                                            if (done != null) {
                                                Toast.makeText(
                                                    a,
                                                    if (done) "Updated"
                                                    else "Not everyone's keys have reached this " + Here.device + " yet. Try again when they're in reach.",
                                                    Toast.LENGTH_LONG,
                                                ).show()
                                            }
                                        }
                                    }
                                    "tor" -> { MeshEngine.setTor(true); state.tick++ }
                                    "gone" -> state.sheet = Sheet.Timer
                                }
                            },
                        )
                        // timerHelp holds the key of the one expanded line, or null, so opening a
                        // line's help closes any other.
                        s.explain != null -> {
                            val open = timerHelp.value == s.key
                            RoundIcon(
                                if (open) R.drawable.ic_expand_more else R.drawable.ic_help,
                                36.dp,
                                Theme.dim,
                                Theme.tile,
                                if (open) "Hide how the timer works" else "How the timer works",
                                onClick = { timerHelp.value = if (open) null else s.key },
                            )
                        }
                        // A passing line with no action shows a check; its description is read out
                        // as "Fine".
                        s.ok -> Box(
                            Modifier.semantics {
                                contentDescription = "Fine"
                            },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Ic(R.drawable.ic_check_circle, Theme.safe, size = 24.dp)
                        }
                        // A line that is flagged but not ok gets a small dot, announced as "To
                        // check".
                        s.flagged -> Box(
                            Modifier
                                .padding(horizontal = 8.dp)
                                .size(8.dp)
                                .background(Theme.text, CircleShape)
                                .semantics { contentDescription = "To check" },
                        )
                    }
                }
                // The explanation always shows under a line that has a button; for other lines it
                // shows only while their help is expanded.
                if (s.explain != null && (s.button != null || timerHelp.value == s.key)) {
                    Txt(
                        s.explain,
                        14,
                        color = Theme.dim,
                        modifier = Modifier.padding(start = 58.dp, end = 10.dp, bottom = 10.dp),
                    )
                }
            }
        }
    }
}

/**
 * Lists the timer choices when this phone may set the timer; otherwise it shows only the current
 * value and why it can't be changed.
 */
@Composable
fun TimerSheet(state: AppState, a: MainActivity, g: SavedGroup, close: () -> Unit) {
    // setting holds the value being applied, or null when idle; as a remember key it makes the
    // timer and permission queries run again when a change starts and ends.
    val setting = remember { mutableStateOf<Int?>(null) }
    val refused = remember { mutableStateOf(false) }
    val tick = state.tick
    val t = remember(tick, g, setting.value) { MeshEngine.timer(g.code) }
    val mine = remember(tick, g, setting.value) { MeshEngine.canSetTimer(g.code) }

    SmallSheet(close) {
        Txt(
            "Messages disappear after",
            21,
            FontWeight.Black,
            modifier = Modifier.semantics { heading() },
            lineHeight = 26,
        )
        if (mine) {
            RowCard {
                (GroupTimer.CHOICES + 0).forEach { s ->
                    val fixed = s == 0 // 0 means off: messages are kept 1 to 2 weeks
                    val name = if (fixed) "Off" else GroupTimer.label(s)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .tap(rowPress, enabled = setting.value == null, role = Role.RadioButton,
                                label = if (fixed) "Off, 1 to 2 weeks" else name) {
                                // This guard blocks taps that still arrive while a change is
                                // pending.
                                if (setting.value != null) return@tap
                                val have = t.seconds
                                // Choosing the value already in force closes the sheet without
                                // calling setTimer.
                                if (have == s) { close(); return@tap }
                                setting.value = s
                                // A new attempt clears the earlier refusal message.
                                refused.value = false
                                // On success the sheet toasts "Timer set" and closes; on refusal
                                // it stays open and shows the missing-keys message.
                                MeshEngine.setTimer(g.code, s) { ok ->
                                    setting.value = null
                                    if (ok) {
                                        Toast.makeText(a, "Timer set", Toast.LENGTH_SHORT).show()
                                        close()
                                    } else {
                                        refused.value = true
                                    }
                                }
                            }
                            .semantics(mergeDescendants = false) {
                                // The selected state follows the timer now in force, not the value
                                // being applied.
                                selected = t.seconds == s
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Txt(name, 17, FontWeight.SemiBold)
                            if (fixed) Txt("1 to 2 weeks", 14, color = Theme.dim)
                        }
                        when {
                            // The pending row shows an ellipsis in place of the check mark.
                            setting.value == s -> Txt("\u2026", 17, FontWeight.Bold)
                            t.seconds == s -> {
                                Ic(R.drawable.ic_check, Theme.text, size = 20.dp)
                            }
                        }
                    }
                }
            }
            Txt(
                "This includes \"I need help\" calls and the positions sent with them.",
                14,
                color = Theme.dim,
            )
            val s = t.seconds
            // When the value is unknown, a status line says so. A positive value outside the
            // listed choices, such as one set by another phone, is spelled out because no row
            // carries its check. 0 and listed values need no extra line.
            when {
                s == null -> Txt(
                    "Not known on this " + Here.device + " yet.",
                    15,
                    FontWeight.SemiBold,
                )
                s > 0 && s !in GroupTimer.CHOICES -> Txt(
                    "Now " + GroupTimer.label(s) + ".",
                    15,
                    FontWeight.SemiBold,
                )
            }
            // The refusal stays visible until the next tap clears it.
            if (refused.value) Txt(
                "Not changed. This " + Here.device + " doesn't have every member's keys yet. Try again when more phones are in reach.",
                15,
                FontWeight.SemiBold,
            )
            Txt(
                "Counted from when a message reaches each phone. A new value starts deleting after 10 minutes. Phones on older DarkProof versions keep messages 1 to 2 weeks.",
                14,
                color = Theme.dim,
            )
        } else {
            // Without permission to set the timer, the sheet shows a line built by sheetLine from
            // the current value and the device word.
            Txt(GroupTimer.sheetLine(t.seconds, Here.device), 17)
            // Being removed or still joining explains the lack of control; in any other case the
            // reason given is admin rights.
            Txt(
                if (MeshEngine.removed(g.code) || MeshEngine.joining(g.code))
                    "This " + Here.device + " isn't in " + g.name + " now."
                else
                    "Only admins can change this.",
                15,
                color = Theme.dim,
            )
        }
    }
}

/**
 * A note for the top of the security sheet while this phone is not fully in [g]: the invite
 * it came in by is closed, or it is rejoining after missing a key change. Null otherwise; a
 * removal is already the sheet's verdict.
 */
fun groupNote(g: SavedGroup): Pair<String, String>? = when {
    // The invite check comes first, so a group that is both invite-closed and rejoining shows only
    // the invite note.
    MeshEngine.inviteClosed(g.code) -> "The invite is closed" to
        "The old code no longer lets this " + Here.device + " in. Ask someone in " + g.name + " for the new invite."
    MeshEngine.rejoining(g.code) -> "Rejoining" to
        "This " + Here.device + " missed a change of the group key. It catches up when someone from " + g.name + " is in reach."
    else -> null
}
