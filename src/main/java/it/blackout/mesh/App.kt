package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// The root screen: the backdrop, then the erase receipt, the lock, the start, the
// permission intro or the four tabs, and over them banners, prompts and sheets.

@Composable
fun MeshApp(s: AppState, a: MainActivity) {
    MaterialTheme(darkColorScheme(background = Theme.bg, surface = Theme.card, primary = Theme.text, error = Theme.help)) {
        Box(Modifier.fillMaxSize().background(Theme.bg)) {
            AsciiBackdrop(AsciiBackground.style(a), Modifier.fillMaxSize())
            val erased = Wipe.erased
            val g = s.group
            when {
                erased != null -> EmptyScreen(erased) { Wipe.emptySeen() }
                s.locked -> LockScreen(s, a)
                g == null -> StartScreen(s, a)
                s.introPermissions -> PermissionIntro(a)
                else -> Tabs(s, a, g)
            }
            // The lock covers everything, sheets included.
            if (erased == null && !s.locked) {
                s.banner?.let { Banner(s, a, it) }
                s.invite?.let { InviteAsk(s, a, it) }
                s.checkEnded?.let { CheckEndedSheet(s, it) }
                if (g != null) Sheets(s, a, g)
                if (g != null && s.askHelp) HelpCall(s, a)
                if (s.tileHowTo) TileHowTo(s, a)
            }
        }
    }
}

/** Sends a check-in to [group] (the open group when null), with the battery and, when shared, the place. */
fun checkIn(a: MainActivity, s: AppState, kind: CheckIn, group: String? = null, needs: Set<Need> = emptySet(), people: Int? = null) {
    val code = group ?: s.group?.code ?: return
    // Read at tap time, for the words: with no link up the check-in waits.
    val waiting = !Links.now().any
    // Any check-in stops one's own check-in clock.
    val clock = MeshEngine.quietOwn(code) != null
    fun go(spot: Spot?) = Thread { MeshEngine.send(kind.text(batteryPercent(a), spot, needs, people), group = code) }.start()
    if (s.shareLocation && Locator.allowed(a)) Locator.fix(a) { go(it) } else go(null)
    Buzz.play(Buzz.Confirm)
    when {
        clock && kind == CheckIn.SAFE -> a.toast(QuietWords.safeSent(waiting))
        waiting -> a.toast(ChatReach.SAVED)
    }
}

@Composable
private fun Sheets(s: AppState, a: MainActivity, g: SavedGroup) {
    val close = { s.sheet = null }
    when (val sh = s.sheet) {
        Sheet.Quiet -> QuietSheet(s, g, close)
        Sheet.Security -> SecuritySheet(s, a, g, close)
        Sheet.Timer -> TimerSheet(s, a, g, close)
        Sheet.Joins -> JoinSheet(s, g, close)
        is Sheet.Finder -> FinderSheet(s, a, remember(s.tick) { MeshEngine.snapshot() }, sh.id, close)
        is Sheet.Journey -> JourneySheet(sh.id, close)
        is Sheet.SendPhoto -> SendPhotoSheet(s, sh.jpeg, close)
        is Sheet.ViewPhoto -> ViewPhotoSheet(sh.jpeg, close)
        Sheet.Practice -> PracticeSheet(s, a, close)
        is Sheet.HelpDetails -> HelpDetailsSheet(s, a, sh.group, close)
        Sheet.AddPlace -> AddPlaceSheet(s, a, close)
        is Sheet.Find -> FindSheet(sh.title, sh.spot, sh.ts, close)
        Sheet.Radio -> RadioSheet(s, a, close)
        Sheet.NewGroup -> NewGroupSheet(s, a, close)
        Sheet.Invite -> InviteSheet(s, a, close)
        Sheet.Groups -> GroupsSheet(s, a, close)
        is Sheet.Person -> PersonSheet(s, a, sh.id, close)
        is Sheet.Check -> CheckSheet(s, a, sh.id, close)
        Sheet.Vouch -> VouchSheet(s, a, close)
        Sheet.Settings -> SettingsSheet(s, a, close)
        null -> Unit
    }
}

