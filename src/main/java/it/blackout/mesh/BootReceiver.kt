/*
 * Restarts MeshService after boot or an app update, but only when Groups.code returns non-null and
 * the "stopped" preference is unset or false.
 */
package it.blackout.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action != Intent.ACTION_BOOT_COMPLETED && i.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val p = c.getSharedPreferences("mesh", 0)
        // A missing "stopped" flag reads as false, so a fresh install with a code still starts.
        if (Groups.code(c) != null && !p.getBoolean("stopped", false)) MeshService.start(c)
    }
}
