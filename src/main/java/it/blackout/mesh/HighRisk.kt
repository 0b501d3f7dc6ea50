/*
 * Runs high-risk mode, leaving a group and erasing everything, from the stored switch through the
 * Compose sheets and screens that confirm each step. High-risk mode is one boolean in the private
 * "mesh" preferences, and switchHighRisk copies it into AppState, turns on the app lock and asks
 * MeshEngine to keep less. A leave goes from leaveTelling, through an optional admin hand-over, to
 * leaveTellingSend, which waits on Telling for the leave note before leaveGroup runs. An erase
 * goes through eraseTellingFirst, which waits on notes for all groups before Wipe.start. Telling's
 * waiting and erasing flags keep a leave and an erase from overlapping, and the countdown screens
 * read Telling.left during the wait.
 */
package it.blackout.mesh

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Keeps the switch under the key "highRisk" in the private "mesh" preferences, so it reads false
 * until it is first set.
 */
internal object HighRisk {
    private fun prefs(c: Context) = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    fun on(c: Context): Boolean = prefs(c).getBoolean("highRisk", false)

    /**
     * apply() updates the in-memory preferences at once, so on() sees the new value right away,
     * while the disk write finishes in the background.
     */
    fun set(c: Context, on: Boolean) = prefs(c).edit().putBoolean("highRisk", on).apply()

    /** Plain words on what this turns off. With `finder`, Find by Bluetooth
     * goes too.
     * */
    fun saysLess(finder: Boolean) =
        (if (finder) "No Find by Bluetooth, and receipts" else "Receipts") +
            " don't say how a message arrived."
}

/**
 * Stores the switch first, then copies it into AppState. Switching on forces the app lock where
 * the build has one and tells MeshEngine to keep less. Switching off leaves the lock as it is.
 * quietPass runs in both directions, and bumping tick makes anything keyed on it recompute, such
 * as LeaveSheet's remembered admin and canTell values.
 */
fun switchHighRisk(a: MainActivity, s: AppState, on: Boolean) {
    HighRisk.set(a, on)
    s.highRisk = on
    if (on && Here.lock) a.setAppLock(true)
    if (on) MeshEngine.keepLess()
    MeshEngine.quietPass()
    s.tick++
}

/** Sheet to switch high-risk mode on or off. Switching off always asks for the
 *  phone's unlock; switching on does so where the device has a lock. */
