/*
 * Shows a sheet for searching for one group member who has asked for help, choosing between a
 * no-Bluetooth notice, a prompt to turn Bluetooth on, or a live finder. The live finder starts a
 * signal-strength stream for the person's finder link while it is on screen. Once a second it
 * polls reach, role and the newest reading, feeds them to a tracker, and turns the step into a
 * Shown that the ring and text draw. Readings arrive on a callback into an AtomicReference, and
 * the loop takes them with getAndSet, so it uses only the latest value since the last poll.
 * Pressing the button sends a message saying the user is with the person and closes the sheet.
 */
package it.blackout.mesh

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.cos
import kotlin.math.sin

// Colour of a tick that is not lit yet.
private val Unlit = Color(0xFF2B2B2B)

// Radii of the band circles, as a share of the ring's radius.
private val BandRings = listOf(0.765f, 0.715f, 0.665f)

/**
 * True only when the trial flag is on and the person exists, is not a report, is checked in as
 * HELP and has a finder link; apart from the trial flag, these are the same conditions FinderSheet
 * uses to derive link.
 */
fun findable(p: Person?, trial: Boolean): Boolean =
    trial && p != null && !p.isReport && p.checkIn == CheckIn.HELP && p.finder != null

@Composable
fun FinderSheet(s: AppState, a: MainActivity, messages: List<Message>, id: String, close: () -> Unit) {
    val code = s.group?.code
    val tick = s.tick
    // Keyed on tick as well as messages and id, so the person is looked up again on each tick even
    // when no new message has arrived; the result is null if the id is not among the group's
    // people.
    val person = remember(messages, id, tick) {
        peopleOf(a, messages, code).firstOrNull { it.id == id }
    }
    val name = person?.name ?: "Someone"
    // Only someone still asking for help can be searched for.
    val link = person?.finder?.takeIf { person.checkIn == CheckIn.HELP && !person.isReport }
    SheetPage(FinderWords.title(name), close) {
        // If the person is gone or no longer asking for help, an ended card shows instead, and its
        // wording depends on whether they checked in SAFE.
        if (person != null && link != null) {
            if (!Here.bluetooth) {
                FinderOnComputer(FinderAsker.of(person))
            } else if (s.bluetoothOff) {
                FinderBluetoothOff(FinderAsker.of(person)) { a.turnOnBluetooth() }
            } else {
                LiveFinder(person, link) {
                    // When the mesh is not running, meshReady shows its own toast and the sheet
                    // stays open.
                    if (meshReady(a)) {
                        val groupName = s.group?.name ?: "your group"
                        // The send runs on a new thread and the toast follows at once, so the
                        // toast wording depends on Links.now().any at the moment of pressing, not
                        // on how the send turns out.
                        Thread { MeshEngine.send(FinderWords.withThem(person.name), group = code) }.start()
                        Toast.makeText(
                            a,
                            if (Links.now().any) "Sent to $groupName"
                            else "Saved. It goes out when a phone or the internet is in reach.",
                            Toast.LENGTH_LONG,
                        ).show()
                        close()
                    }
                }
            }
        } else {
            Card {
                Txt(FinderWords.ended(name, person?.checkIn == CheckIn.SAFE), 16, color = Theme.dim)
            }
        }
    }
}

