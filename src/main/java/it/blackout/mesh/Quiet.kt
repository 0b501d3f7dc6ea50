/*
 * Draws the check-in countdown in Compose: a sheet to start, extend, stop or answer the clock, a
 * home row, a group card and a state line. The sheet reads its own clock from MeshEngine.quietOwn,
 * keyed on the app tick and a local once-a-second timestamp. If there is a clock it shows the
 * safe, add and stop actions, and if not it shows the length picker and the start button. Sends go
 * through sendFromSheet, which shares a sending flag with the buttons, may wait for a location
 * fix, calls MeshEngine.sendClock on a worker thread and posts the outcome back to the main
 * looper. QuietDial turns the remaining time into a count out of sixty ticks, which QuietRing
 * draws.
 */
package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay

// The check-in clock's screens: the sheet with its dial and ring, the home row,
// the card in the group and the state line under it.

@Composable
fun QuietSheet(s: AppState, g: SavedGroup, close: () -> Unit) {
    val ctx = LocalContext.current
    // Ticks once a second so the ring and the countdown stay live.
    val now = remember { mutableLongStateOf(MeshEngine.quietNow()) }
    // Keyed on Unit, this loop starts once when the sheet enters composition and is cancelled when
    // the sheet leaves, so the loop never needs its own exit.
    LaunchedEffect(Unit) {
        while (true) {
            // Waits only the rest of the current second, so the sleep does not drift. At 300 ms
            // past a second, ms is 300 and the delay is 700 ms.
            val ms = System.currentTimeMillis() % 1000L
            delay(1000L - ms)    // land on the second edge
            now.longValue = MeshEngine.quietNow()
        }
    }
    val tick = s.tick
    // Recomputed whenever the app tick, the local second or the group changes. A null result sends
    // the sheet into the setup branch below.
    val cur = remember(tick, now.longValue, g) { MeshEngine.quietOwn(g.code, now.longValue) }
    // Starts at 60 minutes. The value survives recomposition but resets each time the sheet is
    // reopened.
    var minutes by remember { mutableIntStateOf(60) }
    val addWhere = remember { mutableStateOf(true) }
    val sending = remember { mutableStateOf(false) }
    // True only when the app's share setting and Here.position both hold. It gates the where
    // switch and whether a position is requested.
    val location = s.shareLocation && Here.position

    SheetPage(QuietWords.TITLE, close) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Txt(QuietWords.SUBTITLE, 14, FontWeight.SemiBold, Theme.dim)
            Txt(
                QuietWords.LEAD,
                19, FontWeight.Bold
            )
            Txt(
                QuietWords.SUB,
                15, color = Theme.dim
            )
        }

        // The dial also gets the chosen minutes so that, with no clock running, it previews the
        // length picked in the chips.
        QuietDial(cur, minutes, now.longValue, ctx)

        if (cur != null) {
            val (c, st) = cur
            if (st is QuietBook.State.RanOut) {
                Txt(QuietWords.ranOut(clock(ctx, st.deadline)), 15, FontWeight.SemiBold)
            }
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Keyed only on tick, so the list refreshes with the app's tick and not every
                // second.
                val keepers = remember(tick) { MeshEngine.quietKeepers(g.code) }
                Txt(
                    QuietWords.reached(keepers), 15, align = TextAlign.Center,
                    color = Theme.dim
                )
                Txt(
                    QuietWords.OLDER, 13,
                    align = TextAlign.Center, color = Theme.faint
                )
            }

            PrimaryButton(
                QuietWords.SAFE,
                enabled = !sending.value, icon = R.drawable.ic_verified_user
            ) { quietSafe(ctx, s, g) }
            SecondaryButton(QuietWords.ADD_MORE, enabled = !sending.value) {
                // The deadline is captured at tap time and handed to QuietClock.added, so the
                // extension builds on the deadline shown when the button was pressed.
                val old = c.deadline
                sendFromSheet(
                    ctx, sending, g, { QuietClock.added(old, it) },
                    location && addWhere.value
                ) { QuietWords.added(it) }
            }
            TextAction(QuietWords.STOP_WITHOUT) {
                // TextAction is given no enabled state here, so this check stands in for it. A
                // deadline of 0 is the stop signal that QuietCard renders as a stopped line.
                if (!sending.value) {
                    sendFromSheet(ctx, sending, g, { 0L }, false) { QuietWords.stopped(it) }
                }
            }
        } else {
            Row(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each length choice is one equal-width chip, and only the chip matching minutes
                // is marked selected.
                QuietClock.CHOICES.forEach { m ->
                    QuietChip(
                        QuietWords.chip(m), m == minutes,
                        Modifier.weight(1f)
                    ) { minutes = m }
                }
            }
            // The where switch appears only when a position can be added. When the position
            // feature exists but sharing is off, a hint is shown instead.
            if (location) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Theme.card, RoundedCornerShape(18.dp))
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                ) {
                    SwitchRow(
                        QuietWords.ADD_WHERE, addWhere.value, { addWhere.value = it },
                        QuietWords.ADD_WHERE_SUB
                    )
                }
            } else if (Here.position) {
                Txt(
                    QuietWords.SHARE_OFF,
                    14, color = Theme.dim
                )
            }

            // When the group cannot be written to, the start button is replaced by the cantWrite
            // explanation.
            val can = remember(tick, g) { MeshEngine.canTell(g.code) }
            if (can) {
                PrimaryButton(
                    if (sending.value) QuietWords.GETTING else QuietWords.START,
                    enabled = !sending.value
                ) {
                    // Copies minutes so the lambda keeps the value chosen at tap time, even if the
                    // chip changes before the send runs.
                    val mins = minutes
                    sendFromSheet(
                        ctx, sending, g, { QuietClock.deadline(mins, it) },
                        location && addWhere.value
                    ) { QuietWords.sent(it) }
                }
            } else {
                Txt(QuietWords.cantWrite(g.name, Here.device), 15, FontWeight.SemiBold)
            }
            Txt(
                QuietWords.OLDER, 13,
                color = Theme.faint
            )
        }
    }
}

