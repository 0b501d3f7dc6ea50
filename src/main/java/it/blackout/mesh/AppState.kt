/*
 * Holds the UI's observable state, seeded on construction from the "mesh" preferences and from
 * Groups, AppLock, HighRisk and FinderPrefs. save and restore carry only tab, everyone, placesMap,
 * sheet, drafts and introPermissions through a Bundle. Every other field is reread on construction
 * or set by callers. Within this class, only setShareLocation writes back to preferences.
 */
package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.edit

/** Everything the UI needs. */
class AppState(
    a: ComponentActivity,
) {
    private val prefs: SharedPreferences = a.getSharedPreferences("mesh", Context.MODE_PRIVATE)
    var tick by mutableIntStateOf(0)
    var group by mutableStateOf(Groups.current(a))
    /**
     * AppLock.due skips the lock when the app is reopened within its grace window, unless
     * high-risk mode is on.
     */
    var locked by mutableStateOf(AppLock.due(a))
    var lockOn by mutableStateOf(AppLock.enabled(a))
    var highRisk by mutableStateOf(HighRisk.on(a))
    var checkEnded by mutableStateOf<CheckEnded?>(null)

    var waitingSafe by mutableStateOf(false)

    var name by mutableStateOf(prefs.getString("name", "") ?: "")

    var invite by mutableStateOf<SavedGroup?>(null)

    /** Persisted in prefs by [setShareLocation]. */
    var shareLocation by mutableStateOf(prefs.getBoolean("shareLocation", false))

    /** Whether this device is findable. */
    var findable by mutableStateOf(FinderPrefs.findable(a))

    var permissionsMissing by mutableStateOf(false)
    var locationMissing by mutableStateOf(false)
    var bluetoothOff by mutableStateOf(false)
    var locationOff by mutableStateOf(false)

    var notificationsOff by mutableStateOf(false)

    var introPermissions by mutableStateOf(false)

    var tab by mutableIntStateOf(0)
    var moderated by mutableIntStateOf(0)
    var sheet by mutableStateOf<Sheet?>(null)
    var everyone by mutableStateOf(false)
    var placesMap by mutableStateOf(false)

    var replying by mutableStateOf<Pair<String, String>?>(null)
    val drafts: SnapshotStateMap<String, String> = mutableStateMapOf<String, String>()

    var banner by mutableStateOf<Notifier.Alert?>(null)

    var askHelp by mutableStateOf(false)

    /**
     * helpGroup is a plain field rather than Compose state, so changing it triggers no
     * recomposition.
     */
    var helpGroup: String? = null

    var tileHowTo by mutableStateOf(false)

    fun setShareLocation(
        c: ComponentActivity,
        on: Boolean,
    ) {
        shareLocation = on
        // This writes to the same "mesh" file that the prefs field reads, so shareLocation is
        // seeded from it on the next construction.
        c.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit { putBoolean("shareLocation", on) }
    }

    fun save(b: Bundle) {
        b.putInt("tab", tab)
        b.putBoolean("everyone", everyone)
        b.putBoolean("placesMap", placesMap)
        // A null sheet stores no string, and restore then yields null.
        b.putString("sheet", sheet?.let { Sheet.save(it) })
        // drafts are stored flattened as key, value, key, value, ...
        b.putStringArrayList(
            "drafts",
            drafts.entries.flatMapTo(ArrayList()) { listOf(it.key, it.value) },
        )
        b.putBoolean("introPermissions", introPermissions)
    }

    fun restore(b: Bundle) {
        // Missing keys read back as 0 or false, so a bundle without these entries resets them.
        tab = b.getInt("tab")
        everyone = b.getBoolean("everyone")
        placesMap = b.getBoolean("placesMap")
        sheet = b.getString("sheet")?.let { Sheet.restore(it) }
        // For drafts {a=hi, b=yo}, save writes [a, hi, b, yo], and chunked(2) rebuilds [a, hi] and
        // [b, yo]. An unpaired trailing element is dropped by the size check. Restored entries are
        // added to any existing drafts without clearing them.
        b
            .getStringArrayList("drafts")
            ?.chunked(2)
            ?.forEach { p -> if (p.size == 2) drafts[p[0]] = p[1] }
        introPermissions = b.getBoolean("introPermissions")
    }
}
