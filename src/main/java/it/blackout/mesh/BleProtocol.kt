package it.blackout.mesh

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * The link protocol between two phones over BLE: framing, the HELLO, queue bounds and the
 * rules that settle which of two connections to the same peer survives.
 *
 * BLE has no message boundaries, so every packet travels in a frame that says where it ends.
 */
object BleProtocol {

    val SERVICE: UUID = UUID.fromString("bec33cd5-a64e-4e1a-b8c1-868db67d0df3")
    val RX: UUID = UUID.fromString("33826aba-0bb0-4dfe-9c1a-86e48726ed62")
    val TX: UUID = UUID.fromString("94eb2c34-0e66-4bea-864c-d02a7694a3d5")
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    const val VERSION = 1
    const val HELLO = 1
    const val PACKET = 2
    /** Header: type, then the two-byte payload length. */
    private const val HEAD = 3
    /** Longest packet payload we will carry. */
    private const val MAX_PACKET = 16_018
    /** Longest node id a HELLO may carry. */
    private const val MAX_NODE_ID = 64

    /** Most frames buffered for one side. */
    const val MAX_QUEUE_FRAMES = 1000
    /** Most bytes buffered for one side. */
    const val MAX_QUEUE_BYTES = 1_048_576
    const val ROOM_BYTES = 983_040
    const val ROOM_PACKETS = 500

    const val HELLO_WAIT_MS = 10_000L
    const val SETUP_WAIT_MS = 30_000L

    /**
     * Rate-limits the answers to repeated HELLOs: a full answer, and a resync of an empty
     * queue, each at most once per [REPEAT_MS].
     */
    class HelloGate {
        /**
         * Half of Long.MIN_VALUE, so nowMs minus it cannot overflow and the first HELLO always
         * gets both a full answer and a resync.
         */
        private var answeredAt = Long.MIN_VALUE / 2
        private var resyncedAt = Long.MIN_VALUE / 2

        /** Answer with the full list, and possibly re-send the whole queue. */
        fun repeated(nowMs: Long, queueEmpty: Boolean): Pair<Boolean, Boolean> {
            val full = nowMs - answeredAt >= REPEAT_MS
            // A resync is only offered while the queue is empty.
            val again = queueEmpty && nowMs - resyncedAt >= REPEAT_MS
            // Each interval restarts only when its action is actually taken.
            if (full) answeredAt = nowMs
            if (again) resyncedAt = nowMs
            return full to again
        }
    }

    /** Minimum interval between two full HELLO answers, and between two resyncs. */
    const val REPEAT_MS = 60_000L

    /**
     * The one outstanding RSSI read: no new one while it is pending, and none for
     * [LOST_MS] after one timed out.
     */
    class RssiSlot {
        /** 0 while free; the instant the read left otherwise. */
        var outAt = 0L
            private set
        /** When the last read died; 0 while it was answered. */
        private var lostAt = 0L

        /** Free to read: nothing outstanding and no timeout in the last [LOST_MS]. */
        fun mayRead(now: Long): Boolean = outAt == 0L &&
            (lostAt == 0L || now - lostAt >= LOST_MS || now < lostAt)

        fun sent(now: Long) { outAt = now; lostAt = 0L }

        /**
         * This read timed out. Only if it is still the one outstanding: a timer that
         * lost the race against the answer must not close something that never lived.
         */
        fun timedOut(at: Long, now: Long): Boolean {
            // The read is identified by its send instant, so a timer for an older read finds a
            // different outAt and does nothing.
            if (outAt != at || at == 0L) return false
            outAt = 0L; lostAt = now; return true
        }

        /** An answer arrived: a late one that missed its slot is spent and counts nothing. */
        fun answered(): Boolean {
            // A late answer proves the peer is alive, so it lifts the pause after the lost read.
            if (outAt == 0L) { lostAt = 0L; return false }
            outAt = 0L; return true
        }

