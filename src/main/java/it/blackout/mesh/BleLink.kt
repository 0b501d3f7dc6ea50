/*
 * Carries mesh packets between phones over Bluetooth LE. It runs a GATT server that advertises one
 * service, and a GATT client that scans for and dials other phones advertising it. Each
 * connection, in either direction, becomes a Link with a "ble:" id. Outgoing frames wait in the
 * link's outbox and leave one GATT write or notification at a time, while incoming chunks are
 * reassembled into HELLO and PACKET messages. A link comes up, and the router hears peerUp, only
 * after the remote's HELLO; drop tears it down and reports peerDown. A finder mode reads one
 * node's signal strength, either through our own client link or through a probe connection back to
 * a phone that dialled us.
 */
package it.blackout.mesh

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import java.util.HashMap

/**
 * The Bluetooth transport: every phone is both a GATT client and a GATT server, so two phones
 * may end up linked twice, and [hello] decides which link to keep.
 *
 * Every event from the two Bluetooth objects and from the timers is posted onto one thread, and
 * nothing else mutates a link.
 */
@SuppressLint("MissingPermission")
class BleLink(private val ctx: Context, private val nodeId: String) {

    /**
     * PREFIX marks every link id this class creates, and owns lets callers tell such peer ids
     * apart from those of other transports.
     */
    companion object {
        const val PREFIX = "ble:"

        /** The most links one phone holds at once. */
        private const val MAX_LINKS = 6

        /** At most one up link is closed per this period to make room for another. */
        private const val ROTATE_MS = 30_000L
        private const val STALE_MS = 5_000L      // a link without HELLO younger than this is not closed to make room
        private const val RETRY_MS = 5_000L      // a phone we cannot reach is not hammered

        /** How often links that never said HELLO are swept. */
        private const val SWEEP_MS = 5_000L

        /** How long a probe connection gets to come up. */
        private const val PROBE_WAIT_MS = 5_000L

        /** How often the finder takes a reading. */
        private const val RSSI_EVERY_MS = 1_000L

        /** How long a signal read may stay unanswered before the link moves on. */
        private const val RSSI_WAIT_MS = 2_000L

        /** The shortest gap between two scan restarts. */
        private const val RESCAN_MS = 10_000L

        /**
         * True for any id with the prefix, such as "ble:3", whether or not that link still exists.
         */
        fun owns(peer: String): Boolean = peer.startsWith(PREFIX)

        private const val TAG = "BlackoutBle"
        private const val NO_PERMISSION = "needs the Nearby devices permission"
        private const val OFF = "Bluetooth is off"
        private const val NOT_READY = "Bluetooth isn't ready right now"
        private const val SCAN_FAILED = "can't search right now"
        private const val ADV_FAILED = "other phones can't find this one right now"
    }

    /**
     * The looper belongs to a dedicated started HandlerThread. Each connectGatt call passes h, so
     * client callbacks land on it, while server, scan and advertise callbacks post to it
     * explicitly.
     */
    private val h = Handler(HandlerThread("ble").apply { start() }.looper)
    /**
     * Can be null on hardware without Bluetooth; bringUp then reports OFF.
     */
    private val manager = ctx.getSystemService(BluetoothManager::class.java)
    private val service = BleProtocol.SERVICE

    /** id -> link. Only this handler thread ever touches this. */
    private val links = HashMap<String, Link>()

    /** mac -> earliest time we are allowed to dial again, i.e. the retry backoff from [RETRY_MS]. */
    private val retryAt = HashMap<String, Long>()

    /** mac -> node id, learned from the HELLO on a link we dialled. */
    private val nodeOf = HashMap<String, String>()
    /**
     * mac -> MTU negotiated by a client that connected to us. It is kept because the MTU can
     * arrive before that client subscribes and its link exists. It is read when the link is made
     * and removed on disconnect.
     */
    private val mtus = HashMap<String, Int>()
    /**
     * Pre-incremented, so the first link is "ble:1". Ids are not reused by this object.
     */
    private var nextId = 0
    /**
     * Both the server and tx are set in bringUp and cleared in down. Without them, pump cannot
     * notify on incoming links.
     */
    private var server: BluetoothGattServer? = null
    private var tx: BluetoothGattCharacteristic? = null
    /**
     * True between a successful bringUp and down. While it is false, dial, rescan and advertise do
     * nothing.
     */
    private var running = false
    /**
     * Time of the last rotation in makeRoom, starting at 0.
     */
    private var rotatedAt = 0L
    /**
     * rescannedAt and rescanQueued rate-limit scan restarts. The flag keeps at most one delayed
     * rescan pending.
     */
    private var rescannedAt = 0L
    private var rescanQueued = false

    /** The node whose signal the finder is reading, or null while the finder is off. */
    private var rssiNode: String? = null
    /**
     * Receives each reading on the handler thread; cleared together with rssiNode.
     */
    private var rssiOut: ((Int) -> Unit)? = null
    /**
     * A client connection we open back to a phone that connected to us, so its signal can be read
     * from our side.
     */
    private var probe: BluetoothGatt? = null

