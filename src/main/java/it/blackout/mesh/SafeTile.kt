package it.blackout.mesh

import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast

/**
 * Quick Settings tile that sends "I'm safe" to the current group with one tap.
 */
class SafeTile : TileService() {

    override fun onTileAdded() {
        Ready.mark(this, Ready.TILE)
    }

    override fun onStartListening() {
        Ready.mark(this, Ready.TILE)
        // qsTile is null while the tile isn't bound, leaving nothing to update.
        val tile = qsTile ?: return
        // Every listen resets the tile, clearing the active state and "Sent" subtitle a previous
        // send left.
        tile.state = Tile.STATE_INACTIVE
        // The subtitle names the current group, but stays empty while the app lock is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Tile.subtitle exists only from API 29.
            tile.subtitle = when {
                AppLock.enabled(this) -> null
                else -> Groups.current(this)?.name
            }
        }
        tile.updateTile()
    }

    override fun onClick() {
        when (LockedSafe.tile(QuickCheckIn.ready(this), AppLock.enabled(this), isLocked())) {

            LockedSafe.Tap.OPEN_APP -> openApp(Intent(this, MainActivity::class.java))

            // On a locked device the send waits until the user unlocks.
            LockedSafe.Tap.UNLOCK_FIRST -> unlockAndRun { sendSafe() }

            LockedSafe.Tap.SEND -> sendSafe()
        }
    }

    private fun sendSafe() {
        QuickCheckIn.send(this, CheckIn.SAFE)

        // The send above happens even when the tile is gone; only the display update is skipped.
        qsTile?.apply {
            state = Tile.STATE_ACTIVE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) subtitle = "Sent"
            updateTile()
        }
        val name = Groups.current(this)?.name ?: "your group"
        Toast.makeText(this, "Sending “I'm safe” to $name", Toast.LENGTH_SHORT).show()
    }

}
