package it.blackout.mesh

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * One message of the chat: the sender on the first of a run, the bubble with its kind of content,
 * the time and delivery, the quote it answers, its reactions, and the hold menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    m: Message, first: Boolean, delivery: Delivery?, myName: String, answered: CheckIn?,
    open: (Sheet) -> Unit, onModerate: () -> Unit = {}, extras: RowExtras, onCheckIn: (CheckIn) -> Unit = {},
) {
    val c = LocalContext.current
    val mine = m.sender == MeshEngine.deviceId
    val notice = m.notice
    if (notice is Notice.Clock) {
        // A quiet clock: its card, and under someone else's the state this phone keeps of it.
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            QuietCard(m, notice.deadline, if (mine) null else MeshEngine.quietName(m.group, m.sender) ?: m.name,
                clock(c, m.ts), extras.keepsClock, extras.alertsOff)
            if (!mine) QuietLine(MeshEngine.quietState(m.group, m.sender))
        }
        return
    }
    val check = CheckIn.of(m.text)
    val vouch = if (check == null) Vouch.of(m.text) else null
    val place = if (check == null && vouch == null) Place.of(m.text) else null
    val question = AreYouSafe.of(m.text)
    // Plain words, photos and voice notes sit in a bubble: white for mine; the cards sit on a tile.
    val plain = check == null && vouch == null && place == null && question == null
    val light = mine && plain
    val fg = if (light) Ink else Theme.text
    val tray = remember { mutableStateOf(false) }
    val trayLeaving = remember { mutableStateOf(false) }
    LaunchedEffect(trayLeaving.value) { if (trayLeaving.value) hideTrayAfterDelay(tray, trayLeaving) }
    val shown = remember { Animatable(0f) }
    LaunchedEffect(tray.value) { if (tray.value) { shown.snapTo(0f); holdOverlayFadeIn(shown) } }
    // Swipe to reply, toward the middle of the screen.
    val scope = rememberCoroutineScope()
    val moved = remember { mutableFloatStateOf(0f) }
    val armed = remember { mutableStateOf(false) }
    val replySwipe = remember { mutableStateOf<Job?>(null) }
    val onReply = rememberUpdatedState(extras.reply)
    val limit = with(LocalDensity.current) { 64.dp.toPx() }
    val dir = if (mine) -1f else 1f
    val shape = RoundedCornerShape(20.dp)
    Column(
        Modifier.fillMaxWidth().padding(top = if (first) 10.dp else 3.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        if (first && !mine) Row(Modifier.padding(start = 6.dp, bottom = 3.dp)) {
            // Only a member of the group has a page of their own.
            val person = !m.public && Senders.isMemberId(m.sender)
            Txt(m.name.ifEmpty { "Someone" }, 13, FontWeight.SemiBold, Theme.dim,
                if (person) Modifier.tap(rowPress, label = "About ${m.name}") { open(Sheet.Person(m.sender)) } else Modifier, 1)
            if (!m.verified) Txt(" · not verified", 13, FontWeight.SemiBold, Theme.help, maxLines = 1)
        }
        Box {
            Column(
                Modifier
                    .offset { IntOffset((moved.floatValue * dir).roundToInt(), 0) }
                    .pointerInput(extras.canAnswer) {
                        if (extras.canAnswer) awaitEachGesture { swipeToReplyGesture(scope, dir, replySwipe, limit, moved, armed, onReply) }
                    }
                    .pointerInput(Unit) { awaitPointerEventScope { detectSecondaryPress { tray.value = true } } }
                    .widthIn(max = 300.dp)
                    .clip(shape)
                    .background(if (extras.flash) Theme.line else if (light) Paper else if (plain) Theme.card else Theme.tile, shape)
                    .combinedClickable(onLongClickLabel = "Message actions",
                        onLongClick = { Buzz.play(Buzz.Hold); tray.value = true }) { m.photo?.let { open(Sheet.ViewPhoto(it)) } }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                extras.quote?.let { q ->
                    Column(
                        Modifier.fillMaxWidth().background(if (light) Color(0x14000000) else Color(0x14FFFFFF), RoundedCornerShape(10.dp))
                            .then(if (q.row != null) Modifier.tap(rowPress, label = "Show the message") { extras.jump(q.row) } else Modifier)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    ) {
                        q.name?.let { Txt(it, 13, FontWeight.SemiBold, fg, maxLines = 1) }
                        Txt(q.text, 14, color = if (light) Color(0xFF555555) else Theme.dim, maxLines = 2)
                    }
                }
                when {
                    check != null -> CheckInCard(m, check, mine, (delivery as? Delivery.Delivered)?.readers?.size ?: 0, extras.finder, open)
                    vouch != null -> VouchCard(vouch)
                    place != null -> PlaceCard(m, place, open)
                    question != null -> QuestionCard(m, question, mine, myName, answered, onCheckIn)
                    m.voice != null -> remember(m.id) { Voice.split(m.voice) }?.let { VoiceNote(m, it, fg) } ?: Txt(m.text, 16, color = fg)
                    m.photo != null -> PhotoContent(m.photo, Photo.caption(m.text), fg)
                    else -> Txt(m.text, 16, color = fg)
                }
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    val dim = if (light) Color(0xFF666666) else Theme.faint
                    Txt(clock(c, m.ts), 12, color = dim, maxLines = 1)
                    if (delivery != null) {
                        val word = when (delivery) {
                            Delivery.Waiting -> "Saved"
                            Delivery.Sent -> "Sent"
                            is Delivery.Delivered -> delivery.readers.let { r ->
                                if (r.size == 1) "Reached ${r[0].name.ifEmpty { "someone" }}" else "Reached ${r.size}"
                            }
                        }
                        Txt(" · $word", 12, FontWeight.SemiBold, dim, maxLines = 1,
                            modifier = if (m.public) Modifier else Modifier.tap(rowPress, label = "How it travelled") { extras.journey() })
                    }
                }
            }
            HoldMenu(m, mine, tray, trayLeaving, shown.value, extras, onModerate)
        }
        if (extras.chips.isNotEmpty()) Row(
            Modifier.padding(top = 4.dp, start = 6.dp, end = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            extras.chips.forEach { chip ->
                Txt(if (chip.count > 1) "${chip.text} ${chip.count}" else chip.text, 14, FontWeight.SemiBold,
                    if (chip.mine) Ink else Theme.text,
                    Modifier.background(if (chip.mine) Paper else Theme.tile, CircleShape)
                        .tap(Press(0.9f, CircleShape), enabled = extras.canAnswer, label = "React ${chip.text}") { extras.react(chip.text) }
                        .padding(horizontal = 10.dp, vertical = 4.dp), 1)
            }
        }
    }
}