    /**
     * Volatile because rssiRole is read from other threads, while only the handler thread writes
     * it.
     */
    @Volatile
    private var role = FinderRole.NONE
    /**
     * Null until setSaver is called; after that it overrides MeshEngine.batterySaver in
     * scanSettings.
     */
    private var scanSaver: Boolean? = null
    /**
     * The address the current or last probe targeted. The ticker compares it with the client
     * link's mac.
     */
    private var probeMac: String? = null

    /** The address of the incoming link a probe failed on; it is not probed again. */
    private var probeFailed: String? = null

    /** Whether the probe connection is up. */
    private var probeUp = false

    /** How many of our links are currently up. Only ever written from [h]. */
    @Volatile
    private var upCount = 0
    /**
     * Replaced as a whole set in recount, so readers on other threads never see a half-built set.
     */
    @Volatile
    private var upNodes: Set<String> = emptySet()

    /**
     * The status suffix shown after the link count; each set call replaces it, so only the latest
     * note shows.
     */
    @Volatile
    private var note = ""

    /**
     * Both read volatile snapshots and can be called from any thread.
     */
    fun linkCount() = upCount
    fun nodes() = upNodes

    /**
     * OFF replaces the whole line. For example, upCount 2 with note SCAN_FAILED gives "Bluetooth:
     * 2 phones linked · can't search right now".
     */
    fun statusLine(): String {
        if (note == OFF) return OFF
        return "Bluetooth: " +
            when (upCount) {
                0 -> "no phones yet"
                1 -> "1 phone linked"
                else -> "$upCount phones linked"
            } + if (note.isNotEmpty()) " · $note" else ""
    }

    /**
     * Returns whether the post was queued, not whether the scan restarted; rescan may defer the
     * restart by up to RESCAN_MS.
     */
    fun setSaver(on: Boolean): Boolean = h.post {
        scanSaver = on; rescan()
    }

