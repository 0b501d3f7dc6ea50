package it.blackout.mesh

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock

object Copied {
    const val KEEP_MS = 60_000L

    @Volatile private var text: String? = null
    @Volatile private var until = 0L
    /** Labels of the clips this app puts on the clipboard. */
    val LABELS = setOf("Group code", "Message", "Plus Code")

    fun put(c: Context, label: String, text: String) {
        ClipData.newPlainText(label, text).apply {
            description.extras = PersistableBundle().apply {
                // Marks the clip as sensitive so the system keeps its content out of clipboard
                // previews.
                putBoolean("android.content.extra.IS_SENSITIVE", true)
            }
        }.also { c.applicationContext.getSystemService(ClipboardManager::class.java).setPrimaryClip(it) }
        this.text = text
        until = SystemClock.elapsedRealtime() + KEEP_MS
        // Uses the application context so no Activity is held for the minute. A later put moves
        // the deadline, so this callback may find it has not passed yet.
        Handler(Looper.getMainLooper()).postDelayed({ expire(c.applicationContext) }, KEEP_MS)
    }

    /** Once the deadline has passed, clears the clipboard if it still holds our text. */
    fun expire(c: Context) {
        val mine = text ?: return
        // An earlier put's callback returns here and leaves clearing to the newest put's callback.
        if (SystemClock.elapsedRealtime() < until) return
        runCatching {
            val cm = c.getSystemService(ClipboardManager::class.java)
            val clip = cm.primaryClip ?: return@runCatching
            // Compares the first item's text, so a clip the user copied since is left alone. With
            // no clip at all, the text is kept.
            if (clip.itemCount > 0 && clip.getItemAt(0).text?.toString() == mine) clear(cm)
            text = null
        }
    }

    /** Clears one of our own clips, or any clip still holding our text, and drops the remembered text. */
    fun forget(c: Context) {
        runCatching {
            val cm = c.getSystemService(ClipboardManager::class.java)
            val mine = text
            when (cm.primaryClipDescription?.label?.toString()) {
                in LABELS -> clear(cm)   // one of our own clips
                else -> if (mine != null) {
                    val now = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
                    if (now == mine) clear(cm)   // another label, but still our text
                }
            }
        }
        // The text is dropped even if reading or clearing the clipboard threw.
        text = null
    }

    private fun clear(cm: ClipboardManager) {
        // clearPrimaryClip exists only from API 28. Below that, an empty plain clip overwrites
        // ours.
        if (Build.VERSION.SDK_INT >= 28) cm.clearPrimaryClip()
        else cm.setPrimaryClip(ClipData.newPlainText("", ""))
    }
}
