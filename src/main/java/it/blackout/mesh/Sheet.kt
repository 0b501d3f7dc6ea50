/*
 * Encodes which sheet is open as text and decodes it back. save writes a tag line, then one line
 * per field for sheets that carry data. restore splits on newlines, picks the case by the first
 * line and reads the fields by position. The two must agree on tags and field order, and both
 * return null when there is nothing to store or rebuild.
 */
package it.blackout.mesh

/** A sheet shown over the main screen. [Companion.save] and [Companion.restore]
 *  turn it into a newline-separated string and back. */
sealed class Sheet {
    object Invite : Sheet()
    object NewGroup : Sheet()
    object AddPlace : Sheet()
    object Radio : Sheet()
    object Practice : Sheet()
    object Quiet : Sheet()
    data class Person(val id: String) : Sheet()
    object Vouch : Sheet()
    object Joins : Sheet()
    object Security : Sheet()
    data class Check(val id: String) : Sheet()
    object Timer : Sheet()
    object Groups : Sheet()
    object Settings : Sheet()
    data class Journey(val id: String) : Sheet()
    data class Finder(val id: String) : Sheet()
    data class HelpDetails(val group: String?) : Sheet()
    data class SendPhoto(val jpeg: ByteArray) : Sheet()
    data class ViewPhoto(val jpeg: ByteArray) : Sheet()
    data class Find(val title: String, val spot: Spot, val ts: Long) : Sheet()

    companion object {
        /**
         * A null accuracy or group is written as an empty line so that later fields keep their
         * positions.
         */
        fun save(s: Sheet): String? = when (s) {
            is Invite -> "invite"
            is Vouch -> "vouch"
            is Joins -> "joins"
            is Quiet -> "quiet"
            is Timer -> "timer"
            is Check -> "check\n${s.id}"
            is Person -> "person\n${s.id}"
            is Journey -> "journey\n${s.id}"
            is Finder -> "finder\n${s.id}"
            is HelpDetails -> "help\n${s.group ?: ""}"
            is Find -> "find\n${s.title}\n${s.spot.lat}\n${s.spot.lon}\n${s.spot.accuracy ?: ""}\n${s.ts}"
            is Security -> "security"
            is Groups -> "groups"
            is NewGroup -> "newgroup"
            is AddPlace -> "addplace"
            is Radio -> "radio"
            is Practice -> "practice"
            is Settings -> "settings"
            // Photo sheets are not saved.
            is SendPhoto, is ViewPhoto -> null
        }

        fun restore(t: String): Sheet? {
            val p = t.split("\n")
            // Unknown tags give null, and tags that carry an id give null when the second line is
            // missing.
            return when (p[0]) {
                "invite" -> Invite
                "groups" -> Groups
                "settings" -> Settings
                "radio" -> Radio
                "newgroup" -> NewGroup
                "addplace" -> AddPlace
                "practice" -> Practice
                "vouch" -> Vouch
                "joins" -> Joins
                "security" -> Security
                "timer" -> Timer
                "quiet" -> Quiet
                "person" -> p.getOrNull(1)?.let { Person(it) }
                "check" -> p.getOrNull(1)?.let { Check(it) }
                "journey" -> p.getOrNull(1)?.let { Journey(it) }
                "finder" -> p.getOrNull(1)?.let { Finder(it) }
                // An empty group line means no group.
                "help" -> HelpDetails(p.getOrNull(1)?.takeIf { it.isNotEmpty() })
                "find" -> try {
                    // Fields are read in the order save wrote them. For example,
                    // "find\nTent\n45.5\n9.2\n\n1700" gives a null accuracy from the empty line
                    // and a ts of 1700. A missing line or a number that cannot be parsed throws,
                    // and the catch below turns that into null.
                    Find(p[1], Spot(p[2].toDouble(), p[3].toDouble(), p[4].toIntOrNull()), p[5].toLong())
                } catch (_: Throwable) {
                    // Malformed or truncated entry: nothing to restore.
                    null
                }

                else -> null
            }
        }
    }
}
