package it.blackout.mesh

/**
 * What the Quick Settings tile does on a tap, and whether a received SOS is refused,
 * given the app lock and the device lock.
 */
object LockedSafe {

    enum class Tap { OPEN_APP, UNLOCK_FIRST, SEND }

    /** What a tap on the tile does right now. */
    fun tile(ready: Boolean, appLock: Boolean, locked: Boolean): Tap = when {
        // Not ready or app lock takes precedence over the device lock.
        !ready || appLock -> Tap.OPEN_APP
        // Only reached when ready and unlocked in the app.
        locked -> Tap.UNLOCK_FIRST
        else -> Tap.SEND
    }

    /** The app lock always refuses; below API 31 a locked device refuses too. */
    fun receiverRefuses(sdk: Int, appLock: Boolean, deviceLocked: Boolean): Boolean =
        appLock || !buttonSends(sdk) && deviceLocked

    /** Whether a bare button press may send: from API 31 on. */
    fun buttonSends(sdk: Int): Boolean = sdk >= 31
}