@Composable
private fun LiveFinder(person: Person, link: String, onWith: () -> Unit) {
    KeepScreenOn()
    // rememberUpdatedState lets the polling loop, which restarts only when link changes, read the
    // current name without restarting.
    val name by rememberUpdatedState(person.name)
    val fake = remember { FinderFake.readings }
    // Written by the reading callback and emptied by the polling loop; holding null means no new
    // reading arrived since the last poll.
    val inbox = remember { AtomicReference<Int?>(null) }
    var shown by remember {
        mutableStateOf(FinderWords.shown(person.name, FinderReach.NONE, FinderRole.NONE, null))
    }
    var debug by remember { mutableStateOf<String?>(null) }
    // Starts the stream for link only when no fake readings are set, and returns the matching stop
    // action.
    WhileOnScreen(link) {
        if (fake == null) MeshEngine.ble?.startRssi(link) { inbox.set(it) }
        return@WhileOnScreen { if (fake == null) MeshEngine.ble?.stopRssi() }
    }
    // Poll reach and signal once a second and refresh what is shown.
    LaunchedEffect(link) {
        // The tracker and the counter t live inside the effect, so a new link starts them again
        // from zero.
        val tracker = FinderMath.Tracker()
        var t = 0L
        while (true) {
            val reach = if (fake != null) FinderReach.BLUETOOTH else MeshEngine.finderReach(link)
            val role = if (fake != null) FinderRole.FAKE else MeshEngine.ble?.rssiRole() ?: FinderRole.NONE
            // With fake readings, t indexes the list one entry per second; past its end getOrNull
            // gives null, so a 30-entry list feeds readings for t 0 to 29 and nothing after.
            val reading = if (fake != null) fake.getOrNull(t.toInt()) else inbox.getAndSet(null)
            // A reading counts only when reach is BLUETOOTH; otherwise null goes to the tracker,
            // and any reading already taken from inbox that second is dropped.
            val step = tracker.step(t, if (reach == FinderReach.BLUETOOTH) reading else null)
            shown = FinderWords.shown(name, reach, role, step)
            t++
            delay(1000)
        }
    }
    var felt by remember { mutableStateOf<String?>(null) }
    // Buzz whenever the shown word changes, stronger once they are here.
    LaunchedEffect(shown.word) {
        // felt starts null, so the first word shown does not buzz; later changes buzz with Confirm
        // once they are here, or Tick otherwise.
        if (felt != null && felt != shown.word) Buzz.play(if (shown.here) Buzz.Confirm else Buzz.Tick)
        felt = shown.word
    }
    FinderBody(shown, FinderAsker.of(person), debug, onWith)
}

@Composable
fun FinderBody(shown: FinderWords.Shown, asker: FinderAsker, debug: String? = null, onWith: (() -> Unit)?) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FinderRing(shown)
        // Trend and note are optional and are left out entirely when null.
        shown.trend?.let { Txt(it, 15, FontWeight.SemiBold, Theme.text, align = TextAlign.Center) }
        shown.note?.let { Txt(it, 15, color = Theme.dim, align = TextAlign.Center) }
        debug?.let { Txt(it, 12, color = Theme.faint, maxLines = 2, align = TextAlign.Center) }
    }
    FinderCard(asker) {
        Txt(
            FinderWords.FINE_PRINT,
            14,
            color = Theme.dim,
        )
        // Passing null for onWith hides the button, leaving only the fine print.
        if (onWith != null) {
            PrimaryButton(FinderWords.withThem(asker.name), onClick = onWith)
        }
    }
}