// Sends the clock from the sheet. When the position is wanted it is fetched first
// and the clock goes out once it comes back.
private fun sendFromSheet(
    ctx: Context, sending: MutableState<Boolean>, g: SavedGroup, deadline: (Long) -> Long,
    withWhere: Boolean, done: (Boolean) -> String
) {
    // Re-entry guard. The flag is set before any async work and cleared only inside the
    // main-thread post, so the buttons stay disabled until sendClock returns.
    if (sending.value) return
    sending.value = true
    // Link state is sampled at tap time and passed to done, which picks the success wording from
    // it.
    val wide = !Links.now().any
    // Results are posted to the main looper because the MutableState write and the Toast must
    // happen on the UI thread, not the worker.
    val main = Handler(Looper.getMainLooper())
    fun go(fix: Spot?) {
        Thread {
            val ok = MeshEngine.sendClock(g.code, deadline, fix)
            main.post {
                sending.value = false
                Buzz.play(if (ok) Buzz.Confirm else Buzz.Reject)
                Toast.makeText(
                    ctx, if (ok) done(wide) else QuietWords.cantWrite(g.name, Here.device),
                    Toast.LENGTH_LONG
                ).show()
            }
        }.start()
    }
    // Without location permission the clock goes out with no position, even when one was asked
    // for.
    if (withWhere && Locator.allowed(ctx)) {
        Locator.fix(ctx) { spot -> go(spot) }
    } else {
        go(null)
    }
}

// "I'm safe": sends a safe check-in to the group, with the position when sharing
// is on and allowed.
private fun quietSafe(ctx: Context, s: AppState, g: SavedGroup) {
    // Same link check as sendFromSheet, here choosing the wording of the confirmation toast.
    val wide = !Links.now().any
    if (s.shareLocation && Locator.allowed(ctx)) {
        Locator.fix(ctx) { spot -> quietSafeGo(ctx, g, spot) }
    } else {
        quietSafeGo(ctx, g, null)
    }
    // The buzz and toast come at once, before the background send finishes, and do not depend on
    // its outcome.
    Buzz.play(Buzz.Confirm)
    Toast.makeText(ctx, QuietWords.safeSent(wide), Toast.LENGTH_LONG).show()
}

