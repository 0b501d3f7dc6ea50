package it.blackout.mesh

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Decides how someone hearing about an arrived message should hear about it. */
object Notifier {
    /**
     * Channel ids identify the user's settings. Renaming one creates a new channel, and the old
     * one keeps its settings.
     */
    private const val MESSAGES = "messages"
    private const val HELP = "help"

    data class Alert(
        val title: String,
        val body: String,
        val group: String?,
        val urgent: Boolean,
        /** True when the message is a call for response, so the person can say they are fine. */
        val ask: Boolean,
        val messageId: String,
    )

    /** Whether the app is on screen right now; then alerts go to [inApp] instead of the shade. */
    @Volatile
    var onScreen = false

    /** Sink for alerts while the app is on screen, instead of the message notice. */
    var inApp: ((Alert) -> Unit)? = null

    /** Posted notification ids mapped to their message ids, so they can be withdrawn later. */
    private val posted = HashMap<Int, String>()

    fun setUp(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(MESSAGES, "Messages and check-ins", NotificationManager.IMPORTANCE_DEFAULT)
        )
        manager.createNotificationChannel(
            NotificationChannel(HELP, "Someone needs help", NotificationManager.IMPORTANCE_HIGH)
        )
        // The application context is captured because this callback outlives any activity. Each
        // call replaces the previous handler.
        MeshEngine.onIncoming = { message -> received(context.applicationContext, message) }
        QuietAlarms.setUp(context)
    }

    /**
     * Checks run in priority order: a help check-in, then help reported for someone else, then a
     * safety question for this person, then plain safe, clock notices, vouches and finally
     * ordinary text. Reordering changes which alert a message produces.
     */
    fun alertFor(context: Context, m: Message): Alert {
        val groupName = MeshEngine.groupName(m.group)
            ?: Groups.current(context)?.name ?: "your group"
        // With no name saved this is empty, and isFor receives an empty string.
        val self = context.getSharedPreferences("mesh", Context.MODE_PRIVATE)
            .getString("name", "").orEmpty()
        val status = CheckIn.of(m.text)
        val safety = Vouch.of(m.text)
        val called = AreYouSafe.of(m.text)
        if (status == CheckIn.HELP) {
            val reason = details(CheckIn.needs(m.text), CheckIn.people(m.text))
                .ifEmpty { "Open DarkProof to see where they are." }
            return Alert("${m.name} needs help", "$reason · $groupName", m.group, urgent = true, ask = false, messageId = m.id)
        }
        if (safety?.status == CheckIn.HELP) {
            val who = GroupTimer.reported(safety.subject, MeshEngine.timer(m.group).seconds)
            val reason = details(safety.needs, safety.people)
            // An empty reason is filtered out so the body does not start with a separator.
            return Alert(
                "$who needs help",
                listOf(reason, "Reported by ${m.name} · $groupName").filter { it.isNotEmpty() }.joinToString(" · "),
                m.group, urgent = true, ask = false, messageId = m.id,
            )
        }
        if (called != null && called.isFor(self)) {
            // A question with no recipient is addressed to everyone.
            val question = if (called.to == null) "asks: is everyone safe?" else "asks: are you safe?"
            return Alert("${m.name} $question", "Answer with one tap · $groupName", m.group, urgent = true, ask = true, messageId = m.id)
        }
        if (status == CheckIn.SAFE) {
            return Alert("${m.name} is safe", groupName, m.group, urgent = false, ask = false, messageId = m.id)
        }
        val notice = m.notice
        if (notice is Notice.Clock) {
            val text = QuietWords.messageAlert(notice.deadline, clock(context, notice.deadline))
            return Alert("${m.name} · $groupName", text, m.group, urgent = false, ask = false, messageId = m.id)
        }
        if (safety != null) {
            return Alert("${safety.subject} is safe", "Reported by ${m.name} · $groupName", m.group, urgent = false, ask = false, messageId = m.id)
        }
        return Alert(
            "${m.name} · $groupName", if (m.photo != null) Photo.text(Photo.caption(m.text)) else m.text,
            m.group, urgent = false, ask = false, messageId = m.id,
        )
    }

    /**
     * Needs with labels A and B plus 3 people give "A · B · 3 people". No needs and no count give
     * "", which triggers the fallback text above.
     */
    private fun details(needs: Set<Need>, people: Int?): String =
        (needs.map { it.label } + listOfNotNull(people?.let { "$it people" })).joinToString(" · ")

    private fun received(context: Context, m: Message) {
        // Hidden messages raise nothing, not even an in-app alert or vibration.
        if (!Moderation.visible(context, m)) return
        val alert = alertFor(context, m)
        // While the app is on screen, only urgent alerts and messages from other groups are surfaced.
        if (onScreen) {
            // A message with no group never counts as from elsewhere.
            val elsewhere = m.group != null && m.group != Groups.current(context)?.code
            if (alert.urgent || elsewhere) {
                inApp?.invoke(alert)
                if (alert.urgent) vibrate(context)
            }
            return
        }
        // On Android 13+ posting needs the user's permission.
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        // Urgent alerts get their own notification; others replace the sender's previous one.
        val id = (if (alert.urgent) m.id else m.sender).hashCode()
        // With the app lock on, the notice hides who wrote and what.
        val locked = AppLock.enabled(context)
        val discreet = HighRisk.on(context) && alert.ask
        // The discreet branch is checked before ask, so in high risk mode even the lock screen
        // text does not reveal the question.
        val displayed = when {
            !locked -> alert.body
            discreet -> "New message"
            alert.ask -> "Someone asks if you are safe. Open DarkProof."
            alert.urgent -> "Someone needs help. Open DarkProof."
            else -> "New message"
        }
        // Discreet questions go to the default importance channel, so they do not stand out as
        // urgent.
        val notice = Notification.Builder(context, if (alert.urgent && !discreet) HELP else MESSAGES)
            .setSmallIcon(R.drawable.ic_notifications)
            .setContentTitle(if (locked) "DarkProof" else alert.title)
            .setContentText(displayed)
            .setStyle(Notification.BigTextStyle().bigText(displayed))
            .setContentIntent(open(context, id, m.group))
            .setAutoCancel(true)
            .setGroup("group")
            // Removed by the system when it can no longer apply.
            .setTimeoutAfter(AlertLife.timeout(m.ts, System.currentTimeMillis(), MeshEngine.timer(m.group).seconds?.let { it * 1000L }))
        // Answer actions, unless high risk mode keeps the question discreet. Whether
        // "I'm safe" sends directly or opens the chat depends on the Android version.
        if (alert.ask && !discreet) {
            // Request codes id, id + 1 and id + 2 keep the three PendingIntents apart. With
            // FLAG_UPDATE_CURRENT, a chat intent sharing the content intent's code and action
            // would be the same PendingIntent and overwrite its extras.
            val safeIntent = if (LockedSafe.buttonSends(Build.VERSION.SDK_INT)) {
                PendingIntent.getBroadcast(
                    context, id,
                    Intent(context, AnswerReceiver::class.java)
                        .putExtra("group", m.group)
                        .putExtra(AnswerReceiver.NOTIFICATION, id),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            } else {
                PendingIntent.getActivity(
                    context, id + 2,
                    Actions.intent(context, Actions.CHAT, m.group).putExtra("notification", id),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
            // "I'm safe" is offered only without the app lock, and asks to unlock the device first.
            if (!locked) {
                val reply = Notification.Action.Builder(null, "I'm safe", safeIntent)
                // setAuthenticationRequired exists only from API 31.
                if (Build.VERSION.SDK_INT >= 31) reply.setAuthenticationRequired(true)
                notice.addAction(reply.build())
            }
            notice.addAction(
                Notification.Action.Builder(null, "I need help",
                    PendingIntent.getActivity(context, id + 1,
                        Actions.intent(context, Actions.HELP, m.group).putExtra("notification", id),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)).build(),
            )
        }
        context.getSystemService(NotificationManager::class.java).notify(id, notice.build())
        // A sender's non-urgent notices reuse one id, so this entry is overwritten by the latest
        // message id. Forgetting an earlier message then cancels nothing.
        synchronized(posted) { posted[id] = m.id }
    }

    /** Withdraw the notices for the given message ids. */
    fun forget(context: Context, ids: Collection<String>) {
        // Matching ids are collected and removed under the lock, while the system calls are made
        // after it is released.
        val cancel = synchronized(posted) {
            posted.filterValues { it in ids }.keys.toList().also { it.forEach(posted::remove) }
        }
        if (cancel.isNotEmpty()) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            cancel.forEach { manager.cancel(it) }
        }
    }

    /**
     * Withdraw all message notices and the quiet alarm notices with the given ids,
     * and forget the posted ids.
     */
    fun forgetGroup(context: Context, quietIds: Collection<String>) {
        // Every entry is dropped, even for notices that cancelMessages leaves showing.
        synchronized(posted) { posted.clear() }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        cancelMessages(manager)
        // Quiet alarm notices are tagged "quiet" and keyed by the id's hash. Each cancel is
        // wrapped so one failure does not stop the rest.
        quietIds.forEach { id -> runCatching { manager.cancel("quiet", id.hashCode()) } }
    }

    /** Withdraw every message notice and quiet alarm that is showing, and forget the posted ids. */
    fun hideShowing(context: Context) {
        synchronized(posted) { posted.clear() }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        cancelMessages(manager)
        QuietAlarms.hideShowing(context)
    }

    private fun cancelMessages(manager: NotificationManager) {
        // If the active list can't be read, clear everything.
        val shown = runCatching { manager.activeNotifications }.getOrNull()
            ?: return manager.cancelAll()
        shown.forEach { notice ->
            // Tagged notices and the foreground service's own notice stay.
            if (notice.tag == null && notice.notification.flags and Notification.FLAG_FOREGROUND_SERVICE == 0) {
                runCatching { manager.cancel(notice.id) }
            }
        }
    }

    private fun open(context: Context, id: Int, group: String?): PendingIntent =
        PendingIntent.getActivity(
            context, id, Actions.intent(context, Actions.CHAT, group),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Buzzes twice. */
    fun vibrate(context: Context) = runCatching {
        // VibratorManager exists only from API 31.
        val device = if (Build.VERSION.SDK_INT >= 31)
            context.getSystemService(VibratorManager::class.java).defaultVibrator
        else
            @Suppress("DEPRECATION") context.getSystemService(Vibrator::class.java)
        // Starts at once, buzzes for 350 ms, pauses for 150 ms and buzzes for another 350 ms,
        // about 850 ms in all. -1 means no repeat.
        device?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 350, 150, 350), -1))
    }
}
