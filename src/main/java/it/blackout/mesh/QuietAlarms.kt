package it.blackout.mesh

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Delivers check-in clock alerts: an in-app banner while the app is on screen,
 * otherwise a notification, and keeps one alarm armed for the next clock.
 */
class QuietAlarms(c: Context) : QuietOut {

    private val appContext = c.applicationContext
    private val main = Handler(Looper.getMainLooper())

    override fun post(a: QuietAlert) {
        // Off screen goes straight to a notification; on screen is checked again on the main
        // thread, since it can change before the posted block runs.
        if (!Notifier.onScreen) {
            notify(a)
            return
        }
        main.post {
            val inApp = Notifier.inApp
            if (Notifier.onScreen && inApp != null) {
                // In the app: show a banner instead of a notification.
                inApp(Notifier.Alert(a.bannerTitle, a.banner, a.group, false, false, "quiet-${a.id}"))
            } else {
                notify(a)
            }
        }
    }

    private fun notify(a: QuietAlert) {
        if (Build.VERSION.SDK_INT >= 33 && appContext.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Notifications not permitted: nothing to show.
            return
        }
        val intent = Actions.intent(
            appContext,
            if (a.remind) Actions.QUIET else Actions.PEOPLE,
            a.group)
        // The request code is the alert id's hash, the same key as the notification, so re-posting
        // an alert replaces its tap intent.
        val tap = PendingIntent.getActivity(
            appContext, a.id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val n = Notification.Builder(appContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_schedule)
            .setContentTitle(a.title)
            .setContentText(a.body)
            .setStyle(Notification.BigTextStyle().bigText(a.body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setCategory(if (a.remind) Notification.CATEGORY_REMINDER
                                  else Notification.CATEGORY_STATUS)
            // Reminders expire after fifteen minutes, other alerts after twelve hours.
            .setTimeoutAfter(if (a.remind) 900_000L else 12 * 3_600_000L)
        if (a.remind && a.safe) {
            // "I'm safe" answers directly where the button can send, otherwise it opens the app.
            val action = if (LockedSafe.buttonSends(Build.VERSION.SDK_INT)) {
                PendingIntent.getBroadcast(
                    appContext, a.id.hashCode(),
                    Intent(appContext, AnswerReceiver::class.java)
                        .putExtra("group", a.group)
                        .putExtra(AnswerReceiver.NOTIFICATION, a.id.hashCode())
                        .putExtra(AnswerReceiver.TAG, TAG),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            } else {
                // The +1 keeps this apart from the tap intent, which for reminders has the same
                // action and would otherwise be overwritten.
                PendingIntent.getActivity(
                    appContext, a.id.hashCode() + 1,
                    Actions.intent(appContext, Actions.QUIET, a.group),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
            val button = Notification.Action.Builder(null, "I'm safe", action)
            if (Build.VERSION.SDK_INT >= 31) {
                // On 31 and later the answer needs the device unlocked first.
                button.setAuthenticationRequired(true)
            }
            n.addAction(button.build())
        }
        // Tag plus id hash is the key that take() and hideShowing() use to find this notification
        // again.
        appContext.getSystemService(NotificationManager::class.java)
            .notify(TAG, a.id.hashCode(), n.build())
    }

    override fun take(ids: Collection<String>) {
        if (ids.isEmpty()) return
        val nm = appContext.getSystemService(NotificationManager::class.java)
        // Cancelling must use the same tag and id hash that notify() posted with.
        for (id in ids) nm.cancel(TAG, id.hashCode())
    }

    override fun arm(coming: List<QuietAlert>) = set(coming, again = false)

    /** Re-arms the alarm, ringing no sooner than five minutes from now. */
    fun again(coming: List<QuietAlert>) = set(coming, again = true)

    private fun set(coming: List<QuietAlert>, again: Boolean) {
        // With no clocks left, the armed alarm is dropped rather than left to ring for nothing.
        if (coming.isEmpty()) {
            cancel(appContext)
            return
        }
        val alarm = appContext.getSystemService(AlarmManager::class.java) ?: return
        // The fixed request code keeps a single alarm, so re-arming replaces the earlier one
        // together with its packed alerts.
        val op = PendingIntent.getBroadcast(
            appContext, REQUEST, intent(appContext, coming),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val now = System.currentTimeMillis()
        val next = coming.minOf { it.at }
        // Ring a little ahead of the earliest clock's end.
        val at = ringAt(next - MeshEngine.quietAhead, now)
        // Re-arming never rings sooner than five minutes from now, even when the target is closer
        // or already past.
        val fire = if (again) maxOf(at, now + 300_000L) else at
        // Allowed while idle so it still rings in Doze; the time is not exact.
        alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, op)
    }

    /**
     * From further out than [STEP_MS] the alarm rings halfway to the target,
     * so it gets re-armed closer to the end; inside that window it rings at
     * the target itself.
     */
    private fun ringAt(target: Long, now: Long): Long {
        // Example: with 600000 ms left it rings after 300000, then with 150000 left it rings at
        // the target. A target already past comes back unchanged.
        val left = target - now
        return if (left > STEP_MS) now + left / 2 else target
    }

    companion object {
        const val TAG = "quiet"
        const val CHANNEL = "clocks"

        /** Distance to the target, in milliseconds, beyond which the alarm rings halfway. */
        const val STEP_MS = 240_000L

        private const val REQUEST = 7701
        private const val EXTRA = "quiet"

        /** Creates the notification channel and installs the engine's output if none is set. */
        fun setUp(c: Context) {
            val nm = c.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(
                CHANNEL, "Check-in clocks", NotificationManager.IMPORTANCE_HIGH))
            if (MeshEngine.quietOut == null) MeshEngine.quietOut = QuietAlarms(c)
        }

        /** Flattens the alerts into ten strings each, for an intent extra. */
        fun pack(list: List<QuietAlert>): Array<String> = list.flatMap {
            // The order here must match the indices read in unpack().
            listOf(it.id, it.mark, it.at.toString(), it.title, it.body,
                it.bannerTitle, it.banner, it.group,
                if (it.remind) "1" else "0", if (it.safe) "1" else "0")
        }.toTypedArray()

        /**
         * Null reads as empty; a short trailing chunk or a non-numeric time drops that alert.
         */
        fun unpack(s: Array<String>?): List<QuietAlert> = (s ?: emptyArray()).toList()
            .chunked(10)
            .mapNotNull { c ->
                if (c.size != 10) return@mapNotNull null
                QuietAlert(
                    id = c[0], mark = c[1],
                    at = c[2].toLongOrNull() ?: return@mapNotNull null,
                    title = c[3], body = c[4],
                    bannerTitle = c[5], banner = c[6], group = c[7],
                    remind = c[8] == "1", safe = c[9] == "1",
                )
            }

        fun intent(c: Context, list: List<QuietAlert>) =
            Intent(c, QuietAlarmReceiver::class.java)
                .putExtra(EXTRA, pack(list))

        fun read(i: Intent): List<QuietAlert> = unpack(i.getStringArrayExtra(EXTRA))

        fun cancel(c: Context) {
            val alarm = c.getSystemService(AlarmManager::class.java) ?: return
            // Extras are not part of PendingIntent matching, so a bare intent finds the armed one;
            // if none is armed there is nothing to cancel.
            val op = PendingIntent.getBroadcast(
                c, REQUEST, Intent(c, QuietAlarmReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                ?: return
            alarm.cancel(op)
            // Cancelling the PendingIntent too makes a later FLAG_NO_CREATE lookup return null.
            op.cancel()
        }

        /**
         * Replaces the text of the clock notifications still showing with a
         * generic line, keeping their tap target, category and remaining timeout.
         */
        fun hideShowing(c: Context) {
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            val now = System.currentTimeMillis()
            // A failure listing notifications counts as none showing.
            val all = runCatching { nm.activeNotifications }.getOrNull().orEmpty()
            for (sbn in all) {
                if (sbn.tag != TAG) continue
                val n = sbn.notification
                val text = when (n.category) {
                    Notification.CATEGORY_REMINDER ->
                        QuietWords.REMIND_HIDDEN
                    else -> QuietWords.HIDDEN_BODY
                }
                val b = Notification.Builder(c, CHANNEL)
                    .setSmallIcon(R.drawable.ic_schedule)
                    .setContentTitle(QuietWords.HIDDEN_TITLE)
                    .setContentText(text)
                    .setStyle(Notification.BigTextStyle().bigText(text))
                    .setContentIntent(n.contentIntent)
                    .setAutoCancel(true)
                    .setCategory(n.category)
                    .setOnlyAlertOnce(true)
                if (n.timeoutAfter > 0) {
                    // Example: a 900000 ms timeout posted 600000 ms ago keeps 300000; an overdue
                    // one gets 1000 ms.
                    b.setTimeoutAfter((n.timeoutAfter - (now - sbn.postTime)).coerceAtLeast(1_000L))
                }
                // The same tag and id replace the notification in place, and alert-once keeps the
                // update silent.
                runCatching { nm.notify(TAG, sbn.id, b.build()) }
            }
        }
    }
}