@Composable
fun FinderRing(shown: FinderWords.Shown) {
    // Animating the count lets ticks fill gradually over 450 ms instead of jumping.
    val ticks by animateFloatAsState(shown.ticks.toFloat(), Motion.fade(450), label = "ticks")
    val tint by animateColorAsState(if (shown.here) Theme.safe else Color.White, Motion.fade(300), label = "tint")
    Box(Modifier.size(272.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
            val r = size.minDimension / 2
            val outer = r * 0.96f
            val inner = r * 0.81f
            val tickWidth = 3.8.dp.toPx()
            // 36 ticks around the ring, starting at the top; each fills in as the count passes it.
            for (i in 0 until 36) {
                // Each tick is 10 degrees apart, offset by -90 so tick 0 sits at the top; since
                // screen y grows downward, tick 9 at 0 degrees points right and the count runs
                // clockwise.
                val angle = Math.toRadians(i * 360.0 / 36 - 90.0)
                val dx = cos(angle).toFloat()
                val dy = sin(angle).toFloat()
                // The fractional count decides how much each tick is lit; with ticks at 4.3, tick
                // 3 is fully lit, tick 4 is lit 0.3 of the way to the tint, and tick 5 onward
                // stays unlit.
                val lit = (ticks - i).coerceIn(0f, 1f)
                drawLine(
                    if (lit <= 0f) Unlit else lerp(Unlit, tint, lit),
                    Offset(center.x + dx * inner, center.y + dy * inner),
                    Offset(center.x + dx * outer, center.y + dy * outer),
                    strokeWidth = tickWidth,
                    cap = StrokeCap.Round,
                )
            }
            // Bands light from the outermost inward; level 2 lights the 0.765 and 0.715 circles
            // and leaves 0.665 faint.
            BandRings.forEachIndexed { i, f ->
                val ringColor = if (shown.level > i) {
                    tint.copy(alpha = if (shown.here) 0.55f else 0.3f)
                } else {
                    Color.White.copy(alpha = 0.06f)
                }
                drawCircle(ringColor, f * r, style = Stroke(1.5.dp.toPx()))
            }
        }
        // The canvas is cleared of semantics and this column is merged into a polite live region,
        // so screen readers announce the word and line as they change.
        Column(
            Modifier.widthIn(max = 170.dp).semantics(true) { liveRegion = LiveRegionMode.Polite },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Words longer than 8 characters drop to a smaller size so they fit on the single line
            // allowed within the 170 dp column.
            val fontSize = if (shown.word.length > 8) 26 else 34
            Txt(
                shown.word,
                fontSize,
                FontWeight.Black,
                if (shown.here) Theme.safe else Theme.text,
                maxLines = 1,
                lineHeight = fontSize + 4,
                align = TextAlign.Center,
            )
            // The line wraps to at most 3 lines of 18 sp inside a narrower 150 dp width.
            Txt(shown.line, 14, FontWeight.Medium, Theme.dim, Modifier.widthIn(max = 150.dp), 3, 18, TextAlign.Center)
        }
    }
}

@Composable
fun FinderCard(asker: FinderAsker, more: @Composable ColumnScope.() -> Unit) {
    Card(padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(asker.name, CheckIn.HELP, 48)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the name and status text all the width left after the avatar and
            // spacer.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Txt(FinderWords.card(asker.name), 17, FontWeight.SemiBold, maxLines = 2)
                Txt(asker.line(), 14, color = Theme.dim, maxLines = 1)
            }
        }
        more()
    }
}

@Composable
fun FinderOnComputer(asker: FinderAsker) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(Modifier.size(72.dp).background(Theme.tile, CircleShape), contentAlignment = Alignment.Center) {
            Ic(R.drawable.ic_bluetooth, Theme.text, 32.dp)
        }
        Txt(FinderWords.desktop(asker.name), 17, FontWeight.SemiBold, align = TextAlign.Center)
    }
    // The card is shown with no extra content, so no button to send a message appears here.
    FinderCard(asker) {}
}

@Composable
private fun FinderBluetoothOff(asker: FinderAsker, onTurnOn: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.size(72.dp).background(Theme.tile, CircleShape), contentAlignment = Alignment.Center) {
            Ic(R.drawable.ic_bluetooth, Theme.dim, 32.dp)
        }
        Txt(FinderWords.BLUETOOTH_OFF, 17, FontWeight.SemiBold, align = TextAlign.Center)
        // Always enabled; what turning Bluetooth on does is up to the caller's onTurnOn.
        GhostButton("Turn on Bluetooth", enabled = true, onClick = onTurnOn)
    }
    FinderCard(asker) {}
}

/** The people of group [code], from the messages this phone shows. */
fun peopleOf(a: Context, messages: List<Message>, code: String?): List<Person> =
    Person.all(messages.filter { it.group == code && Moderation.visible(a, it) }, MeshEngine.deviceId)

/** Whether the mesh is running, so something can be sent; if not, a toast says so. */
fun meshReady(a: MainActivity): Boolean {
    // A non-null router is the only test of readiness here.
    if (MeshEngine.router != null) return true
    Toast.makeText(a, "Still starting. Try again in a moment.", Toast.LENGTH_SHORT).show()
    return false
}
