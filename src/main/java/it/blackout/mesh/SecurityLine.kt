package it.blackout.mesh

/** One line of the security summary: an icon, a title and its text.
 *
 * @property ok whether this line reads as fine; by default, when it is not flagged.
 * @property button a button to put beside the line, or null.
 */
class SecurityLine(
    val key: String,
    val icon: Int,
    val title: String,
    val text: String,
    val flagged: Boolean = false,
    val button: String? = null,
    val ok: Boolean = !flagged,
    /** Said in full when the sentence above is not enough. */
    val explain: String? = null,
)
