package it.blackout.mesh

/**
 * Behaves the same as InternetNotifyUi, bound to its own MeshEngine.
 */
internal class WifiNotifyUi(private val receiver: it.blackout.mesh.MeshEngine) : () -> Unit {
    override fun invoke(): kotlin.Unit {
        receiver.notifyUi()
    }

}