/** A page of the root: a scrolling column inside the system bars. */
@Composable
private fun Page(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/** A big icon in a circle, as the erase screens have it. */
@Composable
private fun Badge(icon: Int) {
    Box(Modifier.size(104.dp).background(Theme.tile, CircleShape), contentAlignment = Alignment.Center) {
        Ic(icon, Theme.text, 46.dp)
    }
}

@Composable
private fun LockScreen(s: AppState, a: MainActivity) {
    Page {
        Badge(R.drawable.ic_lock)
        Txt("Locked", 28, FontWeight.Black, lineHeight = 34, align = TextAlign.Center)
        if (s.waitingSafe) {
            Txt("Your \u201cI'm safe\u201d goes out after you unlock.", 16, color = Theme.dim, align = TextAlign.Center)
            TextAction("Don't send it") { a.dropWaiting() }
        }
        PrimaryButton("Unlock", Modifier.widthIn(max = 520.dp), icon = R.drawable.ic_lock) {
            AppLock.ask(a, "Unlock", ok = a::justUnlocked)
        }
    }
}

@Composable
private fun PermissionIntro(a: MainActivity) {
    Page {
        Badge(R.drawable.ic_bluetooth)
        Txt("Let phones find each other", 28, FontWeight.Black, lineHeight = 34, align = TextAlign.Center)
        Txt(
            "Messages travel phone to phone over Bluetooth and Wi-Fi. For that, Android asks to allow nearby devices " +
                "and location. Notifications bring alerts when the app is closed.",
            16, color = Theme.dim, align = TextAlign.Center,
        )
        PrimaryButton("Continue", Modifier.widthIn(max = 520.dp)) { a.permissions() }
    }
}

@Composable
private fun StartScreen(s: AppState, a: MainActivity) {
    var name by rememberSaveable { mutableStateOf(s.name) }
    var group by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    val hasName = name.isNotBlank()
    val join = inviteIn(code)
    Page {
        NotAllErased()
        Txt("Your group, with or without a network", 28, FontWeight.Black, lineHeight = 34, align = TextAlign.Center)
        Txt(
            "Messages, check-ins and places go phone to phone, and online when there is internet.",
            16, color = Theme.dim, align = TextAlign.Center,
        )
        LineField(name, "Your name") { name = it }
        Card {
            Txt("Start a group", 19, FontWeight.Bold)
            LineField(group, "Group name") { group = it.take(Invite.MAX_GROUP_NAME) }
            PrimaryButton("Start the group", enabled = hasName && group.isNotBlank()) {
                val made = Invite.newCode()
                MeshEngine.found(a, made)
                a.started(Invite.cleanName(name), SavedGroup(Invite.cleanName(group), made))
            }
        }
        Card {
            Txt("Join a group", 19, FontWeight.Bold)
            LineField(code, "Invite link or code") { code = it }
            SecondaryButton("Join", enabled = hasName && join != null) { join?.let { a.started(Invite.cleanName(name), it) } }
            if (Here.scan) GhostButton("Scan a QR code", enabled = hasName) {
                scanInvite(a) { a.started(Invite.cleanName(name), it) }
            }
        }
    }
}

/** An invite link was opened: join its group? */
@Composable
private fun InviteAsk(s: AppState, a: MainActivity, inv: SavedGroup) {
    var name by rememberSaveable(inv.code) { mutableStateOf(s.name) }
    val close = { s.invite = null }
    SmallSheet(close) {
        Txt("Join ${inv.name}?", 21, FontWeight.Black)
        Txt(InviteFacts.text(inv.code, inv.pins), 15, color = Theme.dim)
        val twin = remember(inv.code) { Groups.all(a).firstOrNull { it.code != inv.code && Invite.looksLike(it.name, inv.name) } }
        twin?.let {
            Txt("You already have a group that looks like \u201c${it.name}\u201d. Check that this is the one you mean.", 15, color = Theme.help)
        }
        if (s.name.isBlank()) LineField(name, "Your name") { name = it }
        PrimaryButton("Join", enabled = name.isNotBlank()) {
            s.invite = null
            // With a group already held, the current one is remembered as the Groups sheet does.
            if (s.group != null) a.switchTo(inv) else a.started(Invite.cleanName(name), inv)
        }
        TextAction("Not now", onClick = close)
    }
}

@Composable
private fun CheckEndedSheet(s: AppState, e: CheckEnded) {
    val close = { s.checkEnded = null }
    SmallSheet(close) {
        Txt(
            when (e.problem) {
                PersonCode.Result.OWN -> "That is your own code. Scan theirs."
                PersonCode.Result.OTHER -> "That code is someone else's. Nothing was marked."
                PersonCode.Result.NOT_A_CODE -> "That is not a person code. Nothing was marked."
                PersonCode.Result.NO_KEY -> "No key from this person has reached this ${Here.device} yet."
                else -> if (e.how == CheckedHow.IN_PERSON) "Checked in person" else "Checked"
            },
            21, FontWeight.Black,
        )
        PrimaryButton("OK", onClick = close)
    }
}

/** A message that came in while the app is open; it hides after a few seconds. */
@Composable
private fun BoxScope.Banner(s: AppState, a: MainActivity, b: Notifier.Alert) {
    LaunchedEffect(b) {
        delay(6_000)
        if (s.banner == b) s.banner = null
    }
    Column(
        Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(12.dp).widthIn(max = 520.dp).fillMaxWidth()
            .background(if (b.urgent) Theme.help else Theme.card, RoundedCornerShape(20.dp))
            .tap(cardPress, label = "Open the chat") {
                s.banner = null
                a.showGroup(b.group)
                s.sheet = null
                s.tab = 1
            }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Txt(b.title, 16, FontWeight.SemiBold, maxLines = 1)
        Txt(b.body, 14, color = if (b.urgent) Theme.text else Theme.dim, maxLines = 2)
        if (b.ask) GhostButton("I'm safe", small = true) {
            s.banner = null
            checkIn(a, s, CheckIn.SAFE, b.group)
        }
    }
}

private val TABS = listOf("Home", "Chat", "Places", "People")

@Composable
private fun Tabs(s: AppState, a: MainActivity, g: SavedGroup) {
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, top = 10.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Txt(
                g.name, 24, FontWeight.Black, maxLines = 1,
                modifier = Modifier.weight(1f).tap(rowPress, label = "Groups") { s.sheet = Sheet.Groups },
            )
            GhostButton("Settings", small = true) { s.sheet = Sheet.Settings }
        }
        Box(Modifier.weight(1f)) {
            when (s.tab) {
                0 -> HomeTab(s, a, g)
                1 -> ChatTab(s, a)
                2 -> PlacesTab(s, a)
                3 -> PeopleTab(s, a)
                else -> Unit
            }
        }
        if (Here.tabBar) Row(Modifier.fillMaxWidth().background(Theme.card).padding(horizontal = 8.dp, vertical = 6.dp)) {
            TABS.forEachIndexed { i, label ->
                val on = s.tab == i
                Box(
                    Modifier.weight(1f).heightIn(min = 48.dp)
                        .tap(rowPress, role = Role.Tab) { if (!on) Buzz.play(Buzz.Tick); s.tab = i }
                        .semantics { selected = on },
                    contentAlignment = Alignment.Center,
                ) { Txt(label, 15, if (on) FontWeight.Bold else FontWeight.Medium, if (on) Theme.text else Theme.dim) }
            }
        }
    }
}

