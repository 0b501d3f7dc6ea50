package it.blackout.mesh

/**
 * Orders by ts ascending; equal timestamps compare as 0, so ties are neither above nor below.
 */
class MessageTsComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message) = compareValues(a.ts, b.ts)
}
