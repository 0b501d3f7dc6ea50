package it.blackout.mesh

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Foreground service that runs the mesh over Google Nearby Connections
 * (P2P_CLUSTER), LoRa, MeshCore and Bluetooth LE links. MeshEngine does
 * the routing.
 */
class MeshService : Service() {

    /**
     * A single thread keeps router calls in the order the callbacks arrived. A callback that was
     * already queued when the service was destroyed runs after io has shut down: its work is dropped.
     */
    private val io = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var client: ConnectionsClient
    private lateinit var serviceId: String
    private var started = false

    private val found = ConcurrentHashMap<String, String>() // endpointId -> linkId
    private val names = ConcurrentHashMap<String, String>() // endpointId -> their link id
    private val connected = ConcurrentHashMap.newKeySet<String>()
    private val pending = ConcurrentHashMap.newKeySet<String>()

    private val discovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(ep: String, info: DiscoveredEndpointInfo) {
            found[ep] = info.endpointName
            dial(ep)
        }
        override fun onEndpointLost(ep: String) { found.remove(ep) }
    }

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(ep: String, payload: Payload) {
            // Only byte payloads are handled, and any other payload is cancelled. Decoding and
            // routing run on io, off the callback thread, and a packet that fails to decode is
            // dropped.
            val bytes = payload.asBytes() ?: run { client.cancelPayload(payload.id); return }
            io.execute {
                val p = Packet.decode(bytes) ?: return@execute
                MeshEngine.router?.receive(NearbyPeers.peer(ep), p)
            }
        }
        override fun onPayloadTransferUpdate(ep: String, u: PayloadTransferUpdate) {}
    }

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(ep: String, info: ConnectionInfo) {
            names[ep] = info.endpointName
            client.acceptConnection(ep, payloads)
        }
        override fun onConnectionResult(ep: String, res: ConnectionResolution) {
            pending.remove(ep)
            if (res.status.isSuccess) {
                connected.add(ep)
                io.execute {
                    MeshEngine.router?.peerUp(NearbyPeers.peer(ep))
                    MeshEngine.notifyUi()
                }
            } else {
                // Retry after 5 s. dial does nothing if the endpoint was lost or this side is not
                // the dialer.
                ui.postDelayed({ dial(ep) }, 5000)
            }
        }
        override fun onDisconnected(ep: String) {
            connected.remove(ep)
            io.execute {
                MeshEngine.router?.peerDown(NearbyPeers.peer(ep))
                MeshEngine.notifyUi()
            }
            // Redial after 3 s under the same conditions as a fresh discovery.
            ui.postDelayed({ dial(ep) }, 3000)
        }
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        live = this
    }

    override fun onDestroy() {
        // Clear only our own reference, so an instance created before this one was destroyed stays
        // reachable.
        if (live === this) live = null
        // The Nearby radios, the cycle, the redials and the io thread end with this instance.
        stopNearby()
        ui.removeCallbacksAndMessages(null)
        io.shutdown()
        super.onDestroy()
    }

    override fun onStartCommand(i: Intent?, f: Int, id: Int): Int {
        if (i?.action == ACTION_STOP) {
            // Stopping from the notification shuts everything down and
            // ends this process shortly after.
            stopAll()
            return START_NOT_STICKY
        }
        if (!permitted(this)) { stopSelf(); return START_NOT_STICKY }
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("mesh", "Network", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val stopIntent = Intent(this, MeshService::class.java).setAction(ACTION_STOP)
        val stop = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE,
        )
        var actionBuilder = Notification.Action.Builder(
            null,
            "Stop DarkProof",
            stop,
        )
        // Require the device to be unlocked before the stop action fires.
        if (Build.VERSION.SDK_INT >= 31) {
            actionBuilder = actionBuilder.setAuthenticationRequired(true)
        }
        val action = actionBuilder.build()
        val note = Notification.Builder(this, "mesh")
            .setContentTitle("DarkProof is on")
            .setContentText("Passing messages between phones nearby, also when the app is closed")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(action)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // startForeground can throw. The service then stops itself instead of crashing.
                startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(1, note)
            }
        } catch (e: Exception) {
            DebugTools.log("foreground start refused: $e")
            stopSelf()
            return START_NOT_STICKY
        }
        // No restart after a stop, and START_NOT_STICKY keeps the system from recreating the
        // service. Checked once in the foreground, as a service started for it must be.
        if (MeshEngine.stopped) { stopSelf(); return START_NOT_STICKY }
        Notifier.setUp(this)
        val prefs = getSharedPreferences("mesh", MODE_PRIVATE)
        // The saved name wins over the intent extra. The mesh starts once per instance and only
        // when both name and code are known. Otherwise the service stays in the foreground until a
        // later start command supplies them.
        val name = prefs.getString("name", null) ?: i?.getStringExtra("name")
        val code = Groups.code(this) ?: i?.getStringExtra("code")
        if (!started && name != null && code != null) {
            started = true
            io.execute {
                MeshEngine.start(this, name, code)
                ui.post {
                    // A stop may arrive while MeshEngine.start runs on io, so check again before
                    // touching the radios.
                    if (MeshEngine.stopped) return@post
                    runCatching { begin() }.onFailure { e ->
                        status("Not available right now")
                        DebugTools.log("mesh start failed: $e")
                    }
                }
            }
        }
        // After a restart the intent is null, so name and code must come from storage.
        return START_STICKY
    }

    private fun stopAll() {
        // commit writes synchronously, so the flag is stored before the process is killed below.
        getSharedPreferences("mesh", MODE_PRIVATE).edit().putBoolean("stopped", true).commit()
        stopNearby()
        runCatching { MeshEngine.shutdown() }
        onStop?.invoke()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // The 800 ms delay lets stopSelf and the notification removal go through before the
        // process ends. Not on ui, which onDestroy clears.
        Handler(Looper.getMainLooper()).postDelayed({ android.os.Process.killProcess(android.os.Process.myPid()) }, 800)
    }

    /** Stops advertising, discovery and all connections. */
    private fun stopNearby() {
        // client is set only in begin(), which may never have run.
        if (::client.isInitialized) {
            runCatching {
                client.stopAdvertising()
                client.stopDiscovery()
                client.stopAllEndpoints()
            }
        }
    }

    companion object {
        const val ACTION_STOP = "it.darkproof.mesh.action.STOP"

        // The one live instance, so the radio can be stopped from outside.
        @Volatile
        private var live: MeshService? = null

        /** Stop advertising, discovery and all connections, and drop
         *  pending callbacks. */
        fun halt() {
            // This does not mark the mesh stopped or end the service. Clearing the handler drops
            // pending redials and the cycle timer, so nothing restarts the radios.
            val svc = live ?: return
            svc.stopNearby()
            svc.ui.removeCallbacksAndMessages(null)
        }

        /** Removes the notification and stops the live service. */
        fun end() {
            val svc = live ?: return
            runCatching { svc.stopForeground(STOP_FOREGROUND_REMOVE) }
            svc.stopSelf()
        }

        fun permitted(c: Context): Boolean {
            // Below API 31 these permissions are not requested at runtime, so nothing is checked.
            if (Build.VERSION.SDK_INT < 31) return true
            return listOf(
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            ).all { c.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        }

        // Called when the user stops the service from the notification.
        var onStop: (() -> Unit)? = null

        /** Start the service. Failures are logged and reported, not
         *  thrown. */
        fun start(c: Context): Boolean {
            if (!permitted(c)) return false
            return try {
                c.startForegroundService(Intent(c, MeshService::class.java))
                true
            } catch (e: Exception) {
                DebugTools.log("mesh service not started: $e")
                false
            }
        }
    }

    private fun status(s: String) { MeshEngine.transportStatus = s; MeshEngine.notifyUi() }

    private fun problem(e: Exception): String {
        val msg = e.message ?: ""
        val api = (e as? ApiException)?.statusCode
            ?: Regex("\\d{4}").find(msg)?.value?.toIntOrNull()
        return when (api) {
            8030, 8031, 8032, 8033, 8034, 8035, 8036, 8037, 8038, 8039, 8040 ->
                "needs the Nearby devices and Location permissions"
            else -> "not available right now"
        }
    }

    private fun begin() {
        serviceId = "it.blackout.mesh.v1"
        client = Nearby.getConnectionsClient(this)
        val lora = LoraLink(this)
        MeshEngine.lora = lora
        lora.start()
        val meshcore = MeshCoreLink(this)
        MeshEngine.meshcore = meshcore
        meshcore.start()
        // The Bluetooth LE link is started once the sender is in place.
        val ble = BleLink(this, MeshEngine.linkId)
        MeshEngine.ble = ble
        // Only connected endpoints with a recorded connection name are listed.
        MeshEngine.nearbyNodes = { connected.mapNotNull { names[it] }.toSet() }
        // A peer that matches no branch is dropped without error.
        MeshEngine.sender = { peer, packet ->
            when {
                peer == LoraLink.PEER -> lora.offer(packet)
                peer == MeshCoreLink.PEER -> meshcore.offer(packet)
                // a direct Bluetooth peer goes over the Bluetooth link
                BleLink.owns(peer) -> ble.send(peer, packet)
                NearbyPeers.owns(peer) ->
                    client.sendPayload(NearbyPeers.endpoint(peer), Payload.fromBytes(packet.encode()))
            }
            Unit
        }
        ble.start()
        advertise()
        discover()
        status("searching")
        ui.postDelayed({ cycle() }, 30_000)
    }

    private var discovering = false

    private fun cycle() {
        // In battery saver mode discovery stops and is rechecked every 90 s. Otherwise discovery
        // restarts if it is off and is checked every 30 s. Advertising is left running in both
        // cases.
        if (MeshEngine.batterySaver(this)) {
            if (discovering) { client.stopDiscovery(); discovering = false }
            ui.postDelayed({ cycle() }, 90_000)
            return
        }
        if (!discovering) discover()
        ui.postDelayed({ cycle() }, 30_000)
    }

    private fun advertise() {
        client.startAdvertising(
            MeshEngine.linkId, serviceId, lifecycle,
            AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build()
        ).addOnFailureListener { e ->
            // 8001 = already advertising: fine, not a failure
            if (e.message?.contains("8001") == true) return@addOnFailureListener
            status(problem(e))
            // Advertising keeps retrying every 10 s until it starts.
            ui.postDelayed({ advertise() }, 10_000)
        }
    }

    private fun discover() {
        discovering = true
        client.startDiscovery(
            serviceId, discovery,
            DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build()
        ).addOnSuccessListener {
            // This skips a redundant UI notification.
            if (MeshEngine.transportStatus != "searching") status("searching")
        }.addOnFailureListener { e ->
            if (e.message?.contains("8002") == true) return@addOnFailureListener
            // Clearing the flag lets the next cycle try discovery again.
            discovering = false
            status(problem(e))
        }
    }

    /** The lexically smaller link id dials, the other accepts: no race. */
    private fun dial(ep: String) {
        // A destroyed service dials no more, though a callback queued before onDestroy may ask.
        if (io.isShutdown) return
        val theirs = found[ep] ?: return
        // Only the side with the smaller link id requests the connection, and equal ids never
        // dial. With ours "a1" and theirs "b2" we dial, and the other phone returns here.
        // Connected endpoints are skipped as well.
        if (MeshEngine.linkId >= theirs || connected.contains(ep)) return
        // At most one request per endpoint is in flight. The mark is cleared by onConnectionResult
        // or by a failed request, which retries after 5 s.
        if (!pending.add(ep)) return
        client.requestConnection(MeshEngine.linkId, ep, lifecycle)
            .addOnFailureListener { pending.remove(ep); ui.postDelayed({ dial(ep) }, 5000) }
    }
}
