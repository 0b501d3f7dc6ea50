package it.blackout.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles the quiet alarm when it goes off. */
class QuietAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // With the engine stopped, the alarms are cancelled rather than handled.
        if (MeshEngine.stopped) { QuietAlarms.cancel(c); return }
        val alarms = QuietAlarms.read(i)
        // goAsync keeps the broadcast alive while the thread works; the finally block always
        // finishes it, even after an exception.
        val pending = goAsync()
        Thread {
            try {
                if (Groups.code(c) == null) {
                    // Tell an app without saved groups from a store that can't be read right now:
                    // AGAIN arms the alarm again instead of cancelling it.
                    val stored = c.getSharedPreferences("vault", Context.MODE_PRIVATE).contains("groups")
                    // An empty store counts as readable; only a stored value that can't be read
                    // counts as not decrypted.
                    val decrypted = !stored || Vault.get(c, "groups") != null
                    when (QuietRang.gate(false, stored, decrypted)) {
                        QuietRang.Gate.AGAIN -> {
                            DebugTools.log("quiet: the alarm rang, the saved groups can't be read right now: armed again")
                            QuietAlarms(c).again(QuietRang.again(alarms, MeshEngine.quietNow()))
                        }
                        else -> QuietAlarms.cancel(c)
                    }
                    return@Thread
                }
                QuietAlarms.setUp(c)
                // The running engine's output is used when there is one, otherwise the alarms
                // themselves.
                val out: QuietOut = MeshEngine.quietOut ?: QuietAlarms(c)
                val armed = MeshEngine.quietAlarmRang(c, alarms, out)
                // With no router running, the next alarms are armed here.
                if (MeshEngine.router == null) {
                    if (armed != null) out.arm(armed)
                    else QuietAlarms(c).again(QuietRang.again(alarms, MeshEngine.quietNow()))
                }
            } catch (e: Exception) {
                DebugTools.log("quiet: alarm failed: $e")
            } finally { pending.finish() }
        }.start()
    }
}
