package it.blackout.mesh

object AnswerGroup {
    /**
     * A missing or empty group answers to no group; a saved group answers to
     * itself; a moved group answers to where it went if that is saved;
     * anything else is gone.
     */
    fun of(asked: String?, isSaved: (String) -> Boolean, movedTo: (String) -> String?): AnswerTo = when {
        asked == null || asked.isEmpty() -> AnswerTo.Group(null)
        isSaved(asked) -> AnswerTo.Group(asked)
        else -> movedTo(asked)?.takeIf(isSaved)?.let { AnswerTo.Group(it) } ?: AnswerTo.Gone
    }
}
