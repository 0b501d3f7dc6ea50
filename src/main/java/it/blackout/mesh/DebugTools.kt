package it.blackout.mesh

import android.content.Context
import android.content.Intent

/**
 * Every member is a no-op, null or false constant.
 */
object DebugTools {
    const val ahead   = 0L
    const val finderTrial = false
    const val finderLine = false

    fun log(s: String) {
    }

    fun noteCode(code: String?) {
    }

    fun relays(c: Context): List<String>? = null

    fun debugIntent(c: Context, i: Intent) {
    }
}
