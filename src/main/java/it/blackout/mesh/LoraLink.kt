/*
 * Keeps a Bluetooth LE link to a Meshtastic radio and moves mesh packets through it. After the
 * GATT connection comes up, the callbacks step through an MTU request, service discovery, enabling
 * notifications, a config request carrying a random nonce, and repeated reads of FROM_RADIO until
 * the radio echoes that nonce. Every GATT callback is posted to the main-looper handler, and the
 * ops/busy queue serializes GATT requests. A once-per-second pump pulls packets from LoraQueue and
 * writes them, and it survives reconnects. A radio address is stored in preferences only after a
 * completed handshake, and automatic retries only target that stored address.
 */
package it.blackout.mesh

import android.annotation.SuppressLint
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
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.security.SecureRandom
import java.util.UUID

/** LoRa link to a Meshtastic radio over Bluetooth LE. */
class LoraLink(private val ctx: Context) {
    companion object {
        /**
         * Peer name used with the router for peerUp, peerDown and receive.
         */
        const val PEER = "lora"
        private val SERVICE = UUID.fromString("6ba1b218-15a8-461f-9fa8-5dcae273eafd")
        private val TO_RADIO = UUID.fromString("f75c76d2-129e-4dad-a1dd-7866124401e7")
        private val FROM_RADIO = UUID.fromString("2c55e69e-4993-11ed-b878-0242ac120002")
        private val FROM_NUM = UUID.fromString("ed9da18c-a800-4f66-a670-aa7547e34453")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Key "radio" holds the address of the last radio whose handshake completed; paired, start and
     * retry all read it.
     */
    private val prefs = ctx.getSharedPreferences("mesh", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    private val queue = LoraQueue()
    private val rnd = SecureRandom()
    /**
     * Set fresh on each service discovery and compared with the radio's configComplete reply.
     */
    private var nonce = 0L

    private var gatt: BluetoothGatt? = null
    private var toRadio: BluetoothGattCharacteristic? = null
    private var fromRadio: BluetoothGattCharacteristic? = null
    @Volatile var connected = false; private set
    @Volatile var status = "LoRa: no radio"; private set
    private var addr: String? = null
    /**
     * Ensures only one pump loop is scheduled, whatever the number of connect calls.
     */
    private var pumping = false
    /**
     * True while a FROM_RADIO read is queued or in flight, so at most one read is pending.
     */
    private var draining = false

    // GATT operations are strictly sequential: one request in flight at a time.
    private var busy = false
    /**
     * Each op returns whether its GATT request started; false means no callback will arrive to
     * call opDone.
     */
    private val ops = ArrayDeque<() -> Boolean>()

    /**
     * With no adapter it returns silently. The pump is started even when connectGatt throws and
     * gatt stays null.
     */
    private fun connect(a: String) {
        val adapter = ctx.getSystemService(BluetoothManager::class.java).adapter ?: return
        addr = a
        status = "LoRa: connecting…"
        ui()
        gatt = try { adapter.getRemoteDevice(a).connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE) }
               catch (e: RuntimeException) { status = "LoRa: can't connect"; ui(); null }
        // One worker outlives individual connections, owns the send cadence.
        if (!pumping) { pumping = true; handler.postDelayed({ pump() }, 1000) }
    }

    /**
     * Resets busy and draining so a stale in-flight flag can't block the next connection; packets
     * already in LoraQueue are kept.
     */
    private fun close() {
        if (connected) MeshEngine.router?.peerDown(PEER)
        connected = false
        ops.clear(); busy = false; draining = false
        gatt?.close(); gatt = null; toRadio = null; fromRadio = null
    }

    private fun ui() { MeshEngine.notifyUi() }

    /** Gives up: closes the link and shows why. */
    private fun fail(why: String) { close(); status = "LoRa: $why"; ui() }

    /** Closes the link; a remembered radio is reconnected after 10 s. */
    private fun retry(why: String) {
        close()
        val a = addr
        // Only the stored radio is retried, so a newly selected radio that never finished the
        // handshake just shows the error.
        if (a == null || a != prefs.getString("radio", null)) { status = "LoRa: $why"; ui(); return }
        status = "LoRa: $why, retrying"; ui()
        handler.postDelayed({
            // Skipped if a connection already exists or addr changed, e.g. forget nulled it or
            // another radio was selected.
            if (gatt == null && addr == a) connect(a)
        }, 10_000)
    }

    val paired: Boolean get() = prefs.getString("radio", null) != null

    fun start() { prefs.getString("radio", null)?.let { connect(it) } }

    /** Switch to the radio at address [a]. */
    fun select(a: String) { close(); connect(a) }

    /**
     * Nulling addr also cancels any pending retry, whose check on addr == a then fails.
     */
    fun forget() {
        prefs.edit().remove("radio").apply()
        addr = null; close(); status = "LoRa: no radio"; ui()
    }

    /** Scan 15 s for Meshtastic radios. */
    @SuppressLint("MissingPermission")
    fun scan(found: (String, String) -> Unit) {
        // Null when there is no adapter or Bluetooth is disabled.
        val scanner = ctx.getSystemService(BluetoothManager::class.java).adapter
            ?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) { status = "LoRa: Bluetooth is off"; ui(); return }
        val cb = object : ScanCallback() {
            override fun onScanResult(t: Int, r: ScanResult) {
                // Reported on the main thread; the same radio can be reported more than once.
                handler.post { found(r.device.address, r.device.name ?: "Unnamed radio") }
            }
        }
        try {
            scanner.startScan(listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
                ScanSettings.Builder().build(), cb)
        } catch (e: RuntimeException) { status = "LoRa: can't search right now"; ui(); return }
        // The stop error is swallowed, e.g. when Bluetooth was turned off during the scan.
        handler.postDelayed({ try { scanner.stopScan(cb) } catch (e: Throwable) {} }, 15_000)
    }

