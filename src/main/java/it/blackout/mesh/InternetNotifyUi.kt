package it.blackout.mesh

/**
 * Passes the notifyUi call on to MeshEngine; the function value returns nothing.
 */
internal class InternetNotifyUi(private val receiver: it.blackout.mesh.MeshEngine) : () -> Unit {
    override fun invoke(): kotlin.Unit {
        receiver.notifyUi()
    }

}