        companion object {
            const val WAIT_MS = 2000L
            /** How long after a lost read no new one is started. */
            const val LOST_MS = 10_000L
        }
    }

    /** Type byte, two-byte big-endian payload length, payload. */
    fun frame(type: Int, payload: ByteArray): ByteArray {
        // The length keeps only its low 16 bits: a 300-byte payload gives 02 01 2C. Every length
        // the Reader accepts is at most 16_018.
        return byteArrayOf(type.toByte(), (payload.size ushr 8).toByte(), payload.size.toByte()) + payload
    }

    /**
     * Characters outside US-ASCII are encoded as '?'.
     */
    fun hello(nodeId: String): ByteArray = frame(HELLO, byteArrayOf(VERSION.toByte()) + nodeId.toByteArray(Charsets.US_ASCII))

    fun parseHello(payload: ByteArray): String? {
        // A version byte and at least one id byte are required, with an id of 1 to 64 bytes.
        if (payload.size < 2 || payload[0] != VERSION.toByte() || payload.size - 1 > MAX_NODE_ID) return null
        val id = payload.copyOfRange(1, payload.size)
        // Bytes are signed, so anything at 0x80 or above is negative and fails the first test.
        if (id.any { it < 0x20 || it >= 0x7f }) return null  // printable ASCII, whatever the peer sent
        return String(id, Charsets.US_ASCII)
    }

    /** Payload per write: the MTU minus the 3-byte ATT header, between 20 and 512. */
    fun chunkSize(mtu: Int) = (mtu - 3).coerceIn(20, 512)

    /**
     * A 50-byte frame with size 20 gives chunks of 20, 20 and 10. An empty frame gives no chunks.
     */
    fun chunks(frame: ByteArray, size: Int): List<ByteArray> =
        frame.indices.step(size).map { frame.copyOfRange(it, minOf(it + size, frame.size)) }

    /**
     * Two phones may connect in both directions at once, and only one link should survive.
     * The rule is evaluated on both sides and reaches the same conclusion: the connection
     * where the smaller id is the central survives.
     */
    fun keepMyCentralLink(myId: String, remoteId: String): Boolean =
        compareBytes(myId.toByteArray(Charsets.US_ASCII), remoteId.toByteArray(Charsets.US_ASCII)) < 0