/** The hold menu: the reaction tray on top, then reply, copy, hide, report and block. */
@Composable
private fun HoldMenu(
    m: Message, mine: Boolean, tray: MutableState<Boolean>, trayLeaving: MutableState<Boolean>, alpha: Float, extras: RowExtras, onModerate: () -> Unit,
) {
    val c = LocalContext.current
    val items = buildList<Pair<HoldItem, @Composable () -> Unit>> {
        fun add(item: HoldItem, text: (@Composable () -> Unit)? = null) =
            add(item to (text ?: { Txt(item.label, 16, color = if (item.danger) Theme.help else Theme.text) }))
        if (extras.canAnswer) add(HoldItem("Reply", R.drawable.ic_swap_horiz) { extras.reply() })
        val words = if (m.photo != null) Photo.caption(m.text) else m.text
        if (m.voice == null && words.isNotEmpty()) add(HoldItem("Copy text", R.drawable.ic_link) { Copied.put(c, "Message", words) }, copyTextItem)
        add(HoldItem("Hide this message", R.drawable.ic_visibility_off) { Moderation.hide(c, m.id); onModerate() }, hideMessageItem)
        if (m.public && !mine) add(HoldItem("Report this message", R.drawable.ic_shield, true) { NostrReports.report(c, m.id) }, reportMessageItem)
        if (Blocks.canBlock(m, MeshEngine.deviceId))
            add(HoldItem("Block ${m.name.ifEmpty { "this sender" }}", R.drawable.ic_lock, true) { if (Moderation.block(c, m)) onModerate() })
    }
    DropdownMenu(tray.value, { tray.value = false }, Modifier.graphicsLayer { this.alpha = alpha }, containerColor = Theme.card) {
        if (extras.canAnswer) Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            val picked = extras.chips.firstOrNull { it.mine }?.text
            ReactionList.offered.forEach { e ->
                Txt(e, 24, modifier = Modifier.background(if (e == picked) Theme.tile else Color.Transparent, CircleShape)
                    .tap(Press(0.85f, CircleShape), enabled = !trayLeaving.value, label = "React $e") {
                        extras.react(e); trayLeaving.value = true
                    }.padding(6.dp))
            }
        }
        items.forEach { (item, text) ->
            DropdownMenuItem(text, { tray.value = false; item.act() },
                leadingIcon = { Ic(item.icon, if (item.danger) Theme.help else Theme.dim, 20.dp) })
        }
    }
}