    /**
     * Only devices advertising the service UUID are reported, which is exactly what advertise
     * sends.
     */
    private fun scanFilters(): List<ScanFilter> =
        listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(service)).build())

    /**
     * Depends on rssiNode and the saver setting, so it only takes effect on a scan restart;
     * startRssi, stopRssi and setSaver all call rescan for this reason.
     */
    private fun scanSettings(): ScanSettings =
        ScanSettings.Builder()
            .setScanMode(
                // While the finder runs it scans at full speed, whatever the battery saver says.
                if (rssiNode != null) ScanSettings.SCAN_MODE_LOW_LATENCY
                else if (scanSaver ?: MeshEngine.batterySaver(ctx)) ScanSettings.SCAN_MODE_LOW_POWER
                else ScanSettings.SCAN_MODE_BALANCED,
            ).build()

    /** Restarts the scan with the current settings, at most once every [RESCAN_MS]. */
    private fun rescan() {
        // Does nothing after down, so a queued restart that fires late cannot start a scan.
        if (!running) return
        // For example, if the last restart was 4 s ago, age is 4000 and the restart is queued for
        // 6000 ms later. Calls in between find rescanQueued set and return, so they collapse into
        // that one restart.
        val age = SystemClock.elapsedRealtime() - rescannedAt
        if (age < RESCAN_MS) {
            if (!rescanQueued) {
                rescanQueued = true
                h.postDelayed({ rescanQueued = false; rescan() }, RESCAN_MS - age)
            }
            return
        }
        // With no scanner it returns without touching rescannedAt.
        val scanner = manager?.adapter?.bluetoothLeScanner ?: return
        rescannedAt = SystemClock.elapsedRealtime()
        try {
            // The same callback is stopped first so it can be registered again with the new
            // settings; starting it while still registered would be rejected.
            scanner.stopScan(scanCb)
            scanner.startScan(scanFilters(), scanSettings(), scanCb)
        } catch (_: RuntimeException) {
            set(SCAN_FAILED)
        }
    }

    /** Reports signal readings of [node] to [onReading] until [stopRssi]. */
    fun startRssi(node: String, onReading: (Int) -> Unit): Boolean = h.post {
        // Starts the ticker only when the finder was off, so changing target does not start a
        // second ticker chain.
        if (rssiNode == null) h.postDelayed(rssiTicker, 0)
        val same = rssiNode == node
        rssiNode = node
        rssiOut = onReading
        // A new target discards the old probe and forgets the failed address, so the new node's
        // incoming link gets its own probe attempt. Only the same target keeps both and just swaps
        // the callback.
        if (!same) {
            closeProbe(); probeFailed = null; rescan()
        }
    }

    /**
     * Does nothing if the finder is already off. wantRssi is cleared on every link so that no read
     * queued by the ticker is issued afterwards.
     */
    fun stopRssi(): Boolean = h.post {
        if (rssiNode == null) return@post
        rssiNode = null; rssiOut = null; probeFailed = null
        h.removeCallbacks(rssiTicker)
        closeProbe()
        role = FinderRole.NONE
        links.values.forEach { it.wantRssi = false }
        rescan()
    }

    fun rssiRole() = role

    // Runs on the handler's thread every RSSI_EVERY_MS while the finder is on.
    private val rssiTicker = object : Runnable {
        override fun run() {
            val node = rssiNode ?: return
            // Considers only links that are up and whose HELLO named the target node.
            val up = links.values.filter { it.up && it.remote == node }
            val central = up.firstOrNull { it.central }

            if (central != null) {
                closeProbe()
                role = FinderRole.CENTRAL
                // The link reads the signal on its next pump.
                central.wantRssi = true
                pump(central)
            } else {
                val client = up.firstOrNull { !it.central }
                when {
                    client == null -> {
                        closeProbe(); role = FinderRole.NONE
                    }

                    probeFailed == client.mac -> role = FinderRole.FAILED

                    // While the probe is still connecting nothing happens here; the PROBE_WAIT_MS
                    // timer in openProbe decides its fate.
                    probe != null && probeMac == client.mac -> {
                        if (probeUp) {
                            role = FinderRole.CLIENT
                            val sent = try {
                                // The answer arrives in probeCb.onReadRemoteRssi. A refused
                                // request is simply tried again on the next tick.
                                probe?.readRemoteRssi() == true
                            } catch (_: Throwable) {
                                false
                            }
                            if (!sent) Log.d(TAG, "finder: client busy")
                        }
                    }

                    else -> openProbe(client)
                }
            }
            // Reschedules itself. The chain ends through removeCallbacks in stopRssi or through
            // the early return when rssiNode is null.
            h.postDelayed(this, RSSI_EVERY_MS)
        }
    }

    /**
     * Discards readings that arrive after the finder was switched off.
     */
    private fun reading(rssi: Int) {
        if (rssiNode != null) rssiOut?.invoke(rssi)
    }

    /** Connects back to whoever connected to us. */
    private fun openProbe(l: Link) {
        // Only one probe exists at a time. device is set only on incoming links, so a link without
        // one gets no probe.
        closeProbe()
        val dev = l.device ?: return
        probeMac = l.mac
        probeUp = false
        role = FinderRole.CLIENT
        val g = try {
            dev.connectGatt(ctx, false, probeCb, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, h)
        } catch (_: RuntimeException) {
            null
        }
        // A null connection means the stack refused it, and the address is marked failed at once.
        probe = g
        if (g == null) {
            probeFailed = l.mac
            role = FinderRole.FAILED
            return
        }
        // The identity check on probe means an old timer cannot fail a newer probe, and a probe
        // that came up in time is left alone.
        h.postDelayed({
                          if (probe === g && !probeUp) {
                              Log.d(TAG, "finder: no client on ${l.id}'s connection")
                              probeFailed = l.mac
                              role = FinderRole.FAILED
                              closeProbe()
                          }
                      }, PROBE_WAIT_MS)
    }

    /**
     * Closes without a disconnect. probeCb recognises later callbacks from the closed connection
     * because they no longer match probe. probeMac and role are left as they are.
     */
    private fun closeProbe() {
        probe?.let {
            try {
                it.close()
            } catch (_: Throwable) {
            }
        }
        probe = null
        probeUp = false
    }

    private val probeCb = object : BluetoothGattCallback() {
        // Callbacks from a connection that is no longer the probe are closed and ignored.
        override fun onConnectionStateChange(g: BluetoothGatt, st: Int, ns: Int) {
            if (g !== probe) {
                try {
                    g.close()
                } catch (_: Throwable) {
                }; return
            }
            if (st == BluetoothGatt.GATT_SUCCESS && ns == BluetoothProfile.STATE_CONNECTED) {
                probeUp = true
                return
            }
            // A probe that never came up marks its address failed. One that was up and then
            // dropped is just closed, and the next tick opens a new one.
            if (!probeUp) {
                probeFailed = probeMac
                role = FinderRole.FAILED
            }
            closeProbe()
        }

        // Only successful reads from the current probe reach the finder.
        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, st: Int) {
            if (g === probe && st == BluetoothGatt.GATT_SUCCESS) reading(rssi)
        }
    }

    // ---- start / stop ----

    fun start() {
        h.post {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.registerReceiver(
                btState, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, h,
                if (Build.VERSION.SDK_INT >= 33) Context.RECEIVER_NOT_EXPORTED else 0,
            )
            up()
            h.postDelayed({ sweep() }, SWEEP_MS)
        }
    }

    /**
     * Frames on the caller's thread, then posts. If the peer id has no live link, the frame is
     * silently discarded.
     */
    fun send(peer: String, p: Packet) {
        val framed = BleProtocol.frame(BleProtocol.PACKET, p.encode())
        h.post {
            val l = links[peer] ?: return@post
            enqueue(l, framed)
        }
    }

    // ---- bringing the adapter up and down ----

    private val btState = object : BroadcastReceiver() {
        // A missing extra yields -1, which matches neither branch. TURNING_OFF followed by OFF
        // calls down twice; the second call returns at once.
        override fun onReceive(c: Context, i: Intent) {
            when (i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                BluetoothAdapter.STATE_ON -> up()

                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> {
                    down(); set(OFF)
                }
            }
        }
    }

    /**
     * A missing Bluetooth permission surfaces here as a SecurityException and becomes the status
     * note.
     */
    private fun up() {
        try {
            bringUp()
        } catch (_: SecurityException) {
            set(NO_PERMISSION)
        }
    }

    /**
     * The adapter check comes before the running check, so OFF can be reported even while running.
     * If openGattServer returns null, running stays false and a later STATE_ON tries again.
     */
    private fun bringUp() {
        val adapter = manager?.adapter
        if (manager == null || adapter == null || !adapter.isEnabled) {
            set(OFF)
            return
        }
        if (running) return
        val s = manager.openGattServer(ctx, serverCb)
        if (s == null) {
            set(NOT_READY)
            return
        }
        running = true
        server = s
        set("")
        // Peers write chunks into rx and receive ours as notifications on tx. Their write to the
        // CCCD descriptor is what creates an incoming link in onDescriptorWriteRequest.
        val rx = BluetoothGattCharacteristic(
            BleProtocol.RX,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val tx = BluetoothGattCharacteristic(
            BleProtocol.TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0,
        )
        tx.addDescriptor(
            BluetoothGattDescriptor(
                BleProtocol.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        this.tx = tx
        // Adding the service completes asynchronously. Advertising starts only from
        // onServiceAdded, so no phone finds us before the service exists.
        s.addService(BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(rx)
            addCharacteristic(tx)
        })
        try {
            // Counts this start for the RESCAN_MS limit.
            rescannedAt = SystemClock.elapsedRealtime()
            adapter.bluetoothLeScanner?.startScan(scanFilters(), scanSettings(), scanCb)
        } catch (_: RuntimeException) {
            set(SCAN_FAILED)
        }
    }

    /**
     * The list copy is needed because drop removes entries from links. The state receiver stays
     * registered, so STATE_ON brings everything up again; retryAt and nodeOf survive.
     */
    private fun down() {
        if (!running) return
        running = false
        manager?.adapter?.let { a ->
            try {
                a.bluetoothLeScanner?.stopScan(scanCb)
            } catch (_: Exception) {
            }
            try {
                a.bluetoothLeAdvertiser?.stopAdvertising(advCb)
            } catch (_: Exception) {
            }
        }
        closeProbe()
        probeFailed = null
        links.values.toList().forEach { drop(it) }
        server?.close()
        server = null
        tx = null
    }

    /**
     * Success clears only the advertising note, leaving other notes in place. Other failures retry
     * after 10 s.
     */
    private val advCb = object : AdvertiseCallback() {
        override fun onStartSuccess(s: AdvertiseSettings) {
            h.post { if (note == ADV_FAILED) set("") }
        }

        override fun onStartFailure(code: Int) {
            h.post {
                set(ADV_FAILED)
                if (code == ADVERTISE_FAILED_ALREADY_STARTED ||
                    code == ADVERTISE_FAILED_FEATURE_UNSUPPORTED
                ) return@post // Permanent.
                h.postDelayed({ advertise() }, 10_000)
            }
        }
    }

    /** Advertises the service UUID and nothing else, not even the device name. */
    private fun advertise() {
        // Called from onServiceAdded and the retry timer; it does nothing after down.
        if (!running) return
        val adv = manager?.adapter?.bluetoothLeAdvertiser
        if (adv == null) {
            set(ADV_FAILED)
        } else {
            try {
                adv.startAdvertising(
                    AdvertiseSettings.Builder()
                        .setConnectable(true)
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build(),
                    AdvertiseData.Builder().setIncludeDeviceName(false)
                        .addServiceUuid(ParcelUuid(service)).build(),
                    advCb,
                )
            } catch (_: RuntimeException) {
                set(ADV_FAILED)
            }
        }
    }

    // ---- dialling ----

    private val scanCb = object : ScanCallback() {
        // The same device can be reported many times; dial filters out the repeats.
        override fun onScanResult(type: Int, r: ScanResult) {
            val d = r.device
            h.post { dial(d) }
        }

        override fun onScanFailed(code: Int) {
            h.post { set(SCAN_FAILED) }
        }
    }

    /**
     * Checks run in this order: already dialled, retry backoff, node already linked, capacity. For
     * example, after a drop at time T, the mac is skipped until T + 5000. Skipped devices are
     * simply reported again by later scans.
     */
    private fun dial(d: BluetoothDevice) {
        val mac = d.address
        if (!running) return
        if (links.values.any { it.central && it.mac == mac }) return
        if (SystemClock.elapsedRealtime() < (retryAt[mac] ?: 0L)) return
        // An address whose node is already linked is not dialled again.
        val node = nodeOf[mac]
        if (node != null && links.values.any { it.up && it.remote == node }) return
        if (links.size >= MAX_LINKS && !makeRoom()) return

        // The link enters the map before connecting, so capacity counts it. If it never opens,
        // sweep closes it after SETUP_WAIT_MS.
        val l = Link(id = PREFIX + (++nextId), central = true, mac = mac)
        links[l.id] = l
        Log.d(TAG, "dial $mac as ${l.id}")
        l.gatt = d.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, h)
        // A null connection is dropped, which also starts the retry backoff.
        if (l.gatt == null) drop(l)
    }

    // ---- GATT client (our links out) ----

    private val gattCb = object : BluetoothGattCallback() {
        // Connections not in links, such as those of dropped links, are closed. Success asks for
        // the largest ATT MTU, 517; if that request is refused, discovery starts at once. Any
        // other state drops the link.
        override fun onConnectionStateChange(g: BluetoothGatt, st: Int, ns: Int) {
            val l = linkOf(g) ?: run {
                g.close(); return
            }
            if (st == BluetoothGatt.GATT_SUCCESS && ns == BluetoothProfile.STATE_CONNECTED) {
                if (!g.requestMtu(517)) g.discoverServices()
            } else drop(l)
        }

        // On failure chunk keeps its default. Discovery starts only while rx is null, so a
        // repeated MTU change does not discover again.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, st: Int) {
            val l = linkOf(g) ?: return
            if (st == BluetoothGatt.GATT_SUCCESS) l.chunk = BleProtocol.chunkSize(mtu)
            if (l.rx == null) g.discoverServices()
        }

        // Requires the service, RX, TX and its CCCD. Notifications are enabled locally, then on
        // the remote by the descriptor write, which answers in onDescriptorWrite.
        override fun onServicesDiscovered(g: BluetoothGatt, st: Int) {
            val l = linkOf(g) ?: return
            val s = g.getService(service)
            val rx = s?.getCharacteristic(BleProtocol.RX)
            val tx = s?.getCharacteristic(BleProtocol.TX)
            val ccc = tx?.getDescriptor(BleProtocol.CCCD)
            if (st != BluetoothGatt.GATT_SUCCESS || rx == null || tx == null || ccc == null) {
                drop(l); return
            }
            l.rx = rx
            g.setCharacteristicNotification(tx, true)
            if (!writeDescriptor(g, ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) drop(l)
        }

        // A successful write opens the link for frames and starts the HELLO_WAIT_MS clock used by
        // sweep; our HELLO goes to the front of the outbox.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, st: Int) {
            val l = linkOf(g) ?: return
            if (st != BluetoothGatt.GATT_SUCCESS) {
                drop(l); return
            }
            l.open = true
            l.openedAt = SystemClock.elapsedRealtime()
            enqueue(l, BleProtocol.hello(nodeId), first = true)
        }

        // Each acknowledged chunk frees the link for the next one; any failed write drops the
        // link.
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) {
            val l = linkOf(g) ?: return
            if (st != BluetoothGatt.GATT_SUCCESS) {
                drop(l); return
            }
            l.busy = false
            pump(l)
        }

        // Answers the slot does not accept leave busy untouched; accepted ones free the link for
        // its next operation.
        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, st: Int) {
            val l = linkOf(g) ?: return
            if (!l.rssi.answered()) return
            l.busy = false

            // A reading of a node the finder has since left is not shown for the new one.
            if (st == BluetoothGatt.GATT_SUCCESS && l.remote == rssiNode) reading(rssi)
            pump(l)
        }

        // From API 33 the value arrives as an argument; the deprecated overload reads it from the
        // characteristic on older versions.
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            v: ByteArray,
        ) {
            onChunk(linkOf(g) ?: return, v)
        }

        @Deprecated("API < 33")
        @Suppress("DEPRECATION") // called before API 33
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            onChunk(linkOf(g) ?: return, c.value ?: return)
        }
    }

    // ---- GATT server (our links in) ----

    private val serverCb = object : BluetoothGattServerCallback() {
        // A successfully added service starts advertising.
        override fun onServiceAdded(st: Int, s: BluetoothGattService) {
            h.post {
                if (st == BluetoothGatt.GATT_SUCCESS) advertise() else set(NOT_READY)
            }
        }

        // Only disconnects are handled; a connection creates no link until the client subscribes.
        // The drop skips cancel because the device is already gone.
        override fun onConnectionStateChange(d: BluetoothDevice, st: Int, ns: Int) {
            if (ns == BluetoothProfile.STATE_DISCONNECTED) h.post {
                mtus.remove(d.address)
                peripheralLink(d)?.let { drop(it) }
            }
        }

        // The MTU is stored for a later subscription and also applied to an existing link.
        override fun onMtuChanged(d: BluetoothDevice, mtu: Int) {
            h.post {
                mtus[d.address] = mtu; peripheralLink(d)?.let { it.chunk = BleProtocol.chunkSize(mtu) }
            }
        }

        override fun onDescriptorWriteRequest(
            d: BluetoothDevice,
            req: Int,
            desc: BluetoothGattDescriptor,
            prepared: Boolean,
            response: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {
            h.post {
                // Any descriptor write gets a success response before the checks below.
                if (response) server?.sendResponse(
                    d, req, BluetoothGatt.GATT_SUCCESS, 0, null,
                )

                if (desc.uuid != BleProtocol.CCCD) return@post
                val l = peripheralLink(d)
                // Bit 0x01 of a CCCD value enables notifications. For example, [0x01, 0x00]
                // subscribes and [0x00, 0x00] unsubscribes, closing the link; a null or empty
                // value counts as an unsubscribe.
                val subscribed = (value?.firstOrNull()?.toInt() ?: 0) and 0x01 != 0
                if (!subscribed) {
                    l?.let { drop(it) }; return@post
                }
                // A repeated subscription from the same device keeps its existing link.
                if (l != null) return@post
                if (links.size >= MAX_LINKS && !makeRoom()) return@post
                val link = Link(id = PREFIX + (++nextId), central = false, mac = d.address)
                link.device = d
                // Falls back to 23, the default ATT MTU, when the client never changed it.
                link.chunk = BleProtocol.chunkSize(mtus[d.address] ?: 23)
                link.open = true
                // An incoming link is open for frames at once, so its HELLO wait starts at
                // creation.
                link.openedAt = link.createdAt
                links[link.id] = link
                Log.d(TAG, "${d.address} subscribed as ${link.id}")
                enqueue(link, BleProtocol.hello(nodeId), first = true)
            }
        }

        // Answers from our own state: enabled exactly when a link exists for that device.
        override fun onDescriptorReadRequest(
            d: BluetoothDevice, req: Int, offset: Int, desc: BluetoothGattDescriptor,
        ) {
            h.post {
                val v =
                    if (peripheralLink(d) != null) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                server?.sendResponse(d, req, BluetoothGatt.GATT_SUCCESS, 0, v)
            }
        }

        override fun onCharacteristicWriteRequest(
            d: BluetoothDevice,
            req: Int,
            c: BluetoothGattCharacteristic,
            prepared: Boolean,
            response: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {
            h.post {
                val l = peripheralLink(d)
                // Accepted only from subscribed devices, on RX, as a single write at offset 0;
                // prepared writes are refused. A refused write gets GATT_FAILURE when a response
                // is wanted and is otherwise ignored.
                val ok = l != null && value != null && c.uuid == BleProtocol.RX && !prepared && offset == 0
                if (response) server?.sendResponse(
                    d, req,
                    if (ok) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, 0, null,
                )
                if (ok) onChunk(l, value)
            }
        }

        override fun onCharacteristicReadRequest(
            d: BluetoothDevice,
            req: Int,
            offset: Int,
            c: BluetoothGattCharacteristic,
        ) {
            h.post {
                // Reads of any characteristic are refused.
                server?.sendResponse(d, req, BluetoothGatt.GATT_READ_NOT_PERMITTED, 0, null)
            }
        }

        // Plays the role of onCharacteristicWrite for incoming links: success frees the link,
        // failure drops it and disconnects the device.
        override fun onNotificationSent(d: BluetoothDevice, st: Int) {
            h.post {
                val l = peripheralLink(d) ?: return@post
                if (st != BluetoothGatt.GATT_SUCCESS) {
                    drop(l, cancel = true); return@post
                }
                l.busy = false
                pump(l)
            }
        }
    }

    /**
     * There is at most one incoming link per address, because a repeated subscription returns
     * before creating another.
     */
    private fun peripheralLink(d: BluetoothDevice) =
        links.values.firstOrNull { !it.central && it.mac == d.address }

    // ---- frames ----

    private fun enqueue(l: Link, frame: ByteArray, first: Boolean = false) {
        l.out.add(frame, first)
        freed(l)
        pump(l)
    }

    /** Call this after anything that might have taken things out of the outbox. */
    private fun freed(l: Link) {
        // Only up links report room, and only when bytes is above zero.
        val (packets, bytes) = l.out.freed()
        if (bytes > 0 && l.up) MeshEngine.router?.room(l.id, packets, bytes)
    }

    /** Sends the next signal read or chunk: at most one GATT operation is in flight per link. */
    private fun pump(l: Link) {
        // The map identity check stops timers posted for a link that has since been dropped or
        // replaced.
        if (l.busy || !l.open || links[l.id] !== l) return

        // A wanted signal read goes out before the queued frames.
        if (l.wantRssi && l.central && rssiNode != null) {
            l.wantRssi = false
            l.gatt?.let { g ->
                if (l.rssi.mayRead(SystemClock.elapsedRealtime())) {
                    val sent = try {
                        g.readRemoteRssi()
                    } catch (_: Throwable) {
                        false
                    }
                    if (sent) {
                        val now = SystemClock.elapsedRealtime()
                        l.busy = true
                        l.rssi.sent(now)
                        h.postDelayed({
                                          // Only the read we are still waiting on, not one whose answer came in.
                                          if (l.rssi.timedOut(now, SystemClock.elapsedRealtime())) {
                                              l.busy = false; pump(l)
                                          }
                                      }, RSSI_WAIT_MS)
                        return
                    }
                }
            }
        }

        // peek returns at most chunk bytes without removing them; commit removes them only after
        // the stack accepted the write. For example, with chunk 20 a refused 20-byte slice is
        // offered again unchanged.
        val f = l.out.peek(l.chunk) ?: return
        val ok = try {
            if (l.central) {
                val g = l.gatt
                val rx = l.rx
                g != null && rx != null && writeChar(g, rx, f)
            } else {
                val s = server
                val d = l.device
                val c = tx
                s != null && d != null && c != null && notify(s, d, c, f)
            }
        } catch (e: RuntimeException) {
            // An exception from the stack closes the link and disconnects it.
            Log.w(TAG, "${l.id}: send failed: $e"); drop(l, cancel = true); return
        }
        if (ok) {
            // busy stays set until onCharacteristicWrite or onNotificationSent clears it.
            l.out.commit()
            l.busy = true
            freed(l)
        } else {
            // The write was not taken; try again shortly.
            h.postDelayed({ pump(l) }, 100)
        }
    }

    /**
     * feed returns zero or more complete messages.
     */
    private fun onChunk(l: Link, chunk: ByteArray) {
        val messages = try {
            l.reader.feed(chunk)
        } catch (e: IllegalArgumentException) {
            // A malformed stream closes the link.
            Log.w(TAG, "${l.id}: bad stream: ${e.message}"); drop(l, cancel = true); return
        }
        for ((type, frame) in messages) {
            // A HELLO earlier in the batch may have dropped this link, so the remaining messages
            // are discarded.
            if (links[l.id] !== l) return
            when (type) {
                BleProtocol.HELLO -> {
                    val node = BleProtocol.parseHello(frame)
                    // A missing id, or our own id echoed back, closes the link.
                    if (node == null || node == nodeId) {
                        drop(l, cancel = true); return
                    }
                    val already = l.remote
                    when {
                        already == null -> hello(l, node)
                        // A link whose node id changes is closed.
                        already != node -> {
                            drop(l, cancel = true); return
                        }

                        else -> {
                            // A repeated HELLO from the same node: the gate decides whether to
                            // answer it and whether to tell the router again.
                            val replayed = l.gate.repeated(SystemClock.elapsedRealtime(), l.out.isEmpty)
                            if (replayed.first) enqueue(l, BleProtocol.hello(nodeId), first = true)
                            if (replayed.second && l.up) MeshEngine.router?.peerUp(l.id)
                        }
                    }
                }
                // Packets that arrive before HELLO, or whose decode fails, are discarded; unknown
                // message types are ignored.
                BleProtocol.PACKET -> if (l.up) {
                    Packet.decode(frame)?.let {
                        Log.d(TAG, "rx packet ${it.id} via ${l.id} from ${l.remote}")
                        MeshEngine.router?.receive(l.id, it)
                    }
                }
            }
        }
    }

    // ---- link lifecycle ----

    /**
     * The link has told us its node id. Other links to the same node are resolved by
     * [BleProtocol.twin]; if this link survives, it comes up.
     */
    private fun hello(l: Link, node: String) {
        // nodeOf is filled only for links we dialled, and it feeds the node check in dial.
        l.remote = node
        if (l.central) nodeOf[l.mac] = node

        // Compares against every other link that already named this node, passing the two
        // directions, the gap between creation times and whether the addresses match. Checking
        // stops when this link is the one closed; when the other one is closed, the remaining
        // links are still checked.
        for (o in links.values.filter { it !== l && it.remote == node }) {
            val verdict = BleProtocol.twin(
                nodeId, node, l.central, o.central,
                Math.abs(l.createdAt - o.createdAt), l.mac == o.mac,
            )
            when (verdict) {
                BleProtocol.Twin.BOTH_STAY -> Unit

                BleProtocol.Twin.CLOSE_NEW, BleProtocol.Twin.CLOSE_OLD -> {
                    val doomed = if (verdict == BleProtocol.Twin.CLOSE_NEW) l else o
                    Log.d(TAG, "duplicate link to $node: closing ${doomed.id}")
                    drop(doomed)
                    if (doomed === l) return
                }
            }
        }

        Log.d(TAG, "${l.id} up: ${if (l.central) "central" else "peripheral"}, remote $node")
        // Only now do packets pass onChunk's up check. The router gets the link id, a label built
        // from the address, and the room limits.
        l.up = true
        MeshEngine.router?.peerUp(l.id, "$PREFIX@${l.mac}", BleProtocol.ROOM_BYTES, BleProtocol.ROOM_PACKETS)
        recount()
    }

    /**
     * Idempotent: a link no longer in the map returns at once. Links we dialled get the retry
     * backoff and close their connection. Incoming links are disconnected only when cancel is set;
     * otherwise the client keeps its connection.
     */
    private fun drop(l: Link, cancel: Boolean = false) {
        if (links.remove(l.id) == null) return
        Log.d(TAG, "drop ${l.id}")
        l.open = false
        l.out.clear()
        if (l.central) {
            retryAt[l.mac] = SystemClock.elapsedRealtime() + RETRY_MS
            l.gatt?.let { it.disconnect(); it.close() }
        } else if (cancel) l.device?.let { server?.cancelConnection(it) }
        if (l.up) {
            l.up = false
            MeshEngine.router?.peerDown(l.id)
        }
        recount()
    }

    /** Closes links that have not said HELLO in time, then runs again after [SWEEP_MS]. */
    private fun sweep() {
        // Links that opened are timed from openedAt against HELLO_WAIT_MS, and links still setting
        // up from createdAt against SETUP_WAIT_MS. It reschedules itself even when not running;
        // with no links it does nothing.
        val now = SystemClock.elapsedRealtime()
        for (l in links.values.filter {
            it.remote == null && (if (it.open) now - it.openedAt else now - it.createdAt) >=
                if (it.open) BleProtocol.HELLO_WAIT_MS
                else BleProtocol.SETUP_WAIT_MS
        }) {
            Log.d(TAG, "${l.id}: no HELLO, closing")
            drop(l)
        }
        h.postDelayed({ sweep() }, SWEEP_MS)
    }

    /**
     * Frees a slot: first the oldest link still waiting for HELLO after [STALE_MS], else, at most
     * once per [ROTATE_MS], a random up link.
     */
    private fun makeRoom(): Boolean {
        // For example, with links aged 1 s and 3 s and none with HELLO, none is stale yet, so
        // rotation is tried. Returning false tells the caller to add no link.
        val now = SystemClock.elapsedRealtime()
        val pending = links.values.filter { it.remote == null && now - it.createdAt >= STALE_MS }
            .minByOrNull { it.createdAt }
        if (pending != null) {
            Log.d(TAG, "link limit: closing ${pending.id}, no HELLO yet")
            drop(pending)
            return true
        }

        // Within ROTATE_MS of the last rotation, or with no up link, no room is made.
        if (now - rotatedAt < ROTATE_MS) return false
        val i = links.values.filter { it.up }.randomOrNull() ?: return false
        rotatedAt = now
        Log.d(TAG, "link limit: closing ${i.id} to make room")
        drop(i, cancel = true)
        return true
    }

    /**
     * Publishes the volatile snapshots read by linkCount and nodes, then refreshes the UI.
     */
    private fun recount() {
        val up = links.values.filter { it.up }
        upCount = up.size
        upNodes = up.mapNotNull { it.remote }.toSet()
        MeshEngine.notifyUi()
    }

    private fun set(n: String) {
        note = n; MeshEngine.notifyUi()
    }

    /**
     * Searches only links still in the map, so connections of dropped links are not found.
     */
    private fun linkOf(g: BluetoothGatt) = links.values.firstOrNull { it.gatt === g }

    // ---- the API version forks ----

    private fun writeChar(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray): Boolean {
        // On API 33 and later the status code is compared with GATT_SUCCESS. Older versions set
        // the value on the characteristic object, then write. WRITE_TYPE_DEFAULT asks for a
        // response, which arrives in onCharacteristicWrite and frees busy.
        if (Build.VERSION.SDK_INT >= 33) {
            return g.writeCharacteristic(
                c,
                v,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            ) == BluetoothGatt.GATT_SUCCESS
        }
        @Suppress("DEPRECATION")
        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        @Suppress("DEPRECATION")
        c.value = v
        @Suppress("DEPRECATION")
        return g.writeCharacteristic(c)
    }

    /**
     * The same version fork for the CCCD write; the result arrives in onDescriptorWrite.
     */
    private fun writeDescriptor(g: BluetoothGatt, d: BluetoothGattDescriptor, v: ByteArray): Boolean {
        if (Build.VERSION.SDK_INT >= 33) {
            return g.writeDescriptor(d, v) == BluetoothGatt.GATT_SUCCESS
        }
        @Suppress("DEPRECATION")
        d.value = v
        @Suppress("DEPRECATION")
        return g.writeDescriptor(d)
    }

    /**
     * confirm=false sends a notification, not an indication; onNotificationSent reports completion
     * either way.
     */
    private fun notify(s: BluetoothGattServer, d: BluetoothDevice, c: BluetoothGattCharacteristic, v: ByteArray): Boolean {
        if (Build.VERSION.SDK_INT >= 33) {
            return s.notifyCharacteristicChanged(d, c, false, v) == BluetoothGatt.GATT_SUCCESS
        }
        @Suppress("DEPRECATION")
        c.value = v
        @Suppress("DEPRECATION")
        return s.notifyCharacteristicChanged(d, c, false)
    }

    /**
     * One connection in either direction. central is true for links we dialled; createdAt is fixed
     * when the link is made.
     */
    private class Link(
        val id: String,
        val central: Boolean,
        val mac: String,
        val createdAt: Long = SystemClock.elapsedRealtime(),
    ) {
        /**
         * gatt and rx are used only on links we dialled; device is set on incoming links and also
         * lets the finder probe them.
         */
        var gatt: BluetoothGatt? = null
        var rx: BluetoothGattCharacteristic? = null
        var device: BluetoothDevice? = null

        /** Payload bytes per write until the MTU is known. */
        var chunk = 20
        /**
         * remote stays null until HELLO. open means frames may flow, and up means the HELLO was
         * accepted and the router told.
         */
        var remote: String? = null
        var open = false

        /** When the link opened for frames. */
        var openedAt = 0L
        var up = false
        /**
         * Set while one GATT operation is in flight; pump sends nothing more until it clears.
         */
        var busy = false
        val rssi = BleProtocol.RssiSlot()
        /**
         * Set by the finder ticker and consumed by the next pump.
         */
        var wantRssi = false
        /**
         * Per-link send queue, stream reassembler and repeated-HELLO gate.
         */
        val out = BleProtocol.Outbox()
        val reader = BleProtocol.Reader()
        val gate = BleProtocol.HelloGate()
    }
}