@Composable
fun HighRiskSheet(s: AppState, a: MainActivity, close: () -> Unit) {
    // Holds the reason a switch failed, shown above the buttons until the sheet leaves
    // composition.
    var fault by remember { mutableStateOf<String?>(null) }
    SmallSheet(close) {
        // The content follows the current mode: when it is on, the sheet offers switching off;
        // when it is off, it explains what switching on would do.
        if (s.highRisk) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(64.dp).background(Theme.safe.copy(alpha = 0.16f), CircleShape),
                    contentAlignment = Alignment.Center) {
                    Ic(R.drawable.ic_shield, Theme.safe, 30.dp)
                }
                Txt("High-risk mode is on", 21, weight = FontWeight.Black, align = TextAlign.Center)
                Txt(
                    if (Here.lock) "This phone locks every time, shows less and keeps less."
                    else "This ${Here.device} keeps less. It can't lock DarkProof yet.",
                    15, color = Theme.dim, align = TextAlign.Center
                )
            }
            fault?.let { Txt(it, 15, weight = FontWeight.SemiBold) }
            // Switching off always goes through AppLock.ask. The first callback only sets the
            // fault and leaves the mode on. The second switches off, closes the sheet and shows a
            // toast.
            SecondaryButton("Switch it off", onClick = {
                AppLock.ask(a, "Switch off high-risk mode",
                    { fault = "High-risk mode stays on: the phone's unlock didn't go through." },
                    { switchHighRisk(a, s, false); close(); Toast.makeText(a, "High-risk mode is off", Toast.LENGTH_SHORT).show() }
                )
            })
            TextAction("Keep it on", onClick = close)
        } else {
            Txt("Switch on high-risk mode?", 22, weight = FontWeight.Black, lineHeight = 27)
            Txt("For when this ${Here.device} could be taken or searched.", 15, color = Theme.dim)
            // The lock and alert points appear only where the build has a lock, matching what
            // switchHighRisk turns on.
            if (Here.lock) {
                Point(R.drawable.ic_lock, "Locks every time.",
                    "Your fingerprint, face or screen lock whenever you open DarkProof.")
                Point(R.drawable.ic_visibility_off, "Shows less.",
                    "No names or message text in alerts or the app switcher.")
            }
            Point(R.drawable.ic_schedule, "Keeps less.",
                "Messages in your groups leave this ${Here.device} 1 day after they arrive.")
            // The finder trial is read once per sheet. Whether Find by Bluetooth is offered
            // decides the wording of the "Says less" line through saysLess.
            val trial = remember { FinderPrefs.trial(a) }
            Point(R.drawable.ic_route, "Says less.", HighRisk.saysLess(FinderPrefs.offered(trial)))
            if (!Here.lock) Txt(
                "On a ${Here.device} DarkProof has no lock and shows no alerts yet, so here it only keeps less.",
                14, color = Theme.dim
            )
            fault?.let { Txt(it, 15, weight = FontWeight.SemiBold) }
            // There are three paths. If the build has no lock, the mode switches on at once. If
            // the phone has no screen lock set, the mode stays off and a fault is shown. Otherwise
            // the unlock must succeed first, and done runs as its success callback.
            PrimaryButton("Yes, switch it on", onClick = {
                fun done() {
                    switchHighRisk(a, s, true)
                    close()
                    Toast.makeText(a, "High-risk mode is on", Toast.LENGTH_SHORT).show()
                }
                if (!Here.lock) done()
                else if (!AppLock.available(a))
                    fault = "High-risk mode stays off. Set a screen lock on this phone first: without one there is nothing to lock DarkProof with."
                else AppLock.ask(a, "Switch on high-risk mode", { fault = "High-risk mode stays off: the phone's unlock didn't go through." }, ::done)
            })
            TextAction("Not now", onClick = close)
        }
    }
}

/** One line of what high-risk mode does: an icon, a title and its text. */
@Composable private fun Point(icon: Int, title: String, text: String) {
    // The icon sits in a 40 dp circle, and the text column takes the remaining width through
    // weight, so long text wraps instead of widening the row.
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(40.dp).background(Theme.tile, CircleShape), contentAlignment = Alignment.Center) {
            Ic(icon, Theme.text, 20.dp)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(title, 16, weight = FontWeight.Bold); Txt(text, 15, color = Theme.dim)
        }
    }
}

/**
 * Leaves group g after telling it. If the group can't be written to, it leaves without a note.
 * With no one to hand over to, the note goes out straight away. Otherwise admin is first handed to
 * the handOver ids: only a successful hand-over sends the note, and a failed one calls
 * cantHandOver without leaving.
 */
fun leaveTelling(a: MainActivity, s: AppState, g: SavedGroup,
                 handOver: List<String> = emptyList(),
                 cantHandOver: () -> Unit = {}, finished: () -> Unit) {
    if (MeshEngine.isLeaving() || Telling.waiting || Telling.erasing) return    // one send only
    if (!MeshEngine.canTell(g.code)) { leaveGroup(a, s, g, null, null, finished); return }   // can't write here
    if (handOver.isEmpty()) { leaveTellingSend(g, a, s, finished); return }
    MeshEngine.handOver(g.code, handOver) { done ->
        if (Telling.erasing) return@handOver          // an erase started meanwhile
        if (done) leaveTellingSend(g, a, s, finished) else cantHandOver()
    }
}

/**
 * Sends the leave note and waits on Telling. The group is then left with the note id, and noteLeft
 * is true only if anything left in time: gone = [id] gives true, and an empty gone gives false. A
 * null id gives noteLeft null, for an outcome that is neither.
 */