/** A check-in: safe or help, what is needed, how many, the battery and the place. */
@Composable
private fun CheckInCard(m: Message, kind: CheckIn, mine: Boolean, readers: Int, finder: Boolean, open: (Sheet) -> Unit) {
    val safe = kind == CheckIn.SAFE
    Row(verticalAlignment = Alignment.CenterVertically) {
        CheckMark(if (safe) Theme.safe else Theme.help, if (safe) R.drawable.ic_check else R.drawable.ic_help,
            if (safe && mine) remember(m.id) { SafeMoment(readers) } else null, readers)
        Spacer(Modifier.width(10.dp))
        Txt(kind.raw.substringAfter(' '), 17, FontWeight.Bold, if (safe) Theme.safe else Theme.help)
    }
    val needs = CheckIn.needs(m.text).sortedWith(CheckInNeedOrder())
    if (needs.isNotEmpty()) Txt(needs.joinToString(", ") { it.label }, 15, FontWeight.SemiBold)
    val facts = listOfNotNull(CheckIn.people(m.text)?.let { "👥 $it together" }, CheckIn.battery(m.text)?.let { "🔋 $it%" })
    if (facts.isNotEmpty()) Txt(facts.joinToString(" · "), 14, color = Theme.dim)
    CheckIn.spot(m.text)?.let { PlusCodeLabel(it, 13) }
    if (!safe) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (finder) GhostButton(FinderWords.BUTTON, small = true) { open(Sheet.Finder(m.sender)) }
        GhostButton("Details", small = true) { open(Sheet.HelpDetails(m.group)) }
    }
}

/** The round mark of a check-in; on my own "safe" the check and ring play again when someone new receives it. */
@Composable
private fun CheckMark(color: Color, icon: Int, moment: SafeMoment?, readers: Int) {
    if (moment != null) LaunchedEffect(readers) {
        if (readers <= moment.seen) return@LaunchedEffect
        moment.seen = readers
        moment.check.snapTo(0.6f)
        moment.ring.snapTo(0f)
        launch { moment.check.animateTo(1f, Motion.rise()) }
        moment.ring.animateTo(1f, Motion.fade(SafeMoment.RING_MS.toInt()))
    }
    Box(
        Modifier.size(28.dp)
            .drawBehind {
                val r = moment?.ring?.value ?: 1f
                if (r < 1f) drawCircle(color, size.minDimension / 2 * (1 + r), alpha = 1 - r, style = Stroke(2.dp.toPx()))
            }
            .graphicsLayer { (moment?.check?.value ?: 1f).let { scaleX = it; scaleY = it } }
            .background(color, CircleShape),
        contentAlignment = Alignment.Center,
    ) { Ic(icon, Ink, 18.dp) }
}

@Composable
private fun VouchCard(v: Vouch) {
    val safe = v.status == CheckIn.SAFE
    Txt(v.subject + if (safe) " is safe" else " needs help", 16, FontWeight.Bold, if (safe) Theme.safe else Theme.help)
    val needs = v.needs.sortedWith(VouchNeedOrder())
    if (needs.isNotEmpty()) Txt(needs.joinToString(", ") { it.label }, 15, FontWeight.SemiBold)
    v.people?.let { Txt("👥 $it together", 14, color = Theme.dim) }
    v.spot?.let { PlusCodeLabel(it, 13) }
}

