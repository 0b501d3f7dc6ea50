package it.blackout.mesh

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// The link dials: Bluetooth, Wi-Fi, the LoRa/MeshCore broadcast radio and the
// internet. Bluetooth, the radio and the internet show only where `Here` has them.
//
// Tapping Wi-Fi or the internet while off switches it on at once, without asking.
// Tapping it while on asks first, with a sheet that says what is lost.
@Composable fun LinkDials(s: AppState, connections: () -> Unit) {
    // Reading s.tick ties recomposition to it. Every switch below bumps it, so the dials reread
    // MeshEngine, whose state is read directly here.
    s.tick
    var internetAsk by remember { mutableStateOf(false) }
    var wifiAsk by remember { mutableStateOf(false) }
    // Taken once per composition, so each tap decides on and off from the same values the dial is
    // showing.
    val nostr = MeshEngine.nostr
    val wifi = MeshEngine.wifi
    Row(
        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Bluetooth opens Connections.
        if (Here.bluetooth) DialButton(
            R.drawable.ic_bluetooth, "Bluetooth",
            Dials.bluetooth(!s.permissionsMissing, !s.bluetoothOff, MeshEngine.bluetoothNodes().size),
            "Opens Connections", Modifier.weight(1f), onClick = connections,
        )
        // Wi-Fi counts as on whenever MeshEngine.wifi exists; with no engine the dial shows zero
        // links.
        val wifiOn = wifi != null
        DialButton(
            R.drawable.ic_wifi, "Wi-Fi", Dials.wifi(wifiOn, wifi?.links?.linkCount() ?: 0),
            if (wifiOn) "Asks before switching Wi-Fi links off" else "Switches Wi-Fi links on",
            Modifier.weight(1f),
            onClick = {
                if (!wifiOn) { Buzz.play(Buzz.On); MeshEngine.setWifi(true); s.tick++ } else wifiAsk = true
            },
        )
        // The broadcast radio: one dial for LoRa and MeshCore; it opens Connections.
        if (Here.radios) DialButton(
            R.drawable.ic_settings_input_antenna, "Radio",
            Dials.radio(
                paired = MeshEngine.lora?.paired == true || MeshEngine.meshcore?.paired == true,
                connected = MeshEngine.lora?.connected == true || MeshEngine.meshcore?.connected == true,
            ),
            "Opens Connections", Modifier.weight(1f), onClick = connections,
        )
        // Off keeps the phones nearby only, and the sheet says so.
        if (Here.internet) DialButton(
            R.drawable.ic_public, "Internet",
            Dials.internet(nostr != null, nostr?.connected ?: 0, nostr?.throughTor == true),
            if (nostr != null) "Asks before switching the internet off" else "Switches the internet on",
            Modifier.weight(1f),
            onClick = {
                if (nostr == null) { Buzz.play(Buzz.On); MeshEngine.setInternet(true); s.tick++ } else internetAsk = true
            },
        )
    }
    // Only confirm switches Wi-Fi off. Decline and dismiss just close the sheet, so the link stays
    // as it was.
    if (wifiAsk) ChoiceSheet(
        "Switch Wi-Fi links off?",
        "You lose the phones you reach over a Wi-Fi network until you switch it back on.",
        "Keep it on", "Switch it off", R.drawable.ic_wifi,
        onDecline = { wifiAsk = false },
        onConfirm = { wifiAsk = false; Buzz.play(Buzz.Off); MeshEngine.setWifi(false); s.tick++ },
        onDismiss = { wifiAsk = false },
    )
    // As with Wi-Fi, only confirm switches the internet off. Closing the sheet any other way
    // leaves it on.
    if (internetAsk) ChoiceSheet(
        "Switch the internet off?",
        "You keep the phones nearby. You lose anyone far away until you switch it back on.",
        "Keep it on", "Switch it off", R.drawable.ic_public,
        onDecline = { internetAsk = false },
        onConfirm = { internetAsk = false; Buzz.play(Buzz.Off); MeshEngine.setInternet(false); s.tick++ },
        onDismiss = { internetAsk = false },
    )
}

// A dial: a round button, filled and glowing while on, with a green dot while
// live, and the label and state word beneath. The fill and icon colours fade
// instead of snapping.
@Composable private fun DialButton(icon: Int, label: String, dial: Dial, hint: String, modifier: Modifier, onClick: () -> Unit) {
    // One source serves both the tap area on the whole column and the press effect on the circle,
    // so a tap on the label still shrinks the circle.
    val source = remember { MutableInteractionSource() }
    val fill by animateColorAsState(
        if (dial.on) Paper else Theme.tile, Motion.fade(250), label = "dial",
    )
    val tint by animateColorAsState(
        if (dial.on) Ink else Theme.faint, Motion.fade(250), label = "dialIcon",
    )
    Column(
        modifier.tapArea(source, hint = hint, onClick = onClick)
            .clearAndSetSemantics {
                // This replaces the children's text, so a screen reader hears one phrase, "label,
                // state word", instead of separate pieces.
                contentDescription = "$label, ${dial.word}"
                role = Role.Button
            }
            .padding(horizontal = 0.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 52dp box is 4dp wider than the 48dp circle, which leaves room at the top end for the
        // 15dp live dot.
        Box(Modifier.size(52.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier.size(48.dp)
                    .then(if (dial.on) Modifier.glow(Color.White, 0.28f, 0.dp, 9.dp) else Modifier)
                    .pressed(source, Press(0.86f, dim = 0.06f, buzz = Buzz.None, bouncy = true))
                    .background(fill, CircleShape)
                    .litEdge(CircleShape, if (dial.on) 0.6f else 0.1f),
                contentAlignment = Alignment.Center,
            ) { Ic(icon, tint, 22.dp) }
            // Live (something flows over this link): a safe-green dot ringed in
            // the card colour at the top end.
            if (dial.live) Box(
                Modifier.align(Alignment.TopEnd).size(15.dp).background(Theme.card, CircleShape).padding(2.5.dp)
                    .background(Theme.safe, CircleShape),
            )
        }
        Spacer(Modifier.height(4.dp))
        Txt(label, 13, FontWeight.SemiBold, maxLines = 1)
        // The state word may wrap to two lines, while the label stays on one. It turns safe-green
        // only while the link is live.
        Txt(dial.word, 12, color = if (dial.live) Theme.safe else Theme.dim, maxLines = 2, lineHeight = 15, align = TextAlign.Center)
    }
}