private fun leaveTellingSend(g: SavedGroup, a: MainActivity, s: AppState, finished: () -> Unit) {
    if (Telling.erasing) return
    val id = MeshEngine.sendLeaveNote(g.code)
    if (id == null) { leaveGroup(a, s, g, null, null, finished); return }     // couldn't write it after all
    Telling.wait(listOf(id)) { gone ->
        DebugTools.log("leave: the note " + if (gone.isEmpty()) "didn't leave this phone in time" else "left this phone")
        leaveGroup(a, s, g, id, gone.isNotEmpty(), finished)
    }
}

/** The leaving itself, once the note has left or could not. */
fun leaveGroup(a: MainActivity, s: AppState, g: SavedGroup, note: String?, noteLeft: Boolean?,
               finished: () -> Unit) {
    // finished runs before MeshEngine.leave, so the sheet closes first. The callback then drops
    // the group's draft, resets everyone and the tab to 0, makes the value passed back the current
    // group, bumps tick and shows a toast.
    finished()
    MeshEngine.leave(a, g.code, note) { d ->
        s.drafts.remove(g.code)
        s.everyone = false
        s.tab = 0
        s.group = d
        s.tick++
        Toast.makeText(a, LeaveWords.left(g.name, noteLeft, Here.device), Toast.LENGTH_LONG).show()
    }
}

/** Sends a leave note to each group this device can write in, waits for the
 *  notes to leave, then starts the wipe. */
fun eraseTellingFirst(a: MainActivity, tell: Boolean) {
    // While Telling reports an erase, any further call does nothing, so a second tap can't start a
    // second wipe.
    if (Telling.erasing) return
    // notes still waiting from an earlier leave are reused instead of sent again
    val running = Telling.takeOver()
    val groups = Groups.all(a)
    val device = Here.device
    // Without telling, the wipe starts at once and the summary counts no notes sent and none left;
    // for example, 3 groups give erased(3, 0, 0, device).
    if (!tell) { Wipe.start(a, listOfNotNull(LeaveWords.erased(groups.size, 0, 0, device))); return }
    Wipe.markFirst(a)
    // For each group, a note id is reused only if it is among the ones taken over from a running
    // leave; otherwise a new note is sent. Groups that can't be written in give null and drop out,
    // so 4 groups with one read-only group give 3 ids.
    val ids = groups.mapNotNull { group ->
        MeshEngine.toldNote(group.code)?.takeIf { it in running } ?: MeshEngine.sendLeaveNote(group.code)
    }
    DebugTools.log("erase: ${ids.size} note(s) on their way, ${groups.size - ids.size} group(s) this ${Here.device} can't write in")
    // When the wait ends, the wipe starts with the counts of groups, notes sent and notes that
    // left; for example, erased(4, 3, 2, device) when one of three notes didn't leave in time.
    Telling.wait(ids, true) { gone ->
        DebugTools.log("erase: ${gone.size} of ${ids.size} note(s) left this ${Here.device}")
        Wipe.start(a, listOfNotNull(LeaveWords.erased(groups.size, ids.size, gone.size, device)))
    }
}

/**
 * Sheet for leaving a group. The only admin first picks who becomes admin;
 * then the leave note is sent and a countdown shows until it has left.
 */