    /** Queue a packet for the radio, relayed or our own. */
    fun offer(p: Packet, mine: Boolean = false) = queue.offer(p, mine)

    /**
     * Each callback posts its work to the handler; the g != gatt checks drop events from a
     * connection already closed or replaced.
     */
    private val cb = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = post {
            if (g != gatt) return@post
            // Any state other than connected, including disconnecting, goes through retry.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                // Ask for a larger MTU; discover at once if the request can't be sent.
                if (!g.requestMtu(512)) g.discoverServices()
            } else retry("radio unreachable")
        }
        @SuppressLint("MissingPermission")
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = post {
            // Discovery follows whatever MTU status is reported.
            if (g == gatt) g.discoverServices()
        }
        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = post {
            if (g != gatt) return@post
            val svc = g.getService(SERVICE)
            val num = svc?.getCharacteristic(FROM_NUM)
            toRadio = svc?.getCharacteristic(TO_RADIO)
            fromRadio = svc?.getCharacteristic(FROM_RADIO)
            val cccd = num?.getDescriptor(CCCD)
            // A missing service or characteristic is final: fail, not retry.
            if (status != BluetoothGatt.GATT_SUCCESS || num == null || cccd == null || toRadio == null || fromRadio == null) {
                return@post fail("not a Meshtastic radio")
            }
            // Queued order: descriptor write, then the config write, then a read; each waits for
            // the previous op's callback.
            g.setCharacteristicNotification(num, true)
            enqueue { cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(cccd) }
            // Gives a nonce from 1 to 1,000,000,000, so it is never zero.
            nonce = rnd.nextInt(1_000_000_000).toLong() + 1L
            write(Meshtastic.wantConfig(nonce))
            drain()   // start reading the handshake replies
        }
        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = post {
            // A failed notification setup usually means pairing went wrong.
            if (status != BluetoothGatt.GATT_SUCCESS) retry("pairing or PIN failed") else opDone()
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = post {
            // A finished write is followed by a read to collect whatever the radio queued in
            // reply.
            opDone(); drain()
        }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, status: Int) = post {
            read(v, status)
        }
        @Deprecated("API < 33") @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // The value is taken before posting because the shared characteristic object can
            // change before the posted block runs.
            val v = c.value; post { read(v, status) }
        }
        // Android may deliver readings by push (FROM_NUM notify); answer by polling.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray) = post { drain() }
        // Both notify paths only start a read; the notified value itself is ignored.
        @Deprecated("API < 33") @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = post { drain() }
    }

    /**
     * A failed read counts as no data, which ends the current read loop.
     */
    private fun read(v: ByteArray, status: Int) { handle(if (status == BluetoothGatt.GATT_SUCCESS) v else null); opDone() }

    // -- sequential GATT queue --

    private fun enqueue(op: () -> Boolean) { ops.addLast(op); runNext() }

    /**
     * Ops that fail to start are skipped, so one refused request does not stall the queue.
     */
    private fun runNext() {
        while (!busy) {
            val op = ops.removeFirstOrNull() ?: return
            busy = true
            if (!op()) busy = false   // could not start, try the next
        }
    }

    /**
     * Called from the GATT callbacks to free the slot for the next op.
     */
    private fun opDone() { busy = false; runNext() }

    @SuppressLint("MissingPermission")
    private fun write(b: ByteArray) = enqueue {
        // Returning false if the link closed before this op ran lets runNext move on.
        val c = toRadio ?: return@enqueue false
        val g = gatt ?: return@enqueue false
        c.value = b; c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        g.writeCharacteristic(c)
    }

    @SuppressLint("MissingPermission")
    private fun drain() {
        if (draining) return           // a read is already pending
        draining = true
        enqueue {
            // draining is cleared on every path where no read starts, otherwise drain would never
            // queue a read again.
            val c = fromRadio ?: run { draining = false; return@enqueue false }
            val g = gatt ?: run { draining = false; return@enqueue false }
            val started = g.readCharacteristic(c)
            if (!started) draining = false
            started
        }
    }

    /**
     * An empty or failed value stops the read loop; any other value triggers another read.
     */
    private fun handle(v: ByteArray?) {
        draining = false
        v ?: return
        if (v.isEmpty()) return
        val msg = Meshtastic.parseFromRadio(v)
        // The !connected check stops a repeated echo from calling peerUp again.
        if (msg.configComplete != null && msg.configComplete == nonce && !connected) {
            // The handshake is complete once the radio echoes our nonce.
            connected = true; status = "LoRa: radio connected"; ui(); addr?.let { prefs.edit().putString("radio", it).apply() }
            // Router calls run on a new thread, off the main looper.
            Thread { MeshEngine.router?.peerUp(PEER); ui() }.start()
        }
        msg.payload?.let { raw -> Packet.decode(raw)?.let { p -> Thread { MeshEngine.router?.receive(PEER, p) }.start() } }
        drain()   // keep reading until the radio returns an empty value
    }

    /** Every second, send the next queued packet if the queue releases one. */
    private fun pump() {
        // Stops when there is no connection and no stored radio. Otherwise it keeps ticking, even
        // while disconnected, waiting for a reconnect.
        if (gatt == null && !paired) { pumping = false; return }  // nothing to keep alive for
        if (connected) {
            // LoraQueue allows one packet per 20 s. The mask makes the random Int an unsigned
            // 32-bit id, e.g. -1 becomes 4294967295.
            queue.next()?.let { write(Meshtastic.toRadioPacket(it.encode(), rnd.nextInt().toLong() and 0xffffffffL)) }
        }
        handler.postDelayed({ pump() }, 1000)   // reschedule
    }

    /**
     * Runs f on the main looper, where all link state is changed.
     */
    private fun post(f: () -> Unit) { handler.post(f) }
}
