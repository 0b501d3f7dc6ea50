package it.blackout.mesh

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** [text] as a QR code, black on white. */
@Composable
fun QrCode(text: String, label: String) {
    val m = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0)) }
    Canvas(
        Modifier.size(220.dp).background(Color.White, RoundedCornerShape(16.dp)).padding(14.dp)
            .semantics { contentDescription = label },
    ) {
        val cell = size.minDimension / m.width
        for (y in 0 until m.height) for (x in 0 until m.width) {
            if (m[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell + 0.5f, cell + 0.5f))
        }
    }
}

/** A scanned or typed invite: asks to join it unless it is the group open now or already asked about. */
fun askToJoin(s: AppState, a: MainActivity, g: SavedGroup) {
    if (Invite.asks(g.code, s.group?.code, s.invite?.code)) { s.sheet = null; s.invite = g }
    else a.toast("You are already in ${g.name}.")
}

/** The code or link typed in, as a group to join; null while it can't be one. */
internal fun inviteIn(text: String): SavedGroup? =
    Groups.readInvite(text.trim()) ?: Invite.normalizeCode(text).takeIf { it.length >= Invite.MIN_CODE_LENGTH }
        ?.let { SavedGroup(Invite.cleanName(""), it) }

/** Asks the group [code] "are you safe?", of everyone or of [to]. */
internal fun askSafe(a: MainActivity, code: String, to: String? = null) {
    if (!meshReady(a)) return
    Thread { MeshEngine.send(AreYouSafe(to).text, group = code) }.start()
    a.toast(ChatReach.asked(to, Links.now().any))
}

@Composable
fun NewGroupSheet(s: AppState, a: MainActivity, close: () -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    SheetPage("New group", close) {
        Txt("A new group with its own code. Only people you invite can ask to join, and you let them in.", 15, color = Theme.dim)
        LineField(name, "Group name") { name = it.take(Invite.MAX_GROUP_NAME) }
        PrimaryButton("Start the group", enabled = name.isNotBlank()) {
            val code = Invite.newCode()
            // Noted as founded before the engine loads the group, so it makes the first key.
            MeshEngine.found(a, code)
            // Switching keeps the group open until now among the others; started would replace it.
            a.switchTo(SavedGroup(Invite.cleanName(name), code))
            s.sheet = Sheet.Invite
        }
    }
}

@Composable
fun InviteSheet(s: AppState, a: MainActivity, close: () -> Unit) {
    val g = s.group ?: return close()
    val pins = remember(s.tick, g) { MeshEngine.invitePins(g.code) ?: Groups.pins(a, g.code) }
    val link = Invite.webUrl(g.name, g.code, pins)
    SheetPage("Invite to ${g.name}", close) {
        Txt("They scan this with the app or their camera, or open the link. You let them in once they ask.", 15, color = Theme.dim)
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { QrCode(link, "Invite QR code for ${g.name}") }
        Card(padding = 16.dp) {
            Kicker("Group code")
            Txt(g.code, 22, FontWeight.Bold)
            Txt(InviteFacts.sent(pins), 14, color = Theme.dim)
        }
        PrimaryButton("Share the link") {
            a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), "Invite to ${g.name}"))
            Ready.mark(a, Ready.INVITE)
        }
        SecondaryButton("Copy the code") {
            Copied.put(a, "Group code", g.code)
            Toast.makeText(a, "Copied", Toast.LENGTH_SHORT).show()
            Ready.mark(a, Ready.INVITE)
        }
        if (Here.shareApp) TextAction("They don't have the app yet? Send it to them") { ApkShare.share(a) }
    }
}