@Composable
fun LeaveSheet(s: AppState, a: MainActivity, g: SavedGroup, close: () -> Unit) {
    // A null step means the first step comes from adminOnly. The only admin must choose a
    // successor first; anyone else goes straight to the leave choice.
    var step by remember { mutableStateOf<String?>(null) }
    // Holds the ids picked to become admin, as MutableState so that toggling a row recomposes the
    // sheet.
    val chosen = remember { mutableStateOf(setOf<String>()) }
    var sentSheet by remember { mutableStateOf(false) }   // once the note is on its way the sheet can't be closed
    // Both values are recomputed whenever tick or the group changes, for example after
    // switchHighRisk or a leave.
    val adminOnly = remember(s.tick, g) { MeshEngine.onlyAdmin(g.code) }
    val canTell = remember(s.tick, g) { MeshEngine.canTell(g.code) }
    // The countdown needs both flags. sentSheet means this sheet sent the note, and left must be
    // non-null; otherwise the step sheets show.
    val left = Telling.left
    val device = Here.device
    // This dismiss does nothing once the note is on its way, so the sheet can't be swiped away
    // during a leave.
    val safe: () -> Unit = { if (!sentSheet) close() }
    if (sentSheet && left != null) {
        // The empty dismiss lambda keeps the countdown open. Its only button ends the wait early
        // through Telling.now.
        SmallSheet({}) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Txt(LeaveWords.waitingTitle(g.name), 21, weight = FontWeight.Black, lineHeight = 26, align = TextAlign.Center)
                Txt(LeaveWords.WAITING_TEXT, 15, color = Theme.dim, align = TextAlign.Center)
                Txt(
                    left.toString(), 34, weight = FontWeight.Black,
                    modifier = Modifier.semantics { contentDescription = "$left seconds left" },
                    align = TextAlign.Center
                )
            }
            SecondaryButton(LeaveWords.LEAVE_NOW, color = Theme.help, onClick = { Telling.now() })
        }
        // Returning here skips the step sheets while the countdown is on screen.
        return
    }
    when (step ?: if (adminOnly) "choose" else "ask") {
        "choose" -> SmallSheet(safe) {
            Txt(LeaveWords.chooseTitle(g.name), 21, weight = FontWeight.Black, lineHeight = 26)
            Txt(LeaveWords.CHOOSE_TEXT, 15, color = Theme.dim)
            // The other members come back as id and name pairs, fetched again whenever tick
            // changes.
            val others = remember(s.tick, g) { MeshEngine.otherMembers(g.code) }
            RowCard {
                others.forEach { (id, name) ->
                    val c = id in chosen.value
                    // Each row is a checkbox that adds its id to chosen or removes it, so several
                    // members can be picked at once.
                    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).toggleable(c, role = Role.Checkbox,
                        onValueChange = { yes -> chosen.value = if (yes) chosen.value + id else chosen.value - id })
                        .padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // An empty name shows as "Someone", and maxLines = 1 keeps every row to a
                        // single line.
                        Txt(name.ifEmpty { "Someone" }, 17, modifier = Modifier.weight(1f), maxLines = 1)
                        if (c) Ic(R.drawable.ic_check_circle, Theme.text, 24.dp)
                        else Box(Modifier.size(22.dp).border(2.dp, Theme.faint, CircleShape))
                    }
                }
            }
            // Continue needs at least one pick. Leaving without choosing clears all picks, so
            // leaveTelling gets an empty list and skips the hand-over.
            PrimaryButton("Continue", enabled = chosen.value.isNotEmpty(), onClick = { step = "ask" })
            SecondaryButton(LeaveWords.LEAVE_WITHOUT_CHOOSING, color = Theme.help, onClick = {
                chosen.value = emptySet(); step = "ask"
            })
            Txt(LeaveWords.WITHOUT_CHOOSING_WARNING, 14,
                color = Theme.dim, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
        }
        "cantHandOver" -> ChoiceSheet(
            LeaveWords.sheetTitle(g.name), LeaveWords.cantHandOver(device),
            "Cancel", LeaveWords.LEAVE_WITHOUT_TELLING,
            R.drawable.ic_logout, danger = true,
            onClose = close,
            onGo = { leaveGroup(a, s, g, null, null) { leaveSheetFinished(close, s) } },
            markLeaving = close
        )
        else -> {
            // go sets sentSheet before calling leaveTelling, so a second tap is ignored. If the
            // hand-over fails, sentSheet is reset so the sheet can close again, and the step moves
            // to the cantHandOver choice, which can leave with no note.
            val go = { if (!sentSheet) { sentSheet = true; leaveTelling(a, s, g, chosen.value.toList(),
                cantHandOver = { sentSheet = false; step = "cantHandOver" }
            ) { leaveSheetFinished(close, s) } } }
            // When the group can't be written to, a warning line is added as extra. go still runs,
            // and leaveTelling then leaves without a note.
            ChoiceSheet(
                LeaveWords.sheetTitle(g.name), LeaveWords.sheetText(device),
                "Stay", LeaveWords.leaveButton(g.name),
                R.drawable.ic_logout, danger = true,
                onClose = safe, onGo = go, markLeaving = safe,
                extra = {
                    if (!canTell) Txt(LeaveWords.cantTell(g.name, device),
                        15, weight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
                }
            )
        }
    }
}

