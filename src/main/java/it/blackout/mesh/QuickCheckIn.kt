package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Sending a check-in without opening the app. */
object QuickCheckIn {

    /** Whether there is a group code to answer with. */
    fun ready(c: Context): Boolean =
        Groups.code(c) != null

    /**
     * Sends [check] to the group that [AnswerGroup] picks for [group]. If that group is gone,
     * nothing is sent and a toast says so. [done] gets whether the check-in was sent; once the
     * send has started it is called on a background thread.
     */
    fun send(c: Context, check: CheckIn, group: String? = null, done: (Boolean) -> Unit = {}) {
        // The thread outlives this call, so it holds the application context rather than c.
        val appContext = c.applicationContext
        val prefs = appContext.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        val name = prefs.getString("name", null)
        val code = Groups.code(appContext)
        // This early failure calls done on the caller's thread.
        if (name == null || code == null) { done(false); return }
        Thread {
            MeshEngine.start(appContext, name, code)
            val target = AnswerGroup.of(
                group,
                { Groups.find(appContext, it) != null },
                MeshEngine::movedCode,
            )
            if (target !is AnswerTo.Group) {
                // A toast needs a Looper thread; the worker thread has none, so the toast is
                // posted to the main one.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        appContext,
                        "Not sent: the group that asked isn't on this ${Here.device} " +
                            "any more. Open DarkProof to answer.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                done(false)
                return@Thread
            }
            var spot: Spot? = null
            if (prefs.getBoolean("shareLocation", false)) {
                // A failed location lookup is dropped: the check-in still goes out, without a
                // spot.
                spot = runCatching { Locator.lastKnown(appContext) }.getOrNull()
            }
            MeshEngine.send(check.text(batteryPercent(appContext), spot), group = target.code)
            MeshService.start(appContext)
            done(true)
        }.start()
    }

}
