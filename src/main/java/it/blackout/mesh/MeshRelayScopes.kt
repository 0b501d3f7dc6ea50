package it.blackout.mesh

/**
 * Lets relayScopes on one MeshEngine be passed as a function value.
 */
internal class MeshRelayScopes(private val receiver: it.blackout.mesh.MeshEngine) : () -> List<NostrLink.Scope> {
    override fun invoke(): kotlin.collections.List<it.blackout.mesh.NostrLink.Scope> = receiver.relayScopes()

}
