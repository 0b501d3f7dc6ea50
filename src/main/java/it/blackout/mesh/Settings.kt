package it.blackout.mesh

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Saves the own name, as [MainActivity.started] does, and tells the engine. */
fun rename(a: MainActivity, s: AppState, typed: String) {
    val name = typed.trim().take(Vouch.MAX_NAME).ifEmpty { return }
    a.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit().putString("name", name).apply()
    s.name = name
    MeshEngine.rename(name)
}

@Composable
fun SettingsSheet(s: AppState, a: MainActivity, close: () -> Unit) {
    // The page opened over this one: "risk", "background", "ai" or "erase".
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    var name by rememberSaveable { mutableStateOf(s.name) }
    val tick = s.tick
    val saver = remember(tick) { MeshEngine.batterySaver(a) }
    val tor = remember(tick) { Tor.enabled(a) }
    val trial = remember(tick) { FinderPrefs.trial(a) }
    val canLock = remember(tick) { AppLock.available(a) }
    SheetPage("Settings", close) {
        Kicker("Your name")
        LineField(name, "Your name") { name = it.take(Vouch.MAX_NAME) }
        if (name.trim() != s.name && name.isNotBlank()) PrimaryButton("Save the name") { rename(a, s, name) }
        RowCard {
            if (Here.lock) ToggleRow(R.drawable.ic_lock, "App lock", s.lockOn,
                if (canLock) "Your screen lock opens the app" else "Set a screen lock on this ${Here.device} first",
                enabled = canLock && !s.highRisk) { a.setAppLock(it) }
            ToggleRow(R.drawable.ic_shield, "High-risk mode", s.highRisk, "Locks every time, shows and keeps less") { page = "risk" }
            if (Here.position) ToggleRow(R.drawable.ic_route, "Share where I am", s.shareLocation,
                "Your check-ins carry your position") { a.shareLocation(it) }
            if (Here.bluetooth) ToggleRow(R.drawable.ic_bluetooth, "Bluetooth finder", trial,
                "Trial: people near someone who needs help can find them") { FinderPrefs.setTrial(a, it); s.tick++ }
            if (FinderPrefs.offered(trial)) ToggleRow(R.drawable.ic_bluetooth, "Findable", s.findable,
                "When you ask for help, people near you can find you") { FinderPrefs.setFindable(a, it); s.findable = it }
        }
        RowCard {
            ToggleRow(R.drawable.ic_public, "Use Tor", tor, "Internet relays don't see where you are") { MeshEngine.setTor(it); s.tick++ }
            if (Here.wifiBoard) ToggleRow(R.drawable.ic_wifi, "Wi-Fi board", WifiBoard.running, WifiBoard.status) {
                if (it) WifiBoard.start(a) { MeshEngine.notifyUi() } else WifiBoard.stop()
                s.tick++
            }
            if (Here.batterySaver) ToggleRow(R.drawable.ic_schedule, "Battery saver", saver, "Looks for phones less often") {
                MeshEngine.setBatterySaver(it); s.tick++
            }
        }
        val blocked = remember(s.moderated) { Moderation.blocked(a) }
        if (blocked.isNotEmpty()) {
            Kicker("Blocked")
            RowCard {
                blocked.forEach { (key, who) ->
                    Row(Modifier.padding(12.dp, 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Txt(who.ifEmpty { "Someone" }, 16, modifier = Modifier.weight(1f), maxLines = 1)
                        GhostButton("Unblock", small = true) { Moderation.unblock(a, key); s.moderated++ }
                    }
                }
            }
        }
        RowCard {
            if (Here.background) PageRow(R.drawable.ic_image, "Background") { page = "background" }
            if (Here.ai) PageRow(R.drawable.ic_download, "AI model") { page = "ai" }
        }
        SecondaryButton("Erase everything", color = Theme.help) { page = "erase" }
    }
    val back = { page = null }
    when (page) {
        "risk" -> HighRiskSheet(s, a, back)
        "background" -> SheetPage("Background", back) { BackgroundPage(a) }
        "ai" -> SheetPage("AI model", back, modelListPage)
        "erase" -> EraseScreen(a, back)
    }
}

/** A row that opens a page. */
@Composable
private fun PageRow(icon: Int, title: String, open: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).tap(rowPress, label = title, onClick = open).padding(12.dp, 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Ic(icon, Theme.text, 22.dp)
        Spacer(Modifier.width(16.dp))
        Txt(title, 17, FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1)
        Ic(R.drawable.ic_chevron_right, Theme.faint, 22.dp)
    }
}

/** The AI models: download one, stop its download or delete it. */
@Composable
fun ModelList() {
    val c = LocalContext.current
    // Bumped after each action, so the rows read the models' state again.
    var changed by remember { mutableIntStateOf(0) }
    var overData by remember { mutableStateOf<AiModel?>(null) }
    val models = remember { LocalAi.offered(c) }
    if (models.none { LocalAi.installed(c, it) }) Card(content = noModelCard)
    models.forEach { m ->
        key(m.id, changed) {
            Card(padding = 16.dp) {
                Txt(m.title, 17, FontWeight.SemiBold)
                Txt(m.detail, 14, color = Theme.dim)
                Txt("${m.bytes / 1_000_000} MB · ${m.license}", 13, color = Theme.faint)
                when {
                    LocalAi.installed(c, m) -> SecondaryButton("Delete") { LocalAi.delete(c, m); changed++ }
                    LocalAi.downloading(c, m) -> SecondaryButton("Stop the download") { LocalAi.delete(c, m); changed++ }
                    else -> PrimaryButton("Download", icon = R.drawable.ic_download) {
                        if (c.getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered) overData = m
                        else { LocalAi.download(c, m, false); changed++ }
                    }
                }
            }
        }
    }
    Here.aiSwitches.forEach { SwitchRow(it.label, it.on, { _ -> it.flip() }) }
    overData?.let { m ->
        val pick = { metered: Boolean -> LocalAi.download(c, m, metered); overData = null; changed++ }
        AlertDialog(
            onDismissRequest = { overData = null },
            title = { Txt("Download over mobile data?", 20, FontWeight.Bold) },
            text = { Txt("${m.title} is ${m.bytes / 1_000_000} MB.", 15, color = Theme.dim) },
            confirmButton = { TextButton({ pick(false) }, content = waitForWifiLabel) },
            dismissButton = { TextButton({ pick(true) }, content = useMobileDataLabel) },
            containerColor = Theme.card,
        )
    }
}
