package it.blackout.mesh

/** What a row carries beside its content: the quote, reactions, callbacks and per-row flags. */
internal class RowExtras(

    /** The quoted line this row replies to, if any. */
    val quote: QuoteLine?,

    /** The row's reaction chips. */
    val chips: List<Reactions.Chip>,

    /** Whether a reaction can attach to this row. */
    val canAnswer: Boolean,

    val flash: Boolean,

    val react: (String) -> Unit,
    val reply: () -> Unit,
    val jump: (String) -> Unit,
    val journey: () -> Unit,

    val finder: Boolean = false,

    val keepsClock: Boolean = false,

    val alertsOff: Boolean = false,

    )