/** Closes the sheet and clears the app's open sheet. */
private fun leaveSheetFinished(finished: () -> Unit, s: AppState) {
    // finished is the sheet's own close, and the app's open sheet is cleared only after it has
    // run.
    finished()
    s.sheet = null
}

/**
 * Gives the same result as MeshEngine.onlyAdmin for the given group code.
 */
fun onlyAdmin(code: String): Boolean = MeshEngine.onlyAdmin(code)

/**
 * Both the hold button's onDone and the confirm dialog's yes can reach this, so the erasing flag
 * turns any later call into a no-op. The flag is set before eraseTellingFirst runs and is not
 * cleared here, which also hides the buttons and stops the dialog from being dismissed.
 */
private fun eraseEverything(a: MainActivity, erasing: MutableState<Boolean>,
                            tell: MutableState<Boolean>) {
    if (erasing.value) return
    erasing.value = true
    eraseTellingFirst(a, tell.value)
}

@Composable
fun EraseScreen(a: MainActivity, close: () -> Unit) {
    // confirm becomes true as soon as a hold starts, which opens the Confirm dialog.
    var confirm by remember { mutableStateOf(false) }
    val erasing = remember { mutableStateOf(false) }     // block double execution
    val tell = remember { mutableStateOf(true) }         // tell the groups first unless switched off
    val left = Telling.left       // read here so the countdown recomposes
    // The same warning text is used both on the screen and in the confirm dialog.
    val head = "Messages, groups, keys and the AI model leave this ${Here.device}. This can't be undone."
    // The system bar insets are padded in by hand because the dialog fills the whole window.
    val bars = WindowInsets.systemBars.asPaddingValues()
    // a full-screen dialog; it can't be dismissed once erasing has started
    Dialog(
        onDismissRequest = { if (!erasing.value) close() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            Modifier.fillMaxSize().background(Theme.bg).padding(bars).padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // The middle column takes all spare height and scrolls, which keeps the buttons at the
            // bottom.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
            ) {
                // This is the countdown view while notes are waiting. Once left is null with
                // erasing still set, the title reads "Erasing…".
                if (erasing.value && left != null) {
                    Txt(LeaveWords.TELLING_TITLE, 28, weight = FontWeight.Black, lineHeight = 34, align = TextAlign.Center)
                    Txt(LeaveWords.WAITING_TEXT, 16, color = Theme.dim,
                        modifier = Modifier.widthIn(max = 340.dp), align = TextAlign.Center)
                    Txt(
                        left.toString(), 40, weight = FontWeight.Black,
                        modifier = Modifier.semantics { contentDescription = "$left seconds left" },
                        align = TextAlign.Center
                    )
                } else {
                    Box(Modifier.size(104.dp).background(Theme.help.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
                        Ic(R.drawable.ic_delete, Theme.help, 46.dp)
                    }
                    Spacer(Modifier.height(6.dp))
                    Txt(if (erasing.value) "Erasing\u2026" else "Erase everything", 28, weight = FontWeight.Black,
                        lineHeight = 34, align = TextAlign.Center)
                    Txt(head, 16, color = Theme.dim, modifier = Modifier.widthIn(max = 340.dp), align = TextAlign.Center)
                    // The tell-first switch can only be changed before erasing starts;
                    // eraseEverything reads its value at the moment it runs.
                    if (!erasing.value) {
                        Box(Modifier.widthIn(max = 400.dp).fillMaxWidth()
                            .background(Theme.card, RoundedCornerShape(16.dp))
                            .padding(horizontal = 14.dp, vertical = 8.dp)) {
                            SwitchRow(LeaveWords.TELL_FIRST, tell.value, { tell.value = it }, LeaveWords.tellFirstSub(Here.device))
                        }
                    }
                    NotAllErased()
                }
            }
            if (erasing.value && left != null) {
                // cuts the countdown short
                DangerButton(LeaveWords.ERASE_NOW,
                    Modifier.widthIn(max = 520.dp).fillMaxWidth().align(Alignment.CenterHorizontally),
                    onClick = { Telling.now() })
            }
            if (!erasing.value) Row(Modifier.widthIn(max = 520.dp).align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SecondaryButton("Cancel", Modifier.weight(1f), onClick = close)
                // A hold opens the confirm dialog as soon as it starts and erases when it
                // completes; whichever reaches eraseEverything second is dropped by the erasing
                // flag. tooFast only shows a toast asking the user to keep holding.
                HoldButton("Hold to erase", Modifier.weight(1f),
                    holding = "Erase everything",
                    tooFast = { Toast.makeText(a, "Keep holding to erase", Toast.LENGTH_SHORT).show() },
                    onStart = { confirm = true },
                    onDone = { eraseEverything(a, erasing, tell) })
            }
        }
    }
    // The dialog is drawn outside the full-screen Dialog. Yes closes it and erases, the same as
    // finishing the hold.
    if (confirm) Confirm("Erase everything?", head, "Erase everything", true,
        onYes = { confirm = false; eraseEverything(a, erasing, tell) },
        onNo = { confirm = false })
}

