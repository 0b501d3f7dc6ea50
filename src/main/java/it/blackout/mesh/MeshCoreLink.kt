package it.blackout.mesh

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID
import java.util.concurrent.Executors

/**
 * A MeshCore companion radio over Bluetooth LE, used as a link.
 *
 * Our packets travel on the radio's #darkproof channel. The radio is
 * driven one command at a time, and at most one queued packet is sent
 * to it per second.
 */
class MeshCoreLink(private val ctx: Context) {
    private val h = Handler(Looper.getMainLooper())
    /** Router calls run off the main looper, one at a time and in order, so a link's down never overtakes its up. */
    private val routerCalls = Executors.newSingleThreadExecutor()
    private val prefs = ctx.getSharedPreferences("mesh", 0)
    /** True once a radio address has been saved. */
    val paired: Boolean get() = prefs.getString(PEER, null) != null
    /** Link state shown in the UI. */
    @Volatile var connected = false
        private set
    @Volatile var status = "MeshCore: no radio"
        private set
    private fun set(s: String) {
        status = "MeshCore: $s"
        MeshEngine.notifyUi()
    }
    /** Queues a packet to be sent over the radio. */
    fun offer(p: Packet, mine: Boolean = false) {
        queue.offer(p, mine)
    }

    private val queue = LoraQueue(maxBytes = MeshCore.PAYLOAD_MAX)
    private val commands = ArrayDeque<Pair<ByteArray, (ByteArray?) -> Unit>>()
    private var waiting: ((ByteArray?) -> Unit)? = null
    private var timeout: Runnable? = null
    private var gatt: BluetoothGatt? = null
    private var rx: BluetoothGattCharacteristic? = null
    private var slot = -1
    private var syncing = false
    private var pumping = false
    private var addr: String? = null

    private val adapter: BluetoothAdapter? get() = ctx.getSystemService(BluetoothManager::class.java).adapter

    /** Connects to the saved radio, if any. */
    fun start() = prefs.getString(PEER, null)?.let(::connect) ?: Unit

    /** Switches to the radio at [a]. */
    fun select(a: String) {
        close()
        connect(a)
    }

    /** Drops the saved radio and disconnects. */
    fun forget() {
        prefs.edit().remove(PEER).apply()
        addr = null
        close()
        set("no radio")
    }

