package it.blackout.mesh

/**
 * How long messages stay.
 *
 * It is not a security boundary. Anyone in the group can copy a message
 * with a camera, and a changed app can ignore the timer altogether.
 */
object GroupTimer {

    /** The smallest real setting. A shorter value read from a field is
     *  raised to this. */
    const val FLOOR = 5 * 60

    /** One week, the longest setting. */
    const val MAX = 7 * 24 * 60 * 60

    /**
     * One type byte followed by four bytes of seconds.
     */
    const val SIZE = 5

    /** The settings the admin can pick from. */
    val CHOICES = listOf(3_600, 28_800, 86_400, 604_800)

    /** The first byte of the timer field. */
    const val TYPE: Byte = 0x03

    const val TAKES_HELP = "This includes \"I need help\" calls and the positions sent with them."

    /** The longest timer that still counts as brief. */
    const val BRIEF_MAX = 24 * 60 * 60

    /** 0 and anything above MAX mean no timer. Anything shorter than FLOOR
     *  is raised to it. */
    fun read(raw: Long): Int = if (raw == 0L || raw > MAX) 0 else maxOf(raw, FLOOR.toLong()).toInt()

    /** Reads the timer field: the type byte, then the seconds as four
     *  big-endian bytes. Anything else gives null. */
    fun read(field: ByteArray?): Int? {
        // A malformed field gives null, which callers can tell apart from 0, meaning no timer.
        if (field == null || field.size != SIZE || field[0] != TYPE) return null
        var raw = 0L
        // `and 0xFF` reads each byte as unsigned. Example: 03 00 00 0E 10 gives 0x0E10 = 3,600. 03
        // 00 00 00 3C gives 60, which is raised to 300. Four bytes top out at 4,294,967,295, which
        // fits a Long, and anything above MAX reads as 0.
        for (i in 1 until SIZE) raw = (raw shl 8) or (field[i].toLong() and 0xFFL)
        return read(raw)
    }

    fun field(seconds: Int): ByteArray {
        // A negative value is written as 0. Nothing is clamped to FLOOR or MAX here. read() does
        // that on the other side.
        val s = seconds.coerceAtLeast(0).toLong()
        return byteArrayOf(
            TYPE,
            (s ushr 24).toByte(),
            (s ushr 16).toByte(),
            (s ushr 8).toByte(),
            s.toByte(),
        )
    }

    /** Whether a timer is set and no longer than a day. */
    fun brief(seconds: Int?) = seconds in 1..BRIEF_MAX

    /** Who to name in a report: nobody while the timer is brief. */
    fun reported(subject: String, seconds: Int?): String =
        if (brief(seconds)) "Someone" else subject

    /** "1 minute" and not "1 minutes". The duration in the largest unit it
     *  divides into evenly, else in whole minutes. */
    fun label(seconds: Int): String {
        fun n(value: Int, unit: String): String =
            "$value $unit" + if (value == 1) "" else "s"
        // The largest unit is tried first. 1,209,600 gives "2 weeks", 90,000 gives "25 hours",
        // 5,400 gives "90 minutes", and under 60 gives "1 minute".
        return when {
            seconds % 604_800 == 0 -> n(seconds / 604_800, "week")
            seconds % (24 * 60 * 60) == 0 -> n(seconds / (24 * 60 * 60), "day")
            seconds % 3_600 == 0 -> n(seconds / 3_600, "hour")
            else -> n((seconds / 60).coerceAtLeast(1), "minute")
        }
    }

    /** The notice a message carries when the timer changes. */
    fun notice(seconds: Int): String =
        if (seconds == 0)
            "⏱ The timer is off. Messages disappear after 1 to 2 weeks."
        else "⏱ Messages here are now deleted ${label(seconds)} after they arrive, " +
            "on phones with the latest DarkProof. Older versions keep them 1 to 2 weeks."

    /**
     * The line shown in a chat. In high-risk mode without a timer of a day
     * or less, it says the high-risk rule instead.
     */
    fun chatLine(
        seconds: Int?,
        highRisk: Boolean = false,
        device: String = "phone",
    ): String {
        val on = seconds != null && seconds > 0
        // A set timer of at most 86,400 (BRIEF_MAX) keeps its own line. Off, unknown or longer
        // shows the high-risk rule.
        if (highRisk && !(on && seconds <= BRIEF_MAX))
            return "High-risk mode: they leave this $device 1 day after they arrive."
        if (!on) return "They disappear after 1 to 2 weeks."
        return "This $device deletes them ${label(seconds)} after they arrive. So do phones on the latest DarkProof."
    }

    /** The timer line of the security sheet. */
    fun securityLine(seconds: Int?, by: String?, highRisk: Boolean, device: String = "phone"): String {
        // High-risk mode adds what this device does, unless the timer is
        // already a day or less.
        val pad = if (!highRisk) ""
            else " On this $device, 1 day after they arrive."
        // null means not received yet, which is different from 0, meaning off.
        if (seconds == null)
            return "Not known yet. Until an admin's key brings it, this $device keeps messages 1 to 2 weeks." + pad
        if (seconds <= 0)
            // In high-risk mode a full stop joins the pad: "After 1 to 2 weeks. On this phone, 1
            // day after they arrive."
            return "After 1 to 2 weeks" + if (highRisk) ".$pad" else pad
        val base = "After ${label(seconds)}${by?.let { ", set by $it" } ?: ""}"
        // Timers of a day or less already meet high-risk mode, so no pad is added.
        return if (highRisk && seconds > BRIEF_MAX) "$base.$pad" else base
    }

    /** What appears when somebody changes the timer. */
    fun changeLine(seconds: Int, who: String?): String {
        // With no name, the line states the new setting without saying who changed it.
        val by = who ?: return if (seconds == 0)
            "The timer is off. Messages disappear after 1 to 2 weeks."
            else "Messages disappear after ${label(seconds)}"
        return if (seconds == 0)
            "$by switched the timer off. Messages disappear after 1 to 2 weeks."
        else "$by set messages to disappear after ${label(seconds)}"
    }

    /** The timer line in the sheet. */
    fun sheetLine(seconds: Int?, device: String = "phone"): String {
        if (seconds == null)
            return "Not known on this $device yet. Until an admin's key brings it, messages stay 1 to 2 weeks."
        return if (seconds > 0)
            "This $device deletes messages ${label(seconds)} after they arrive. So do phones on the latest DarkProof."
        else "Messages disappear after 1 to 2 weeks."
    }

    fun explainer(seconds: Int): String {
        val time = label(seconds)
        return "Each phone deletes a message $time after it reaches it. A phone that was away gets it later and deletes it $time after that. Phones need the latest DarkProof for this. Anyone in the group can still copy or photograph a message, and a changed app can keep everything."
    }
}
