package it.blackout.mesh

/**
 * What a message points at: a reply or a reaction to another message,
 * named by a [Target] of 8 bytes of id and 8 bytes of mark.
 *
 * Nothing stands for a reaction whose text is not an accepted reaction.
 */
sealed class About {
    data class Target(val id: String, val mark: String) {
        val key: String get() = "$id:$mark"

        companion object {
            fun of(o: GroupCrypto.Opened): Target {
                // Eight digest bytes give a 16-character hex mark; the id is cut to 16 characters
                // to match, so [key] and [field] line up.
                val mark = Hex.encode(o.digest.copyOf(8))
                return Target(o.message.id.take(16), mark)
            }

            /** Accepts only two member ids separated by a colon. */
            fun parse(key: String): Target? {
                val p = key.split(':')
                // Exactly one colon is allowed: "a:b:c" splits into three parts and is refused.
                if (p.size != 2 || !Senders.isMemberId(p[0]) || !Senders.isMemberId(p[1])) {
                    return null
                }
                return Target(p[0], p[1])
            }
        }
    }

    abstract val target: Target?

    data class Reply(override val target: Target) : About()

    data class Reaction(override val target: Target) : About()

    object Nothing : About() {
        override val target: Target? get() = null

        override fun toString(): String = "Nothing"
    }

    /** Only replies are not silent. */
    val isSilent get() = this !is Reply

    /**
     * The field is `[type byte][id 8][mark 8]`.
     *
     * Read strictly: a missing field, a field of the wrong size or of an
     * unknown type gives null.
     */
    companion object {
        const val REPLY: Byte = 1
        const val REACTION: Byte = 2
        const val SIZE = 17

        fun read(field: ByteArray?, text: ByteArray): About? {
            if (field == null || field.size != SIZE) return null
            // Byte 0 is the type, bytes 1 to 8 the id and bytes 9 to 16 the mark.
            val target = Target(Hex.encode(field.copyOfRange(1, 9)), Hex.encode(field.copyOfRange(9, 17)))
            return when (field[0]) {
                REPLY -> Reply(target)
                // A well-formed reaction field with unaccepted text reads as Nothing, not null.
                REACTION -> if (ReactionList.accepts(text)) Reaction(target) else Nothing
                else -> null
            }
        }

        /**
         * The mark of a verified, non-public message of [group] that is not
         * itself silent; null otherwise.
         */
        fun target(m: Message, group: String?): Target? =
            m.mark.takeIf {
                // A null group never matches. Messages with no about, or replies, qualify;
                // reactions and Nothing do not.
                group != null && !m.public && m.verified && m.group == group &&
                    m.about?.isSilent != true
            }

        /** The first message per target key. */
        fun targets(rows: Iterable<Message>, group: String?): Map<String, Message> {
            val out = HashMap<String, Message>()
            for (m in rows) {
                val t = target(m, group) ?: continue
                // Earlier rows win, so iteration order decides which message a key keeps.
                out.putIfAbsent(t.key, m)
            }
            return out
        }
    }

    val field: ByteArray?
        get() = when (this) {
            is Reply -> byteArrayOf(REPLY) + Hex.decode(target.id) + Hex.decode(target.mark)
            is Reaction -> byteArrayOf(REACTION) + Hex.decode(target.id) + Hex.decode(target.mark)
            // Nothing writes no field, and reading a missing field gives null rather than Nothing.
            Nothing -> null
        }
}
