package it.blackout.mesh

import android.content.Context
import android.content.Intent

/**
 * Every member is a no-op, null or false constant, but [relays].
 */
object DebugTools {
    const val ahead   = 0L
    const val finderTrial = false
    const val finderLine = false

    fun log(s: String) {
    }

    fun noteCode(code: String?) {
    }

    /** The relays named by the system property "mesh.relays" (comma-separated), else null: the app's own. */
    fun relays(c: Context): List<String>? =
        System.getProperty("mesh.relays")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.ifEmpty { null }

    fun debugIntent(c: Context, i: Intent) {
    }
}