// The safe check-in with the battery level, sent on a background thread.
private fun quietSafeGo(ctx: Context, g: SavedGroup, spot: Spot?) {
    // MeshEngine.send runs on a new thread so the main thread is not held during the send. Nothing
    // is reported back.
    Thread {
        MeshEngine.send(
            CheckIn.SAFE.text(batteryPercent(ctx), spot),
            group = g.code
        )
    }.start()
}

// One of the countdown's length choices, as a pill.
@Composable
private fun QuietChip(text: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = CircleShape
    Box(
        modifier
            .heightIn(min = 44.dp)
            .tap(
                Press(0.94f, shape, lift = 0.05f, buzz = Buzz.Tick, light = 0.08f),
                role = Role.RadioButton, onClick = onClick
            )
            .semantics { selected = on }
            .background(if (on) Color.White else Theme.tile, shape)
            .litEdge(shape, if (on) 0.6f else 0.1f),
        contentAlignment = Alignment.Center
    ) {
        Txt(
            text, 15, FontWeight.SemiBold,
            if (on) Color.Black else Theme.text, maxLines = 1
        )
    }
}

// The live clock: a ring of ticks and the big readout.
@Composable
private fun QuietDial(
    cur: Pair<QuietBook.Clock, QuietBook.State>?, minutes: Int, now: Long, ctx: Context
) {
    var total: Long; var left: Long; var arrives: String
    if (cur != null) {
        val (c, _) = cur
        // Total runs from the clock's timestamp to its deadline in milliseconds. The floor of 1
        // keeps the tick division below from dividing by zero when the two are equal.
        total = max(1L, c.deadline - c.ts)
        // Clamped at zero once the deadline has passed, so the readout stops at 0:00.
        left = max(0L, c.deadline - now)
        arrives = QuietWords.ends(clock(ctx, c.deadline))
    } else {
        // With no clock, the full chosen length is shown as both total and left, so all sixty
        // ticks light.
        total = minutes * 60_000L; left = total
        arrives = QuietWords.checkInBy(clock(ctx, QuietClock.deadline(minutes, now)))
    }
    // Ticks are rounded up so any remaining time keeps at least one lit. For total 3,600,000 and
    // left 1,000,000, the result is 16.67, which becomes 17. The cap of 60 covers left exceeding
    // total.
    val lit = if (left == 0L) 0 else min(60, ceil(left.toDouble() / total * 60).toInt())
    val digits = countdown(left)
    Box(
        Modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                // The children's semantics are replaced by this one description, so the dial is
                // read as a single phrase.
                contentDescription = if (cur != null) "$digits left. $arrives" else arrives
            },
        contentAlignment = Alignment.Center
    ) {
        QuietRing(lit)
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Txt(digits, 38, FontWeight.Black)
            Txt(
                arrives, 14, FontWeight.Medium, Theme.dim,
                modifier = Modifier.widthIn(max = 150.dp),
                align = TextAlign.Center
            )
        }
    }
}

