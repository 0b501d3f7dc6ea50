package it.blackout.mesh

import java.security.MessageDigest

/**
 * MeshCore framing for the companion app protocol. Pure byte construction/parsing — no
 * BLE.
 *
 * Text fields are **null-terminated / zero-padded, NOT length-prefixed**.
 */
object MeshCore {
    const val MIN_FIRMWARE = 11
    const val SELF_INFO = 5
    const val DEVICE_INFO = 13
    const val CHANNEL_INFO = 18
    const val ERR = 0x01
    const val OK = 0
    const val MSG_WAITING = 0x83
    const val NO_MORE = 10
    const val PAYLOAD_MAX = 163   // max serialized packet size in one frame

    /** A channel slot as needed by the group: index, configured name, secret key. */
    class Slot(val idx: Int, val name: String, val key: ByteArray) {
        /**
         * Matches on key only; the slot name is not compared.
         */
        val isOurs: Boolean get() = key.contentEquals(CHANNEL_KEY)
        val isEmpty: Boolean get() = name.isEmpty() && key.all { it == 0.toByte() }
    }

    class DeviceInfo(val firmware: Int, val channels: Int)

    fun isPush(frame: ByteArray): Boolean = frame.isNotEmpty() && (frame[0].toInt() and 0xFF) >= 0x80

    fun deviceInfo(frame: ByteArray): DeviceInfo? =
        if (frame.size >= 4 && frame[0].toInt() == DEVICE_INFO)
            DeviceInfo(frame[1].toInt() and 0xFF, frame[3].toInt() and 0xFF)
        else null

    fun slot(frame: ByteArray): Slot? {
        // Layout: code, slot index, 32-byte name (bytes 2..33), 16-byte key (bytes 34..49), 50
        // bytes minimum.
        if (frame.size < 50 || frame[0].toInt() != CHANNEL_INFO) return null
        // The name ends at the first zero byte. A name filling all 32 bytes is taken whole.
        val name = frame.copyOfRange(2, 34)
            .takeWhile { it != 0.toByte() }.toByteArray().toString(Charsets.UTF_8)
        return Slot(frame[1].toInt() and 0xFF, name, frame.copyOfRange(34, 50))
    }

    /** Extracts the serialized packet if the frame is a `CHANNEL_DATA` addressed to [ourSlot]
     *  with type `DATA`. */
    fun packet(frame: ByteArray, ourSlot: Int): ByteArray? {
        // Byte 4 is the slot, bytes 6..7 are the little-endian type, byte 8 is the length. With
        // len 10 the frame needs at least 19 bytes. Shorter frames return null, and extra trailing
        // bytes are ignored.
        if (frame.size < 9 || frame[0].toInt() != CHANNEL_DATA || (frame[4].toInt() and 0xFF) != ourSlot)
            return null
        val type = (frame[6].toInt() and 0xFF) or ((frame[7].toInt() and 0xFF) shl 8)
        val len = frame[8].toInt() and 0xFF
        if (type != DATA_TYPE || frame.size < 9 + len) return null
        return frame.copyOfRange(9, 9 + len)
    }

    // --- outbound commands ---
    fun appStart(): ByteArray = byteArrayOf(1) + ByteArray(7) + "DarkProof".toByteArray()
    fun deviceQuery(): ByteArray = byteArrayOf(22, 3)
    fun getChannel(idx: Int): ByteArray = byteArrayOf(31, idx.toByte())
    fun setChannel(idx: Int): ByteArray =
        byteArrayOf(32, idx.toByte()) + CHANNEL_NAME.toByteArray().copyOf(32) + CHANNEL_KEY
    fun syncNext(): ByteArray = byteArrayOf(NO_MORE.toByte())
    fun sendData(idx: Int, packet: ByteArray): ByteArray {
        // Throws IllegalArgumentException past 163 bytes.
        require(packet.size <= PAYLOAD_MAX)
        return byteArrayOf(62, idx.toByte(), 0xFF.toByte(), 0x44, 0xFF.toByte()) + packet
    }

    const val CHANNEL_NAME = "#darkproof"
    const val DATA_TYPE = 0xFF44
    const val CHANNEL_DATA = 0x1B
    /** First 16 bytes of the SHA-256 of the channel name. */
    val CHANNEL_KEY: ByteArray = MessageDigest.getInstance("SHA-256")
        .digest(CHANNEL_NAME.toByteArray()).copyOf(16)

    /** Whether the encoded packet fits in one frame. */
    fun fits(packet: Packet) = packet.encode().size <= PAYLOAD_MAX
}
