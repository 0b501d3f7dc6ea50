/*
 * Holds the user-facing wording of the leave flow as constants and small builders that put the
 * group name, the device word ("phone" by default) and counts into the text.
 */
package it.blackout.mesh

object LeaveWords {
    const val TELLING_TITLE = "Telling your groups…"
    const val TELL_FIRST = "Tell my groups first"
    const val ERASE_NOW = "Erase now"
    const val LEAVE_NOW = "Leave now"
    const val LEAVE_WITHOUT_CHOOSING = "Leave without choosing"
    const val LEAVE_WITHOUT_TELLING = "Leave without telling"
    const val CHOOSE_TEXT = "Admins can let people in and remove people."
    const val WITHOUT_CHOOSING_WARNING = "Nobody will be able to let people in or remove anyone."
    const val WAITING_TEXT = "Waiting for a phone or relay to take the note."
    const val NOT_ALL = "Not everything could be erased"

    val NEVER = listOf(
        "their phones remove this one",
        "removed from the group",
        "your messages are deleted from their phones",
        "was told to remove",
    )

    fun sheetTitle(group: String) = "Leave $group?"
    /**
     * The three sentences are joined with trailing spaces, so the result reads as one paragraph.
     */
    fun sheetText(device: String = "phone") =
        "This $device forgets the group, its messages and its keys. " +
        "A note asks the group's admins to remove you and change the key. " +
        "To come back you need a new invite."

    fun leaveButton(group: String) = "Leave $group"
    fun cantTell(group: String, device: String = "phone") =
        "This $device isn't let in, so $group can't be told."

    fun chooseTitle(group: String) = "Who runs $group after you?"
    fun cantHandOver(device: String = "phone") =
        "This $device can't hand over now: it doesn't have every member's keys."

    fun waitingTitle(group: String) = "Telling $group…"
    /**
     * Only an explicit false adds the note-still-pending wording; null and true both give the
     * short line.
     */
    fun left(group: String, noteLeft: Boolean?, device: String = "phone") =
        if (noteLeft == false) "You left $group. The note didn't leave this $device in time. " +
            "It goes when a phone comes into reach."
        else "You left $group"

    fun tellFirstSub(device: String = "phone") =
        "Asks their admins' phones to remove this $device and change the key"

    fun empty(device: String = "phone") = "DarkProof is empty on this $device"
    fun notAllLine(device: String = "phone") =
        "Delete DarkProof from this $device to remove the rest."

    /**
     * Null when there were no groups; otherwise reports whether notes were sent and how many left:
     * sent 3, left 1 gives "2 of 3 notes didn't leave this phone in time.", and left at or above
     * sent counts as all gone.
     */
    fun erased(groups: Int, sent: Int, left: Int, device: String = "phone"): String? {
        if (groups <= 0) return null
        if (sent <= 0) return "Your groups were not told."
        if (left >= sent) return if (sent == 1) "The note left this $device." else "The notes left this $device."
        // With one note sent and none left, the singular sentence is used rather than a count.
        return if (sent == 1) "The note didn't leave this $device in time."
            else "${sent - left} of $sent notes didn't leave this $device in time."
    }

    /**
     * waiting picks the wording for a member whose leave still awaits a key change.
     */
    fun line(name: String, waiting: Boolean) =
        if (waiting) "$name left. Waiting for an admin's phone to change the key."
        else "$name left the group"
}
