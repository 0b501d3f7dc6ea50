package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences

/**
 * Steps already taken on this device, remembered so none of them is offered again.
 */
object Ready {

    const val INVITE = "invite"

    const val TILE = "tile"

    const val PRACTICE = "practice"

    const val HIDDEN = "hidden"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("ready", Context.MODE_PRIVATE)

    fun done(c: Context, step: String): Boolean = prefs(c).getBoolean(step, false)

    fun mark(c: Context, step: String) {
        if (!done(c, step)) prefs(c).edit().putBoolean(step, true).apply()
    }
}
