package it.blackout.mesh

/**
 * Lets onRaised be passed as a function that takes a packet.
 */
internal class RaisedRef(private val receiver: it.blackout.mesh.MeshEngine) : (it.blackout.mesh.Packet) -> kotlin.Unit {
    override fun invoke(p1: it.blackout.mesh.Packet): kotlin.Unit = receiver.onRaised(p1)

}
