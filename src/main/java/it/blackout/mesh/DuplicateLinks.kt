package it.blackout.mesh

/** Which of two Wi-Fi links to the same peer at one address stays: the Bluetooth rule for twins. */
object DuplicateLinks {
    /** Whether the new link replaces the current one; [apartMs] is how much later it came. */
    fun keepNew(me: String, peer: String, newDialed: Boolean, oldDialed: Boolean, apartMs: Long): Boolean =
        BleProtocol.twin(me, peer, newDialed, oldDialed, apartMs, sameDevice = true) == BleProtocol.Twin.CLOSE_OLD
}
