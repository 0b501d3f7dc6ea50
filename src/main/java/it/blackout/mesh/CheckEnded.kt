package it.blackout.mesh

/** What a check came back with. */
class CheckEnded(
    val id: String,
    val how: CheckedHow? = null,
    /** The problem found, if any. */
    val problem: PersonCode.Result? = null,
)
