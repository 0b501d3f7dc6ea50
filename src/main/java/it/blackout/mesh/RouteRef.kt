package it.blackout.mesh

/**
 * Arguments keep their order: the string goes first, then the packet.
 */
internal class RouteRef(private val receiver: it.blackout.mesh.MeshEngine) : (kotlin.String, it.blackout.mesh.Packet) -> kotlin.Unit {
    override fun invoke(p1: kotlin.String, p2: it.blackout.mesh.Packet): kotlin.Unit = receiver.route(p1, p2)

}
