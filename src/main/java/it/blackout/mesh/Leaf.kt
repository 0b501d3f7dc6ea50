package it.blackout.mesh

/** A message key's place in an epoch: its index and counter. */
class Leaf(
    val epoch: Keyring.Epoch,
    val index: Int,
    val counter: Int,
) {
    fun forget() {
        // This does nothing when the epoch has no message keys.
        epoch.messageKeys?.forget(index, counter)
    }
}