@Composable
private fun PlaceCard(m: Message, p: Place, open: (Sheet) -> Unit) {
    Txt(p.kind.raw, 16, FontWeight.Bold)
    if (p.note.isNotEmpty()) Txt(p.note, 15)
    p.spot?.let { spot ->
        PlusCodeLabel(spot, 13)
        GhostButton("Show the way", small = true) { open(Sheet.Find(p.kind.word, spot, m.ts)) }
    }
}

/** "Are you safe?": the answer buttons when it asks me, or what I answered since. */
@Composable
private fun QuestionCard(m: Message, q: AreYouSafe, mine: Boolean, myName: String, answered: CheckIn?, onCheckIn: (CheckIn) -> Unit) {
    Txt(m.text, 16, FontWeight.SemiBold)
    if (mine || !q.isFor(myName)) return
    if (answered != null) Txt("You answered: ${answered.raw.substringAfter(' ')}", 14, color = Theme.dim)
    else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GhostButton("I'm safe", small = true) { onCheckIn(CheckIn.SAFE) }
        GhostButton("I need help", small = true) { onCheckIn(CheckIn.HELP) }
    }
}

@Composable
private fun PhotoContent(jpeg: ByteArray, caption: String, fg: Color) {
    PhotoImage(jpeg, Modifier.width(240.dp), 12.dp)
    if (caption.isNotEmpty()) Txt(caption, 16, color = fg)
}

/** A voice note: play or stop, and a waveform to seek on. */
@Composable
private fun VoiceNote(m: Message, frames: ByteArray, fg: Color) {
    val levels by produceState<FloatArray?>(null, m.id) { value = runCatching { noteLevels(m, frames) }.getOrNull() }
    val playing = remember { mutableStateOf(false) }
    val at = remember { mutableFloatStateOf(0f) }
    val dragged = remember { mutableStateOf<Float?>(null) }
    // Each play has its number, so a play that was cut short no longer moves the mark.
    val runs = remember { mutableIntStateOf(0) }
    val play: (Float) -> Unit = { from ->
        val run = ++runs.intValue
        playing.value = true
        Thread {
            VoiceAudio.play(frames, from) { if (runs.intValue == run) at.floatValue = it }
            if (runs.intValue == run) playing.value = false
        }.start()
    }
    val stop = { runs.intValue++; VoiceAudio.stop(); playing.value = false }
    DisposableEffect(m.id) { onDispose { if (playing.value) stop() } }
    val seeks = rememberUpdatedState<(Float) -> Unit> { x -> at.floatValue = x; play(x) }
    val drags = rememberUpdatedState<(Float?) -> Unit> { dragged.value = it }
    val holds = rememberUpdatedState<() -> Unit> {}
    Row(Modifier.width(240.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(36.dp).background(if (fg == Ink) Ink else Theme.text, CircleShape)
            .tap(Press(0.9f, CircleShape), label = if (playing.value) "Stop" else "Play") {
                if (playing.value) stop() else play(if (at.floatValue >= 1f) 0f else at.floatValue)
            }, contentAlignment = Alignment.Center) {
            Txt(if (playing.value) "■" else "▶", 14, FontWeight.Bold, if (fg == Ink) Paper else Ink)
        }
        Spacer(Modifier.width(10.dp))
        val mark = dragged.value ?: at.floatValue
        Row(Modifier.weight(1f).height(32.dp)
            .semantics { contentDescription = "Voice note" }
            .pointerInput(Unit) { seekBarTaps(holds, seeks) }
            .pointerInput(Unit) { seekBarDrags(drags, seeks) },
            horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            val l = levels ?: FloatArray(VoiceAudio.BARS) { 0.1f }
            l.forEachIndexed { i, v ->
                Box(Modifier.weight(1f).height((4 + 28 * v.coerceIn(0f, 1f)).dp)
                    .background(if (i < mark * l.size) fg else fg.copy(alpha = 0.35f), CircleShape))
            }
        }
    }
}
