package it.blackout.mesh

/**
 * at is a wall-clock time in milliseconds, compared with System.currentTimeMillis().
 */
data class QuietAlert(
    val id: String,
    val mark: String,
    val at: Long,
    val title: String,
    val body: String,
    val bannerTitle: String,
    val banner: String,
    val group: String,
    /** True for a reminder about your own clock. */
    val remind: Boolean,
    /** Whether a reminder carries the "I'm safe" action. */
    val safe: Boolean,
)