    /**
     * Compares bytes as unsigned values. When one id is a prefix of the other, the shorter id
     * sorts first.
     */
    private fun compareBytes(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    /** What to do when the same peer is connected twice. */
    enum class Twin { BOTH_STAY, CLOSE_NEW, CLOSE_OLD }

    const val SAME_TIME_MS = 10_000L

    fun twin(
        myId: String, remoteId: String,
        newCentral: Boolean, oldCentral: Boolean,
        apartMs: Long, sameDevice: Boolean,
    ): Twin = when {
        // Both directions set up at about the same time: the id rule alone decides,
        // the same way on both phones.
        newCentral != oldCentral && apartMs < SAME_TIME_MS ->
            if (newCentral == keepMyCentralLink(myId, remoteId)) Twin.CLOSE_OLD else Twin.CLOSE_NEW
        // Two central links to one peer within SAME_TIME_MS: the newer one replaces the older.
        newCentral && apartMs < SAME_TIME_MS -> Twin.CLOSE_OLD
        // A later second central link is the one that goes.
        newCentral -> Twin.CLOSE_NEW
        // A new peripheral link from the same device replaces nothing, and the new one goes.
        sameDevice -> Twin.CLOSE_NEW
        else -> Twin.BOTH_STAY
    }

    /**
     * The outbound queue: first in first out, with bounds and an eviction that never
     * touches a HELLO or the frame partly sent.
     */
    class Outbox(
        private val maxBytes: Int = MAX_QUEUE_BYTES,
        private val maxFrames: Int = MAX_QUEUE_FRAMES,
    ) {
        /**
         * The Boolean is true for a HELLO, which eviction never removes.
         */
        private val frames = ArrayDeque<Pair<ByteArray, Boolean>>()  // frame, is-HELLO
        var bytes = 0
            private set
        private var pos = 0   // how much of the oldest frame has gone out
        private var peeked = 0  // taken out by peek, not yet confirmed
        private var freedBytes = 0
        private var freedPackets = 0

        val count get() = frames.size
        val isEmpty get() = frames.isEmpty()

        fun add(frame: ByteArray, hello: Boolean = false) {
            frames.addLast(frame to hello)
            bytes += frame.size
            // Evict the oldest frame that is not a HELLO, skipping the one in flight.
            while (bytes > maxBytes || frames.size > maxFrames) {
                // Index 0 is protected once any of it has been peeked or sent.
                val first = if (pos > 0 || peeked > 0) 1 else 0
                // If only HELLOs and the frame in flight remain, eviction stops and the queue
                // stays over its bounds.
                val i = (first until frames.size).firstOrNull { !frames[it].second } ?: return
                val removed = frames.removeAt(i).first
                bytes -= removed.size
                // A 103-byte frame counts as 100 payload bytes.
                freedBytes += removed.size - HEAD; freedPackets++  // payload only, without the header
            }
        }

        /** Payload bytes and packets evicted or fully sent since the last call; reset on read. */
        fun freed(): Pair<Int, Int> = freedBytes to freedPackets.also {
            // Both values are read before this reset runs.
            freedBytes = 0; freedPackets = 0
        }

        /** Next chunk to notify; it stays until [commit]. */
        fun peek(size: Int): ByteArray? {
            val (frame, _) = frames.firstOrNull() ?: return null
            val to = minOf(pos + size, frame.size)
            // Peeking twice without a commit returns the same chunk again. A commit with nothing
            // peeked does not advance.
            peeked = to - pos
            return frame.copyOfRange(pos, to)
        }

        fun commit() {
            val (frame, hello) = frames.firstOrNull() ?: return
            pos += peeked
            peeked = 0
            // A frame leaves the queue only after its last byte is committed.
            if (pos >= frame.size) {
                frames.removeFirst(); bytes -= frame.size; pos = 0
                // A HELLO is not counted as a packet.
                if (!hello) { freedBytes += frame.size - HEAD; freedPackets++ }
            }
        }

        fun clear() { frames.clear(); bytes = 0; pos = 0; peeked = 0; freedBytes = 0; freedPackets = 0 }
    }

    /**
     * Rebuilds whole frames from the chunks as they arrive, keeping an incomplete tail
     * for the next call.
     */
    class Reader {
        private val buf = ByteArrayOutputStream()

        fun feed(chunk: ByteArray): List<Pair<Int, ByteArray>> {
            buf.write(chunk)
            // The whole buffer is copied on each feed, including the tail kept from last time.
            val data = buf.toByteArray()
            val out = ArrayList<Pair<Int, ByteArray>>()
            var i = 0
            while (data.size - i >= HEAD) {
                val type = data[i].toInt() and 0xff
                val len = ((data[i + 1].toInt() and 0xff) shl 8) or (data[i + 2].toInt() and 0xff)
                val max = when (type) {
                    HELLO -> MAX_NODE_ID + 1  // version byte and id
                    PACKET -> MAX_PACKET
                    else -> throw IllegalArgumentException("frame type $type")
                }
                // The header is checked before the payload arrives. After a throw the buffer still
                // holds the bad bytes, so every later feed throws too.
                if (len !in 1..max) throw IllegalArgumentException("frame length $len")
                if (data.size - i - HEAD < len) break
                out += type to data.copyOfRange(i + HEAD, i + HEAD + len)
                i += HEAD + len
            }
            // Keeps only the incomplete tail, starting at the first unread frame.
            buf.reset(); buf.write(data, i, data.size - i)
            return out
        }
    }
}
