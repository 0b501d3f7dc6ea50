package it.blackout.mesh

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import java.io.File
import java.security.MessageDigest

/**
 * The on-device assistant's models: which are offered, their downloads through DownloadManager
 * (each id kept in the "ai" preferences as `download.<model>`, where an erase finds it), and
 * which are installed. Nothing here runs a model.
 */
object LocalAi {
    /** The models on offer; this build lists none. */
    val models: List<AiModel> = emptyList()

    private var app: Context? = null
    private var receiver: BroadcastReceiver? = null

    private fun prefs(c: Context) = c.getSharedPreferences("ai", Context.MODE_PRIVATE)

    /** The models this phone has the memory for, or all of them where the build says so. */
    fun offered(c: Context): List<AiModel> {
        if (Here.allModels) return models
        val mem = ActivityManager.MemoryInfo().also { c.getSystemService(ActivityManager::class.java).getMemoryInfo(it) }
        return models.filter { it.minMemoryGB.toLong() shl 30 <= mem.totalMem }
    }

    private fun file(c: Context, m: AiModel) = File(c.getExternalFilesDir("models"), m.id)

    /** Downloaded whole and checked. */
    fun installed(c: Context, m: AiModel): Boolean =
        prefs(c).getBoolean("installed.${m.id}", false) && file(c, m).isFile

    /** A download of [m] is under way. */
    fun downloading(c: Context, m: AiModel): Boolean = prefs(c).contains("download.${m.id}")

    /** Starts downloading [m]; over mobile data only when [metered]. */
    fun download(c: Context, m: AiModel, metered: Boolean) {
        if (installed(c, m) || downloading(c, m)) return
        file(c, m).delete()
        val request = DownloadManager.Request(Uri.parse(m.url))
            .setTitle(m.title)
            .setDestinationInExternalFilesDir(c, "models", m.id)
            .setAllowedOverMetered(metered)
            .setAllowedOverRoaming(false)
        val id = c.getSystemService(DownloadManager::class.java).enqueue(request)
        prefs(c).edit().putLong("download.${m.id}", id).apply()
    }

    /** Stops any download of [m] and deletes its file. */
    fun delete(c: Context, m: AiModel) {
        val p = prefs(c)
        if (p.contains("download.${m.id}")) runCatching {
            c.getSystemService(DownloadManager::class.java).remove(p.getLong("download.${m.id}", -1))
        }
        p.edit().remove("download.${m.id}").remove("installed.${m.id}").apply()
        file(c, m).delete()
    }

    /** A download ended: [m] is installed when its file is whole and its SHA-256 matches. */
    private fun ended(c: Context, m: AiModel, id: Long) {
        val ok = status(c, id) == DownloadManager.STATUS_SUCCESSFUL
        val f = file(c, m)
        val whole = ok && f.length() == m.bytes && sha256(f).equals(m.sha256, ignoreCase = true)
        if (!whole) f.delete()
        prefs(c).edit().remove("download.${m.id}").putBoolean("installed.${m.id}", whole).apply()
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val buf = ByteArray(1 shl 16)
            while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return Hex.encode(md.digest())
    }

    /** The download's status, or null when the download manager no longer knows it. */
    private fun status(c: Context, id: Long): Int? =
        c.getSystemService(DownloadManager::class.java).query(DownloadManager.Query().setFilterById(id))?.use { cur ->
            if (cur.moveToFirst()) cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else null
        }

    /** Follows the downloads, including any that ended while the app was closed. */
    @Synchronized fun setUp(c: Context) {
        // With no models there is no download to follow.
        if (models.isEmpty()) return
        val a = c.applicationContext
        app = a
        if (receiver == null) {
            val r = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, i: Intent) {
                    val id = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    val m = models.firstOrNull { prefs(a).getLong("download.${it.id}", -2) == id } ?: return
                    Thread({ ended(a, m, id) }, "ai-download").start()
                }
            }
            val f = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // The broadcast comes from the system's download service.
            if (Build.VERSION.SDK_INT >= 33) a.registerReceiver(r, f, Context.RECEIVER_EXPORTED) else a.registerReceiver(r, f)
            receiver = r
        }
        Thread({
            for (m in models) {
                val id = prefs(a).getLong("download.${m.id}", -1)
                if (id < 0) continue
                val running = status(a, id) in
                    setOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED)
                if (!running) ended(a, m, id)
            }
        }, "ai-downloads").start()
    }

    /** Stops following downloads; no model is ever loaded, so nothing else is held. */
    @Synchronized fun halt() {
        receiver?.let { r -> runCatching { app?.unregisterReceiver(r) } }
        receiver = null
    }
}