@Composable
private fun HomeTab(s: AppState, a: MainActivity, g: SavedGroup) {
    val tick = s.tick
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PrimaryButton("I'm safe", Modifier.weight(1f), icon = R.drawable.ic_verified_user) { checkIn(a, s, CheckIn.SAFE) }
            DangerButton("I need help", Modifier.weight(1f)) { s.helpGroup = g.code; s.askHelp = true }
        }
        if (s.permissionsMissing) Setting("Nearby devices aren't allowed", "Without them this ${Here.device} can't reach the phones around it.", "Allow") { a.askNearby() }
        if (s.bluetoothOff) Setting("Bluetooth is off", "Phones nearby can't reach you over Bluetooth.", "Turn on") { a.turnOnBluetooth() }
        if (s.locationOff) Setting("Location is off", "Android needs it on to find phones nearby.", "Open settings") { a.openLocationSettings() }
        if (s.notificationsOff) Setting("Alerts are off", "Check-ins and calls for help can't reach you while the app is closed.", "Allow") { a.askNotifications() }
        LinkDials(s) { s.sheet = Sheet.Radio }
        HomeQuietRow(s, g) { s.sheet = Sheet.Quiet }
        JoinRow(remember(tick, g) { MeshEngine.joinRequests(g.code) }) { s.sheet = Sheet.Joins }
        SecurityRow(s, a, g) { s.sheet = Sheet.Security }
        if (!remember(tick) { Links.now() }.any) Card(content = noPeersCard)
        GetReady(s, a)
    }
}

/** A phone setting or permission that holds the app back, with what fixes it. */
@Composable
private fun Setting(title: String, text: String, fix: String, onClick: () -> Unit) {
    Card(padding = 16.dp) {
        Txt(title, 17, FontWeight.SemiBold)
        Txt(text, 14, color = Theme.dim)
        GhostButton(fix, small = true, onClick = onClick)
    }
}

/** The getting-ready steps, until all are done or hidden. */
@Composable
private fun GetReady(s: AppState, a: MainActivity) {
    s.tick
    if (Ready.done(a, Ready.HIDDEN)) return
    val steps = listOfNotNull(
        Step("Invite someone", "Send the link or show the QR code", Ready.done(a, Ready.INVITE), R.drawable.ic_link) { s.sheet = Sheet.Invite },
        if (Here.tile) Step("Add the \u201cI'm safe\u201d tile", "Check in from the quick settings", Ready.done(a, Ready.TILE), R.drawable.ic_verified_user) { a.addTile() } else null,
        Step("Practise a call for help", "Nothing is sent", Ready.done(a, Ready.PRACTICE), R.drawable.ic_help) { s.sheet = Sheet.Practice },
    )
    if (steps.all { it.done }) return
    RowCard {
        Box(Modifier.padding(start = 12.dp, top = 8.dp)) { Kicker("Get ready") }
        steps.forEach { st ->
            Row(
                Modifier.fillMaxWidth().tap(rowPress, enabled = !st.done, label = st.title, onClick = st.go)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .semantics { if (st.done) contentDescription = "${st.title}, done" },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ic(if (st.done) R.drawable.ic_check_circle else st.icon, if (st.done) Theme.safe else Theme.text, 22.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Txt(st.title, 16, FontWeight.SemiBold)
                    Txt(st.sub, 14, color = Theme.dim)
                }
            }
        }
        TextAction("Hide these steps") { Ready.mark(a, Ready.HIDDEN); s.tick++ }
    }
}
