package it.blackout.mesh

import android.content.Context
import android.content.Intent

/**
 * Quick actions, launched through the [ALIAS] component with CLEAR_TOP and
 * SINGLE_TOP, so an open instance is reused instead of stacking a new one.
 */
object Actions {
    const val ALIAS = "it.blackout.mesh.QuickActions"

    const val HELP = "it.darkproof.mesh.action.HELP"
    const val PEOPLE = "it.darkproof.mesh.action.PEOPLE"
    const val SAFE = "it.darkproof.mesh.action.SAFE"
    const val CHAT = "it.darkproof.mesh.action.CHAT"
    const val QUIET = "it.darkproof.mesh.action.QUIET"

    const val EXTRA_GROUP = "group"

    /** Bound to our own component, so the intent never resolves outside the app. */
    fun intent(c: Context, action: String, group: String? = null): Intent =
        Intent().setClassName(c, ALIAS).setAction(action).apply {
            // Without a group the extra is absent, not set to null.
            if (group != null) putExtra(EXTRA_GROUP, group)
            // CLEAR_TOP finishes activities above an existing instance; SINGLE_TOP hands it the
            // intent instead of recreating it.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
}
