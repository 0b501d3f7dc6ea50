package it.blackout.mesh

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Quick settings tile that opens the app with the HELP action. */
class HelpTile : TileService() {
    /**
     * The tile is set inactive each time it shows; it only launches the app.
     */
    override fun onStartListening() { qsTile?.run { state = Tile.STATE_INACTIVE; updateTile() } }
    override fun onClick() {
        openApp(Actions.intent(this, Actions.HELP))
    }
}
