package it.blackout.mesh

/**
 * Returns exactly what packetKey gives for the same string.
 */
internal class InternetPacketKey(private val receiver: it.blackout.mesh.MeshEngine) : (kotlin.String) -> kotlin.String {
    override fun invoke(p1: kotlin.String): kotlin.String = receiver.packetKey(p1)

}
