package it.blackout.mesh

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A handful of symbols derived from the group key, plus a name for each, so that two
 * people can compare their group keys by reading them out.
 */
object Fingerprint {

    /**
     * Five 6-bit indices use 30 of the 32 bits read in forKey, so a larger LENGTH would need more
     * bytes.
     */
    const val LENGTH = 5
    /**
     * Changing this string changes every fingerprint, so phones match only when both use the same
     * text.
     */
    private const val INFO = "darkproof-fingerprint-v1"

    // 64 symbols, 6 bits each.
    val EMOJI = listOf(
        "🐶", "🐱", "🦁", "🐎", "🦄", "🐷", "🐘", "🐰",
        "🐼", "🐓", "🐧", "🐢", "🐟", "🐙", "🦋", "🌷",
        "🌳", "🌵", "🍄", "🌏", "🌙", "☁️", "🔥", "🍌",
        "🍎", "🍓", "🌽", "🍕", "🎂", "❤️", "😀", "🤖",
        "🎩", "👓", "🔧", "🎅", "👍", "☂️", "⌛", "⏰",
        "🎁", "💡", "📕", "✏️", "📎", "✂️", "🔒", "🔑",
        "🔨", "☎️", "🏁", "🚂", "🚲", "✈️", "🚀", "🏆",
        "⚽", "🎸", "🎺", "🔔", "⚓", "🎧", "📁", "📌",
    )

    // The spoken name of each symbol, at the same index.
    val NAMES = listOf(
        "Dog", "Cat", "Lion", "Horse", "Unicorn", "Pig", "Elephant", "Rabbit",
        "Panda", "Rooster", "Penguin", "Turtle", "Fish", "Octopus", "Butterfly", "Flower",
        "Tree", "Cactus", "Mushroom", "Globe", "Moon", "Cloud", "Fire", "Banana",
        "Apple", "Strawberry", "Corn", "Pizza", "Cake", "Heart", "Smiley", "Robot",
        "Hat", "Glasses", "Spanner", "Santa", "Thumbs Up", "Umbrella", "Hourglass", "Clock",
        "Gift", "Light Bulb", "Book", "Pencil", "Paperclip", "Scissors", "Lock", "Key",
        "Hammer", "Telephone", "Flag", "Train", "Bicycle", "Aeroplane", "Rocket", "Trophy",
        "Ball", "Guitar", "Trumpet", "Bell", "Anchor", "Headphones", "Folder", "Pin",
    )

    /** Five symbol indices, drawn from the start of an HMAC, not the key itself. */
    fun forKey(groupKey: ByteArray): List<Int> {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(groupKey, "HmacSHA256"))
        val hmac = mac.doFinal(INFO.toByteArray(Charsets.US_ASCII))

        // Reads the first 4 HMAC bytes big-endian. The 0xFF mask stops negative bytes from
        // sign-extending over the higher bits.
        val bits = (0 until 4).fold(0L) { acc, i -> (acc shl 8) or (hmac[i].toLong() and 0xFF) }
        // 32 bits give 5 full 6-bit chunks, taken from the top; the lowest two bits are unused.
        return (0 until LENGTH).map { ((bits shr (26 - it * 6)) and 0x3F).toInt() }
    }

    fun forCode(code: String) = forKey(GroupCrypto.deriveKey(code))

    fun emojiText(indices: List<Int>) = indices.joinToString(" ") { EMOJI[it] }
    /**
     * With LENGTH 5 all symbols fit on one line of 8.
     */
    fun emojiLines(indices: List<Int>) = indices.chunked(8).joinToString("\n") { emojiText(it) }
    fun spoken(indices: List<Int>) = indices.joinToString(", ") { NAMES[it] }
}
