package it.blackout.mesh

import java.io.ByteArrayOutputStream

/**
 * Minimal, hand-rolled Meshtastic protobuf codec for the plugged-radio transport.
 *
 * The app's record travels as the payload of a packet on the private portnum below.
 * Only the fields the app needs are spoken; everything else in any message is skipped.
 */
object Meshtastic {
    // PortNum PRIVATE_APP.
    private const val PRIVATE_APP = 256L

    // Hop limit set on every outgoing packet.
    private const val HOP_LIMIT = 3L

    // Broadcast destination node number.
    private const val BROADCAST = 0xFFFFFFFFL

    // Largest encoded packet that fits one radio payload.
    const val PAYLOAD_MAX = 256 - 23

    /** Whether the encoded [p] fits in [PAYLOAD_MAX] bytes. */
    fun fits(p: Packet) = p.encode().size <= PAYLOAD_MAX

    // region protobuf wire

    fun varint(value: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var v = value
        // Seven bits at a time, lowest first, with the high bit set on every byte but the last.
        // For example, 300 encodes as 0xAC 0x02.
        while (v >= 128L) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
        out.write(v.toInt())
        return out.toByteArray()
    }

    /**
     * Wire type 0 (varint): the key is the field number shifted left by three.
     */
    private fun field(number: Int, value: Long) = varint((number.toLong() shl 3)) + varint(value)

    /**
     * Wire type 2: the key, then the byte length as a varint, then the bytes.
     */
    private fun delim(number: Int, value: ByteArray) =
        varint((number.toLong() shl 3) or 2) + varint(value.size.toLong()) + value

    private fun fixed32(number: Int, value: Long): ByteArray {
        val v = (number.toLong() shl 3) or 5
        // Four bytes, lowest first; only the low 32 bits of value are kept, so BROADCAST becomes
        // FF FF FF FF.
        return varint(v) + byteArrayOf(value.toByte(), (value ushr 8).toByte(), (value ushr 16).toByte(), (value ushr 24).toByte())
    }

    // endregion

    /** ToRadio.want_config_id — field 3. */
    fun wantConfig(nonce: Long): ByteArray = field(3, nonce)

    /** ToRadio.packet — field 1 — carrying `payload` on [PRIVATE_APP]. */
    fun toRadioPacket(payload: ByteArray, packetId: Long): ByteArray {
        val data = field(1, PRIVATE_APP) + delim(2, payload)
        // The packet is addressed to BROADCAST and wraps the Data message built above as field 4.
        val mesh = fixed32(2, BROADCAST) + delim(4, data) + fixed32(6, packetId) + field(9, HOP_LIMIT)
        return delim(1, mesh)
    }

    // region unframing

    /**
     * Walks one protobuf message, yielding (field, varint) or (field, bytes). Unknown wire types end
     * the walk rather than throwing.
     */
    private fun walk(bytes: ByteArray, sink: (field: Int, v: Long, bytes: ByteArray?) -> Unit) {
        var i = 0
        fun readVarint(): Long {
            var r = 0L; var shift = 0
            while (true) {
                // Truncated input runs past the end and throws; parseFromRadio catches that.
                val b = bytes[i++].toInt()
                r = r or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return r
                shift += 7
            }
        }
        while (i < bytes.size) {
            val key = readVarint()
            val number = (key ushr 3).toInt()
            when (key and 0x7) {
                0L -> sink(number, readVarint(), null)
                // Fixed64 and fixed32 fields are skipped and never reach the sink.
                1L -> i += 8
                2L -> { val len = readVarint().toInt(); sink(number, 0, bytes.copyOfRange(i, i + len)); i += len }
                5L -> i += 4
                else -> return
            }
        }
    }

    /** The last length-delimited field [field] in [b], or null if there is none. */
    fun fieldBytes(b: ByteArray, field: Int): ByteArray? {
        var found: ByteArray? = null
        // A later occurrence overwrites an earlier one, and varint fields with the same number are
        // ignored.
        walk(b) { f, _, bytes -> if (f == field && bytes != null) found = bytes }
        return found
    }

    class FromRadio(val payload: ByteArray?, val configComplete: Long?)

    /**
     * What the app cares about from one `FromRadio` frame: the payload of a packet on [PRIVATE_APP]
     * if it carried one, and the `config_complete_id` that marks the end of the initial config dump.
     */
    fun parseFromRadio(b: ByteArray): FromRadio {
        var payload: ByteArray? = null
        var complete: Long? = null
        /**
         * Both walks and copyOfRange throw on short or malformed frames.
         */
        try {
            walk(b) { f, v, bytes ->
                if (f == 7) complete = v
                if (f == 2 && bytes != null) {
                    // Returning here skips only this field; the walk goes on to the fields after
                    // it.
                    val decoded = fieldBytes(bytes, 4) ?: return@walk
                    // Starts at 0, so a packet with no port field never matches PRIVATE_APP.
                    var port = 0L
                    walk(decoded) { df, dv, _ -> if (df == 1) port = dv }
                    if (port == PRIVATE_APP) payload = fieldBytes(decoded, 2)
                }
            }
        } catch (e: Exception) {
            // A frame that will not parse yields nothing.
            return FromRadio(null, null)
        }
        return FromRadio(payload, complete)
    }

    // endregion
}
