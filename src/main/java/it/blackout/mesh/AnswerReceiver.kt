package it.blackout.mesh

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

/** Answers "I'm safe" from a notification action. */
class AnswerReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // goAsync keeps the broadcast alive past onReceive, so every path must call finish.
        val late = goAsync()
        val id = i.getIntExtra(NOTIFICATION, 0)
        // If no KeyguardManager is available, the device counts as locked.
        val locked = c.getSystemService(KeyguardManager::class.java)?.isDeviceLocked ?: true
        if (LockedSafe.receiverRefuses(Build.VERSION.SDK_INT, AppLock.enabled(c), locked)) {
            Toast.makeText(c, "Open DarkProof and unlock it to say you're safe.", Toast.LENGTH_LONG).show()
            late.finish()
            return
        }
        QuickCheckIn.send(c, CheckIn.SAFE, i.getStringExtra("group")) { sent ->
            if (sent)
                c.getSystemService(NotificationManager::class.java)
                    .cancel(i.getStringExtra(TAG), id)
            late.finish()
        }
    }
    companion object {
        const val NOTIFICATION = "notification"
        const val TAG = "tag"
    }
}