    /** Searches for MeshCore radios for 15 seconds, reporting each one found. */
    fun scan(found: (addr: String, name: String) -> Unit) {
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return set("Bluetooth is off")
        val cb = object : ScanCallback() {
            override fun onScanResult(t: Int, r: ScanResult) {
                // Results reach found on the main thread.
                h.post {
                    found(r.device.address, r.device.name ?: "Unnamed device")
                }
            }
        }
        try {
            scanner.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
                ScanSettings.Builder().build(), cb)
        } catch (e: RuntimeException) {
            return set("can't search right now")
        }
        // runCatching because stopScan can throw if Bluetooth was turned off during the search.
        h.postDelayed({ runCatching { scanner.stopScan(cb) } }, 15_000)
    }

    private fun connect(a: String) {
        val ad = adapter ?: return
        addr = a
        set("connecting…")
        gatt = try {
            ad.getRemoteDevice(a).connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE)
        } catch (e: RuntimeException) { set("can't connect"); null }
        // connect runs again on every retry; the flag keeps a single pump loop running.
        if (!pumping) { pumping = true; h.postDelayed({ pump() }, 1_000) }
    }

    private fun close() {
        // Pairs with peerUp in ready, so the router gets peerDown only for a link it saw come up.
        if (connected) routerCalls.execute { MeshEngine.router?.peerDown(PEER) }
        connected = false
        slot = -1
        syncing = false
        // Pending reply callbacks are dropped without being called, so any setup or sync chain in
        // progress stops here.
        commands.clear()
        waiting = null
        timeout?.let(h::removeCallbacks)
        gatt?.close()
        gatt = null
        rx = null
    }

    /** Disconnects and, while this is still the saved radio, tries
     * again after 10 seconds. */
    private fun retry(why: String) {
        close()
        val a = addr
        // Only the saved radio is retried, and an address is saved only in ready, so a newly
        // selected radio that fails setup gets no retry.
        if (a != null && a == prefs.getString(PEER, null)) {
            set("$why, retrying")
            // Skipped if a connection already exists or another radio was chosen during the 10
            // seconds.
            h.postDelayed({ if (gatt == null && addr == a) connect(a) }, 10_000)
        } else set(why)
    }

    /** Disconnects without retrying and shows why. */
    private fun fail(why: String) { close(); set(why) }

    // ---- commands ----
    /** Commands go to the radio one at a time; [reply] gets the answer,
     * or null if the write failed or timed out. */
    private fun command(frame: ByteArray, reply: (ByteArray?) -> Unit = {}) {
        commands.addLast(frame to reply)
        next()
    }

    private fun next() {
        if (waiting != null) return
        val (frame, reply) = commands.removeFirstOrNull() ?: return
        val c = rx ?: return
        val g = gatt ?: return
        waiting = reply
        c.value = frame
        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        // A command left unanswered for five seconds fails, so the
        // queue keeps moving.
        if (!g.writeCharacteristic(c)) finish(null) else {
            val t = Runnable { finish(null) }
            timeout = t
            h.postDelayed(t, 5_000)
        }
    }

    private fun finish(f: ByteArray?) {
        val r = waiting ?: return
        waiting = null
        timeout?.let(h::removeCallbacks)
        r(f)
        next()
    }

    /** Frames from the radio: pushes are handled here (0x83 starts a
     * sync), anything else answers the waiting command. */
    private fun frame(f: ByteArray) {
        if (f.isEmpty()) return
        // A non-push frame with no command waiting is dropped by finish.
        if (!MeshCore.isPush(f)) return finish(f)
        if (f[0].toInt() and 0xff == MeshCore.MSG_WAITING) sync()
    }

    // ---- the setup ----
    private fun setUp() {
        command(MeshCore.deviceQuery()) { d ->
            val info = d?.let(MeshCore::deviceInfo) ?: return@command fail("not a MeshCore radio")
            // Closes without retrying, since reconnecting would fail the same check.
            if (info.firmware < MeshCore.MIN_FIRMWARE) {
                close()
                return@command set("firmware too old: update the radio to MeshCore 1.15 or newer")
            }
            command(MeshCore.appStart()) { a ->
                if (a?.get(0) == MeshCore.SELF_INFO.toByte()) findSlot(0, info.channels, -1)
                else retry("no answer from the radio")
            }
        }
    }

    /** Looks for our channel among the radio's slots and, if it is
     * missing, adds it in the first free one. */
    private fun findSlot(i: Int, channels: Int, free: Int) {
        if (i >= channels) {
            if (free < 0) {
                close()
                return set("no free channel on the radio: remove one in the MeshCore app")
            }
            return command(MeshCore.setChannel(free)) {
                if (it?.firstOrNull() == MeshCore.OK.toByte()) ready(free)
                else retry("couldn't add the #darkproof channel")
            }
        }
        command(MeshCore.getChannel(i)) {
            val s = it?.let(MeshCore::slot)
            if (s?.isOurs == true) ready(s.idx)
            // A slot that could not be read is not taken for free.
            else findSlot(i + 1, channels, if (free >= 0 || s?.isEmpty != true) free else i)
        }
    }

    private fun ready(idx: Int) {
        slot = idx
        connected = true
        set("radio connected")
        // Saved only once setup succeeds, so paired stays false for a radio that never got this
        // far.
        addr?.let { prefs.edit().putString(PEER, it).apply() }
        routerCalls.execute {
            MeshEngine.router?.peerUp(PEER)
            MeshEngine.notifyUi()
        }
        sync()
    }

    // ---- in ----
    private fun sync() {
        // The flag stops a push during a fetch from starting a second syncNext chain; slot < 0
        // means setup is not finished.
        if (syncing || slot < 0) return
        syncing = true
        command(MeshCore.syncNext()) { m ->
            syncing = false
            // Fetch waiting messages one by one until the radio has none left.
            if (m != null && m[0] != MeshCore.NO_MORE.toByte()) {
                MeshCore.packet(m, slot)?.let { Packet.decode(it) }
                    ?.let { p -> Thread { MeshEngine.router?.receive(PEER, p) }.start() }
                sync()
            }
        }
    }

    // ---- out ----
    private fun pump() {
        // Stop once there is neither a connection nor a saved radio.
        if (gatt == null && !paired) { pumping = false; return }
        // Sends only while no command is queued or waiting, so data never interleaves with setup
        // or sync. At most one packet goes out per one-second tick.
        if (connected && waiting == null && commands.isEmpty()) {
            queue.next()?.let { command(MeshCore.sendData(slot, it.encode())) }
        }
        h.postDelayed({ pump() }, 1_000)
    }

    private fun post(f: () -> Unit) { h.post(f) }

    private val cb = object : BluetoothGattCallback() {
        // Every callback posts to the main looper, which owns all link state, so no locking is
        // needed.
        override fun onConnectionStateChange(g: BluetoothGatt, st: Int, ns: Int) = post {
            // Callbacks from a gatt already closed by select, forget or retry are ignored.
            if (g != gatt) return@post
            if (ns == BluetoothProfile.STATE_CONNECTED) {
                // Discovery normally starts from onMtuChanged; if the MTU request can't be sent,
                // it starts here instead.
                if (!g.requestMtu(185)) g.discoverServices()
            } else retry("radio unreachable")
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, st: Int) = post {
            if (g == gatt) g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, st: Int) = post {
            if (g != gatt) return@post
            val svc = g.getService(SERVICE)
            // The radio sends on TX and receives on RX.
            val tx = svc?.getCharacteristic(TX)
            rx = svc?.getCharacteristic(RX)
            val cccd = tx?.getDescriptor(CCCD)
            if (st != BluetoothGatt.GATT_SUCCESS || tx == null || cccd == null || rx == null) {
                return@post fail("not a MeshCore radio")
            }
            g.setCharacteristicNotification(tx, true)
            // A failed pairing shows up as `st` in onDescriptorWrite.
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // If the subscribe write can't be started, onDescriptorWrite never fires, so the retry
            // is triggered here.
            if (!g.writeDescriptor(cccd)) retry("couldn't subscribe")
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, st: Int) = post {
            if (g != gatt) return@post
            if (st != BluetoothGatt.GATT_SUCCESS) retry("pairing or PIN failed") else setUp()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) = post {
            // A successful write does nothing here: the command stays waiting until its answer
            // arrives as a notification.
            if (st != BluetoothGatt.GATT_SUCCESS) finish(null)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray) = post {
            if (g == gatt) frame(v)
        }

        @Deprecated("API < 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Reads the value before posting: on older Android the characteristic object is
            // shared, so a later notification could replace these bytes before the handler runs.
            val v = c.value
            post { if (g == gatt) frame(v) }
        }
    }

    companion object {
        const val PEER = "meshcore"
        private val SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        private val RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        private val TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