@Composable
fun GroupsSheet(s: AppState, a: MainActivity, close: () -> Unit) {
    var leaving by remember { mutableStateOf<SavedGroup?>(null) }
    var typed by rememberSaveable { mutableStateOf("") }
    val groups = remember(s.tick, s.group) { Groups.all(a) }
    val all = remember(s.tick) { MeshEngine.snapshotAll() }
    SheetPage("Groups", close) {
        RowCard {
            groups.forEach { g ->
                val now = g.code == s.group?.code
                val unread = if (now) 0 else ReadMarks.unread(a, all, g.code)
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 60.dp)
                        .tap(rowPress, label = g.name) { if (!now) a.switchTo(g); close() }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(g.name, null, 40)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Txt(g.name, 17, FontWeight.SemiBold, maxLines = 1)
                        Txt(if (now) "Open now" else if (unread > 0) "$unread new" else "No new messages", 14,
                            color = if (unread > 0) Theme.text else Theme.dim)
                    }
                    GhostButton("Leave", true, true) { leaving = g }
                }
            }
        }
        PrimaryButton("New group") { s.sheet = Sheet.NewGroup }
        Card(padding = 16.dp) {
            Txt("Join a group", 17, FontWeight.SemiBold)
            LineField(typed, "Code or link") { typed = it }
            SecondaryButton("Join", enabled = typed.isNotBlank()) {
                inviteIn(typed)?.let { askToJoin(s, a, it) } ?: a.toast("That isn't a group code or invite link.")
            }
            if (Here.scan) SecondaryButton("Scan an invite") { scanInvite(a) { askToJoin(s, a, it) } }
        }
    }
    leaving?.let { LeaveSheet(s, a, it) { leaving = null } }
}

/** The group's people: everyone heard from, then members not heard from yet. */
fun peopleHere(a: MainActivity, code: String): List<Person> {
    val heard = peopleOf(a, MeshEngine.snapshot(), code)
    return heard + MeshEngine.otherMembers(code).filter { (id, _) -> heard.none { it.id == id } }
        .map { (id, name) -> Person(id, name.ifEmpty { "Someone" }, 0L) }
}

/** What a person last said about themselves, in one line. */
fun statusLine(p: Person): String = listOfNotNull(
    when (p.checkIn) {
        CheckIn.SAFE -> "Safe"
        CheckIn.HELP -> "Needs help" + if (p.needs.isEmpty()) "" else ": " + p.needs.joinToString(", ") { it.word }
        else -> if (p.lastTs == 0L) "No news yet" else null
    },
    p.people?.let { "👥 $it" },
    p.battery?.let { "🔋 $it%" },
    p.lastTs.takeIf { it > 0 }?.let { ago(it) },
).joinToString(" · ")

@Composable
fun PeopleTab(s: AppState, a: MainActivity) {
    val g = s.group ?: return
    val people = remember(s.tick, s.moderated, g) { peopleHere(a, g.code) }
    val asks = remember(s.tick, g) { MeshEngine.joinRequests(g.code) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        JoinRow(asks) { s.sheet = Sheet.Joins }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PrimaryButton("Is everyone safe?", Modifier.weight(1f)) {
                askSafe(a, g.code)
            }
            SecondaryButton("Say someone is safe", Modifier.weight(1f)) { s.sheet = Sheet.Vouch }
        }
        if (people.isEmpty()) Card {
            Txt("No one here yet", 18, FontWeight.Bold)
            Txt("Invite people you trust. They show here once they're in.", 15, color = Theme.dim)
            PrimaryButton("Invite people") { s.sheet = Sheet.Invite }
        } else RowCard {
            people.forEach { p ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 64.dp)
                        .tap(rowPress, label = p.name) { s.sheet = Sheet.Person(p.id) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(p.name, p.checkIn, 40)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Txt(p.name, 17, FontWeight.SemiBold, maxLines = 1)
                        Txt(statusLine(p), 14, color = if (p.checkIn == CheckIn.HELP) Theme.help else Theme.dim, maxLines = 2)
                        QuietLine(remember(s.tick, p.id) { if (p.isReport) null else MeshEngine.quietState(g.code, p.id) })
                    }
                    if (!p.isReport && MeshEngine.isChecked(g.code, p.id))
                        Box(Modifier.semantics { contentDescription = "Checked" }) { Ic(R.drawable.ic_verified_user, Theme.safe, 20.dp) }
                }
            }
        }
    }
}