/** The last screen of an erase; only its button closes it. */
@Composable
fun EmptyScreen(lines: List<String>, done: () -> Unit) {
    val bars = WindowInsets.systemBars.asPaddingValues()
    val notAll = Wipe.notAll
    // The empty onDismissRequest means back and outside taps do nothing, so Continue is the only
    // way out.
    Dialog(onDismissRequest = {},
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(Modifier.fillMaxSize().background(Theme.bg).padding(bars).padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
            Box(Modifier.size(104.dp).background(Theme.tile, CircleShape), contentAlignment = Alignment.Center) {
                // notAll swaps the check icon and done title for a delete icon and the not-all
                // message.
                Ic(if (notAll) R.drawable.ic_delete else R.drawable.ic_check, Theme.text, 46.dp)
            }
            Spacer(Modifier.height(6.dp))
            Txt(
                if (notAll) LeaveWords.NOT_ALL else LeaveWords.empty(Here.device),
                28, weight = FontWeight.Black, lineHeight = 34, align = TextAlign.Center
            )
            if (notAll) Txt(LeaveWords.notAllLine(Here.device), 16, weight = FontWeight.SemiBold,
                modifier = Modifier.widthIn(max = 360.dp), align = TextAlign.Center)
            // Each caller-supplied line gets its own dim, centred text, capped at 360 dp wide.
            lines.forEach { Txt(it, 16, color = Theme.dim, modifier = Modifier.widthIn(max = 360.dp), align = TextAlign.Center) }
            }
            PrimaryButton("Continue",
                Modifier.widthIn(max = 520.dp).fillMaxWidth().align(Alignment.CenterHorizontally),
                onClick = done)
        }
    }
}

@Composable
fun NotAllErased() {
    // Nothing is shown unless Wipe.notAll is set; EraseScreen shows this before erasing and while
    // it waits.
    if (Wipe.notAll) Txt(
        "Not everything could be erased. " + LeaveWords.notAllLine(Here.device),
        15, weight = FontWeight.SemiBold, color = Theme.text, align = TextAlign.Center
    )
}
