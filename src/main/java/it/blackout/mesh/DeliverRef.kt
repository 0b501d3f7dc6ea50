package it.blackout.mesh

/**
 * Lets onDeliver be passed as a function that takes a packet.
 */
internal class DeliverRef(private val receiver: it.blackout.mesh.MeshEngine) : (it.blackout.mesh.Packet) -> kotlin.Unit {
    override fun invoke(p1: it.blackout.mesh.Packet): kotlin.Unit = receiver.onDeliver(p1)

}