// Time left as m:ss, or h:mm:ss from an hour up.
fun countdown(ms: Long): String {
    // Seconds are rounded up and negatives become zero. So 59,001 ms reads "1:00", 3,600,000 ms
    // reads "1:00:00" and -5 ms reads "0:00".
    val tot = ceil(max(0L, ms) / 1000.0).toLong()
    val h = tot / 3600; val m = tot % 3600 / 60; val s = tot % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

// Sixty ticks around; the first `lit` of them are white, the rest grey.
@Composable
private fun QuietRing(lit: Int) {
    // The lit count is animated as a float over 200 ms, so ticks switch one after another as the
    // comparison below crosses each index.
    val shown = animateFloatAsState(
        lit.toFloat(), animationSpec = Motion.fade(200), label = "ring"
    )
    Canvas(Modifier.size(220.dp)) {
        val long = 10.dp.toPx(); val wide = 3.5.dp.toPx()
        // The 99 dp radius plus half the 10 dp tick length puts each tick's outer end at 104 dp,
        // inside the 110 dp half-width of the 220 dp canvas.
        val r = 99.dp.toPx(); val c = center
        for (i in 0 until 60) {
            // Sixty ticks at 6 degrees each make the full 360-degree circle.
            val angle = i * 6f
            rotate(angle, c) {
                val on = i < shown.value
                // Each tick is drawn straight above the centre, then rotated about the centre into
                // place.
                drawRoundRect(
                    if (on) Color.White else Color(0xFF2B2B2B),
                    Offset(c.x - wide / 2, c.y - r - long / 2), Size(wide, long),
                    CornerRadius(wide / 2)
                )
            }
        }
    }
}

// The home row: the clock's state in one line; tapping opens the sheet.
@Composable
fun HomeQuietRow(s: AppState, g: SavedGroup, open: () -> Unit) {
    val ctx = LocalContext.current
    val tick = s.tick
    // Called without a timestamp and keyed on tick only, so this row updates with the app tick
    // rather than every second.
    val cur = remember(tick, g) { MeshEngine.quietOwn(g.code) }
    val st = cur?.second
    // The else branch covers both no clock and any other state, such as CheckedIn, and all of
    // these read "Off".
    val line = when (st) {
        is QuietBook.State.Running -> QuietWords.ends(clock(ctx, st.deadline))
        is QuietBook.State.RanOut -> QuietWords.ranOutShort(clock(ctx, st.deadline))
        else -> "Off"
    }
    Row(
        Modifier
            .fillMaxWidth()
            .tap(cardPress, label = QuietWords.TITLE, onClick = open)
            .background(Theme.card, RoundedCornerShape(22.dp))
            .litEdge(RoundedCornerShape(22.dp), 0.06f)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .semantics { contentDescription = "If I go quiet. $line" },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(42.dp)
                .background(Theme.tile, CircleShape)
                .litEdge(CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon is bright whenever any clock exists, including one that has run out.
            Ic(R.drawable.ic_schedule, if (cur != null) Theme.text else Theme.dim, 20.dp)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(QuietWords.TITLE, 17, FontWeight.SemiBold, maxLines = 1)
            Txt(
                line, 14, color = if (st is QuietBook.State.RanOut) Theme.text else Theme.dim,
                maxLines = 1
            )
        }
        Ic(R.drawable.ic_chevron_right, Theme.dim, 20.dp)
    }
}

// The card for a clock message in the group.
@Composable
fun QuietCard(m: Message, deadline: Long, name: String?, time: String, mine: Boolean, order: Boolean) {
    // A deadline of 0 marks a stop message: it dims the icon, switches the headline and skips the
    // deadline line.
    val ctx = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .background(Theme.tile, RoundedCornerShape(24.dp))
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Ic(R.drawable.ic_schedule, if (deadline == 0L) Theme.dim else Theme.text, 24.dp)
            Spacer(Modifier.width(14.dp))
            Txt(
                if (deadline == 0L) QuietWords.stoppedLine(name) else QuietWords.started(name),
                17, FontWeight.SemiBold, modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            Txt(time, 14, color = Theme.dim)
        }
        if (deadline != 0L) {
            val line = QuietWords.cardLine(
                name, clock(ctx, deadline), mine, Here.notifications, order, Here.device, true
            )
            // cardLine can return null, in which case no line is drawn. The 38 dp indent lines the
            // text up past the 24 dp icon and 14 dp spacer.
            if (line != null) Txt(line, 15, color = Theme.dim, modifier = Modifier.padding(start = 38.dp))
        }
        // The position, if any, is parsed from the message text itself and shown as a plus code
        // under the card.
        val here = QuietClock.spot(m.text)
        if (here != null) {
            Box(Modifier.padding(start = 38.dp), contentAlignment = Alignment.TopStart) {
                PlusCodeLabel(here, 13)
            }
        }
    }
}

// The state line under a clock card.
@Composable
fun QuietLine(st: QuietBook.State?) {
    val ctx = LocalContext.current
    when (st) {
        is QuietBook.State.Running -> Txt(
            QuietWords.running(clock(ctx, st.deadline)), 14, color = Theme.dim, maxLines = 2
        )
        is QuietBook.State.RanOut -> Txt(
            QuietWords.overdue(clock(ctx, st.deadline)), 14, FontWeight.SemiBold, maxLines = 2
        )
        is QuietBook.State.CheckedIn -> Txt(
            QuietWords.checkedIn(clock(ctx, st.at)), 14, FontWeight.Medium,
            color = Theme.safe, maxLines = 2
        )
        // Without a state, nothing is drawn under the card.
        null -> {}
    }
}
