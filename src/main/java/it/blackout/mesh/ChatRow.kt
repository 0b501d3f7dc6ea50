package it.blackout.mesh

/** A row in the conversation list. */
sealed class ChatRow(val key: String) {
    /** One message and whether it starts a run. */
    class Msg(val m: Message, val firstOfRun: Boolean, key: String) : ChatRow(key)
    /** A day divider. */
    class Day(val label: String, key: String) : ChatRow(key)
    /** A line about something that happened in the conversation. */
    class Event(val text: String, key: String) : ChatRow(key)
}
