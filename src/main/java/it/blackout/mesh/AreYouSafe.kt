package it.blackout.mesh

/** A check-in request: a person (by display name), or everyone when [to] is null. */
data class AreYouSafe(val to: String? = null) {
    /**
     * A name that cleans to empty falls back to the everyone text, so of() reads it back as null.
     */
    val text: String
        get() {
            val name = to?.let { Vouch.cleanName(it) }?.takeIf { it.isNotEmpty() }
            return if (name == null) EVERYONE else "❓ $name$SUFFIX"
        }

    /** Whether this request is meant for [myName]. `to = null` is for everyone. */
    fun isFor(myName: String): Boolean = to == null || Vouch.key(to) == Vouch.key(myName)

    companion object {
        const val EVERYONE = "❓ Is everyone safe?"
        private const val SUFFIX = ", are you safe?"

        /** Parse a check-in back from a message. */
        fun of(text: String): AreYouSafe? {
            if (text == EVERYONE) return AreYouSafe(null)
            if (!text.startsWith("❓ ") || !text.endsWith(SUFFIX)) return null
            // "❓ " is two UTF-16 chars. The name is cleaned again, so a parsed request compares
            // like a built one.
            val name = Vouch.cleanName(text.substring(2, text.length - SUFFIX.length))
            return if (name.isEmpty()) null else AreYouSafe(name)
        }
    }
}
