/*
 * Shows a group's pending join requests: a summary row that opens a sheet, and a sheet where each
 * request is checked by comparing emoji derived from the requester's public key, then approved or
 * declined through MeshEngine. JoinSheet reloads the requests whenever s.tick or the group
 * changes. It keeps the one request under confirmation in saveable state and tracks approvals
 * awaiting their callback in a list. Names are compared by their Vouch.key so a request sharing a
 * name with a member, the user or another request gets a warning.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Keys every name with Vouch.key and drops names whose key comes out empty, so they never match
 * anything; equal keys collapse into one set entry.
 */
fun memberNameKeys(names: List<String>): Set<String> =
    names.map { Vouch.key(it) }.filter(String::isNotEmpty).toSet()

/**
 * Takes the first character of the trimmed name and uppercases it with the root locale so the
 * result does not depend on the device language; " ada" gives "A" and a blank name gives "?".
 */
fun initialOf(name: String): String =
    name.trim().take(1).uppercase(Locale.ROOT).ifEmpty { "?" }

@Composable
fun JoinRow(requests: List<JoinRequest>, open: () -> Unit) {
    // Nothing is drawn when there are no requests.
    if (requests.isEmpty()) return
    Row(
        Modifier.fillMaxWidth()
            .tap(Press(0.98f, RoundedCornerShape(20.dp), 0f, 0.05f, light = 0.05f)) { open() }
            .background(Theme.card, RoundedCornerShape(20.dp))
            .litEdge(RoundedCornerShape(20.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Negative spacing overlaps up to three avatars by 9dp; each avatar's outer card-colored
        // circle with 2dp padding draws a ring that keeps it apart from its neighbour.
        Row(horizontalArrangement = Arrangement.spacedBy((-9).dp), verticalAlignment = Alignment.Top) {
            requests.take(3).forEach { req ->
                Box(Modifier.size(34.dp).background(Theme.card, CircleShape).padding(2.dp).background(Theme.tile, CircleShape),
                    contentAlignment = Alignment.Center) { Txt(initialOf(req.name), 13, FontWeight.Bold) }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            val n = requests.size
            // Singular wording is used only for exactly one request; four requests read "4 people
            // ask to join".
            Txt(if (n == 1) "1 person asks to join" else "$n people ask to join", 16, FontWeight.SemiBold, maxLines = 1)
            Txt("Let in only people you know", 14, color = Theme.dim, maxLines = 1)
        }
        Ic(R.drawable.ic_chevron_right, Theme.faint, 22.dp)
    }
}

@Composable
fun JoinSheet(s: AppState, g: SavedGroup, close: () -> Unit) {
    val context = LocalContext.current
    // Requests are fetched again only when s.tick or the group changes, so a tick change is what
    // makes new or removed requests appear.
    val requests = remember(s.tick, g) { MeshEngine.joinRequests(g.code) }
    // Holds the id of the one request showing its confirmation step, kept across saved-state
    // restore; null means no card is confirming.
    var deciding by rememberSaveable { mutableStateOf<String?>(null) }
    // Ids whose approval is waiting for MeshEngine's callback; plain remember, so this list is not
    // restored with saved state.
    val approving = remember { mutableStateListOf<String>() }
    // Closes the sheet once no request is left.
    LaunchedEffect(requests.isEmpty()) { if (requests.isEmpty()) close() }
    // Name keys shared by more than one pending request.
    val collisions = remember(requests) {
        // Counts requests per key and keeps keys seen more than once; keys a, a, b give {a=2,
        // b=1}, so only a is flagged.
        requests.groupingBy { Vouch.key(it.name) }.eachCount().filterValues { it > 1 }.keys
    }
    // Name keys of the other members and of this user.
    val memberNames = remember(s.tick, g, s.name) {
        // The user's own name is added to the members' names (the second of each pair), so a
        // request copying it is flagged as well.
        memberNameKeys(MeshEngine.otherMembers(g.code).map { it.second } + s.name)
    }
    SheetPage("Asking to join", close) {
        Txt("Read the sixteen emoji with them, out loud or side by side. They must be the same on both phones.",
            15, color = Theme.dim)
        requests.forEach { req ->
            key(req.id) {
                Column(
                    Modifier.fillMaxWidth().background(Theme.card, RoundedCornerShape(22.dp)).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Emoji are derived once per request id from its public key, not on every
                    // recomposition.
                    val emoji = remember(req.id) { P256.emoji(req.pub) }
                    if (deciding == req.id) {
                        Txt("Let ${req.name} in?", 18, FontWeight.Bold)
                        Txt("${req.name} reads everything written from now on.", 15, color = Theme.dim)
                        PersonEmoji(emoji, 24)
                        PrimaryButton("Yes, let ${req.name} in") {
                            // The request leaves confirmation and is marked in flight before
                            // approveJoin runs; the callback always removes the mark and shows a
                            // toast only when approval failed.
                            deciding = null; approving += req.id
                            MeshEngine.approveJoin(g.code, req.id) { ok ->
                                approving -= req.id
                                if (!ok) Toast.makeText(context,
                                        "Not everyone's keys have reached this ${Here.device} yet. Try again when they're in reach.",
                                        Toast.LENGTH_LONG).show()
                            }
                        }
                        SecondaryButton("Cancel") { deciding = null }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(44.dp).background(Theme.tile, CircleShape),
                                contentAlignment = Alignment.Center) { Txt(initialOf(req.name), 18, FontWeight.Bold) }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Txt(req.name, 17, FontWeight.SemiBold, maxLines = 1)
                                Txt("Not checked", 14, color = Theme.faint)
                            }
                        }
                        PersonEmoji(emoji, 24)
                        // Both warnings are checked on their own, so a card can show both.
                        if (Vouch.key(req.name) in memberNames)
                            Txt("A member already uses this name. Compare the emoji.", 14, FontWeight.SemiBold)
                        if (Vouch.key(req.name) in collisions)
                            Txt("Another request uses this name. Compare the emoji.", 14, FontWeight.SemiBold)
                        // While an approval is in flight the buttons are hidden, so the same
                        // request cannot be approved or declined a second time.
                        if (req.id in approving) Txt("Letting ${req.name} in…", 15, FontWeight.SemiBold, color = Theme.dim)
                        else Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // This only opens the confirmation step; approveJoin runs from the
                            // "Yes" button there.
                            PrimaryButton("Let in", Modifier.weight(1f)) { deciding = req.id }
                            SecondaryButton("Not now", Modifier.weight(1f)) {
                                if (deciding == req.id) deciding = null
                                // Declining sets no in-flight mark and takes no callback.
                                MeshEngine.declineJoin(g.code, req.id)
                            }
                        }
                    }
                }
            }
        }
    }
}
