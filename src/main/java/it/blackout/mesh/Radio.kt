package it.blackout.mesh

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Connections: how each link is doing, the LoRa and MeshCore radios, a Wi-Fi
// address dialed by hand and the Wi-Fi board.

/** One broadcast radio: its state, the saved one to forget, and a search to pick another. */
@Composable
private fun RadioCard(title: String, status: String, paired: Boolean, scan: ((String, String) -> Unit) -> Unit, select: (String) -> Unit, forget: () -> Unit) {
    val found = remember { mutableStateMapOf<String, String>() }
    Card(padding = 16.dp) {
        Kicker(title)
        Txt(status, 16, FontWeight.SemiBold)
        if (paired) GhostButton("Forget this radio", small = true) { found.clear(); forget() }
        GhostButton("Search for radios", small = true) { found.clear(); scan { addr, name -> found[addr] = name } }
        if (found.isNotEmpty()) RowCard {
            found.forEach { (addr, name) ->
                Column(Modifier.fillMaxWidth().tap(rowPress, label = "Connect") { found.clear(); select(addr) }.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    Txt(name, 16, FontWeight.SemiBold)
                    Txt(addr, 13, color = Theme.dim)
                }
            }
        }
    }
}

@Composable
fun RadioSheet(s: AppState, a: MainActivity, close: () -> Unit) {
    s.tick
    val wifi = MeshEngine.wifi
    SheetPage("Connections", close) {
        Card(padding = 16.dp) {
            listOf(
                MeshEngine.ble?.statusLine() ?: "Bluetooth: off",
                "Nearby: ${MeshEngine.transportStatus}",
                wifi?.links?.statusLine() ?: "Wi-Fi network: off",
                MeshEngine.nostr?.statusLine() ?: "Internet: off",
            ).forEach { Txt(it, 15) }
        }
        if (Here.radios) {
            MeshEngine.lora?.let { l -> RadioCard("LoRa radio (Meshtastic)", l.status, l.paired, l::scan, l::select, l::forget) }
            MeshEngine.meshcore?.let { m -> RadioCard("MeshCore radio", m.status, m.paired, m::scan, m::select, m::forget) }
            if (MeshEngine.lora == null && MeshEngine.meshcore == null) Txt("Radios can be paired once the mesh runs.", 15, color = Theme.dim)
        }
        wifi?.links?.let { links ->
            var address by rememberSaveable { mutableStateOf("") }
            Card(padding = 16.dp) {
                Kicker("Wi-Fi address")
                Txt("Where phones on one network don't find each other, type the other phone's address. This ${Here.device} listens on port ${links.port}.", 14, color = Theme.dim)
                links.manual?.let { m ->
                    Txt("Dialing $m", 15, FontWeight.SemiBold)
                    GhostButton("Stop", small = true) { links.stopManual() }
                }
                LineField(address, "192.168.1.20:${WifiLinks.PORT}") { address = it.trim() }
                val host = address.substringBefore(':')
                val port = if (':' in address) address.substringAfter(':').toIntOrNull() else WifiLinks.PORT
                GhostButton("Connect", enabled = host.isNotEmpty() && port != null && port in 1..65535, small = true) {
                    if (port != null) links.connectManually(host, port)
                }
            }
        }
        if (Here.wifiBoard) Card(padding = 16.dp) {
            SwitchRow("Wi-Fi board", WifiBoard.running, { on ->
                if (on) WifiBoard.start(a) { MeshEngine.notifyUi() } else WifiBoard.stop()
                s.tick++
            }, "A page for phones without the app: they read and post public messages and can download the app")
            if (WifiBoard.running) Txt(WifiBoard.status, 15)
        }
    }
}
