package it.blackout.mesh

/**
 * The reactions the apps offer.
 */
object ReactionList {
    val listed = listOf(
        cp(128077), "❤️", cp(128514), cp(128558), cp(128591),
    )
    val offered: List<String>
        get() = listed
    const val MAX_BYTES = 16

    private fun cp(c: Int) = String(Character.toChars(c))

    /** Index of the reaction in the list, or null if it isn't one of them. */
    fun place(text: ByteArray): Int? {
        // The index follows the order of listed.
        val i = bytes.indexOfFirst { it.contentEquals(text) }
        return i.takeIf { it >= 0 }
    }

    /**
     * Listed reactions kept as UTF-8 bytes, so incoming bytes are matched without decoding.
     */
    private val bytes = listed.map { it.toByteArray(Charsets.UTF_8) }

    /** Empty is accepted, as is any listed reaction. */
    fun accepts(text: ByteArray) = text.isEmpty() || place(text) != null

    /** Whether the text is one of the listed reactions. */
    fun sendable(text: String) = place(text.toByteArray(Charsets.UTF_8)) != null
}
