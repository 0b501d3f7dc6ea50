package it.blackout.mesh

/**
 * Bound to NostrLink.Companion, not an engine; returns owns for the string.
 */
internal class OwnsRef(private val receiver: it.blackout.mesh.NostrLink.Companion) : (kotlin.String) -> kotlin.Boolean {
    override fun invoke(p1: kotlin.String): kotlin.Boolean = receiver.owns(p1)

}
