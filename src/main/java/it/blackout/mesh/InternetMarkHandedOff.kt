package it.blackout.mesh

/** Marks the packet as handed off, using the default link. */
internal class InternetMarkHandedOff(private val receiver: it.blackout.mesh.MeshEngine) : (kotlin.String) -> kotlin.Unit {
    /**
     * Passes the string to markHandedOff unchanged; nothing is returned.
     */
    override fun invoke(p1: kotlin.String): kotlin.Unit = receiver.markHandedOff(p1)

}
