package it.blackout.mesh

/** Where "I'm safe" goes. */
sealed interface AnswerTo {
    /**
     * code is nullable; a Group may be built without one.
     */
    data class Group(val code: String?) : AnswerTo
    /**
     * Gone carries no data.
     */
    object Gone : AnswerTo
}
