package it.blackout.mesh

/**
 * The finder note: a field carrying the sender's link ID, sent along with a
 * HELP check-in so that others can look for the sender over Bluetooth.
 */
object FinderNote {

    /** Field type byte. */
    const val TYPE: Byte = 6

    /** The field's size: type byte plus a 6-byte link ID. */
    const val SIZE = 7

    /** Size limit the note must not push a radio message over, see [keeps]. */
    const val RADIO_LIMIT = 163

    const val COST = 11

    /**
     * Only lowercase hex is accepted, and its 12 characters decode to the 6-byte ID.
     */
    fun isLinkId(s: String) = s.length == 12 && s.all { it in '0'..'9' || it in 'a'..'f' }

    /** The note as an outgoing field, or null if [linkId] is not a link ID. */
    fun field(linkId: String): ByteArray? =
        if (!isLinkId(linkId)) null else byteArrayOf(TYPE) + Hex.decode(linkId)

    /**
     * The link ID in a received note field, or null. Only valid if the field has
     * the right size and type and the check-in text is a HELP.
     */
    fun read(field: ByteArray?, text: ByteArray): String? {
        // The size check comes first, so reading field[0] cannot go out of bounds.
        if (field == null || field.size != SIZE || field[0] != TYPE) return null
        if (CheckIn.of(String(text, Charsets.UTF_8)) != CheckIn.HELP) return null
        return Hex.encode(field.copyOfRange(1, SIZE))
    }

    /** Should this check-in come with a note? Only a plain HELP check-in does. */
    fun wanted(
        text: String,
        withSender: Boolean,
        board: Boolean = false,
        photo: Boolean = false,
        voice: Boolean = false,
        about: Boolean = false,
    ): Boolean =
        !withSender && !board && !photo && !voice && !about &&
                CheckIn.of(text) == CheckIn.HELP

    /** The note, if adding it still fits the radio message; otherwise null. */
    fun radioFirst(note: ByteArray, sender: String, name: String, text: String, keyed: Boolean): ByteArray? {
        val base = Packet.OVERHEAD + (if (keyed) 3 else 0)
        val rest = base + GroupCrypto.fields(sender, name, text, null, null, null).size
        // Compares the size without the note to the size with it against 163. For example, 160 →
        // 167 drops the note, while 170 without it keeps the note.
        return note.takeIf { keeps(rest, base + GroupCrypto.fields(sender, name, text, null, null, null, raw = it).size) }
    }

    /** True if the note fits, or if the message is already over the limit without it. */
    fun keeps(without: Int, with: Int) = without > RADIO_LIMIT || with <= RADIO_LIMIT
}
