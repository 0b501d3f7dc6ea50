package it.blackout.mesh

import android.app.ActivityManager
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.KeyStore
import java.util.Collections

/**
 * The erase: everything the app keeps goes, leaving as little as possible behind.
 *
 * The keys go first, then the mesh is stopped and the data, preferences,
 * databases and files are removed; at the end the app restarts.
 *
 * An erase can be cut short when the process ends. So the app leaves a mark:
 * the next launch finishes the erase, at most a few times, and if something
 * still remains the whole app data is cleared. The library directory is never
 * deleted.
 */
object Wipe {

    private const val MAX_STARTS = 3

    private fun mark(context: Context): File =
        File(context.noBackupFilesDir, "erasing")

    /** When set, an erase deletes nothing and only shows its receipt. */
    @Volatile
    var dryRun: Boolean = false

    var notAll by mutableStateOf(false)
        private set

    /** Receipt of a done erase: what could not be deleted. Null = not done. */
    var erased by mutableStateOf<List<String>?>(null)

    fun emptySeen() { erased = null }

    /** An attempt is beginning: if the process ends from now, there is something to finish. */
    fun markFirst(context: Context) {
        // In a dry run no mark is left, so the next launch erases nothing.
        if (!dryRun) runCatching {
            mark(context.applicationContext).createNewFile()
        }
    }

    /** Starts the erase: keys, data, process end, restart. */
    fun start(activity: MainActivity, lines: List<String>? = null) {
        if (dryRun) {
            DebugTools.log("erase (dry run): nothing deleted, ${lines?.size ?: 0} line(s)")
            // An empty list, not null, so the receipt counts as done.
            erased = lines ?: emptyList()
            MeshEngine.untold()
            Telling.dryRunOver()
            return
        }
        val appContext = activity.applicationContext

        // The mark is left before anything else: if from here on the process is
        // killed, there is something to finish on the next launch.
        runCatching { mark(appContext).createNewFile() }


        // The mesh is told we are stopping; a crash from here on is only logged.
        MeshEngine.stopping()
        // This replaces the default handler for every thread for the rest of the process.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Log.w("DarkProof", "ended during the erase: ${t.name}: $e")
        }

        // The keys go immediately: then the app can no longer decode anything
        // it may still receive.
        deleteKeys()

        // In a second thread we wait (bounded!) for the mesh to confirm the
        // departure; only then we erase. The delay can never halt the app.
        if (!MeshEngine.isLeaving()) {
            stopAndRemove(activity, appContext, lines)
        } else Thread({
            // The wait is bounded at 5 seconds. The erase is then run on the main thread, as in
            // the direct branch.
            MeshEngine.awaitLeft(LEAVE_MS)
            Handler(Looper.getMainLooper()).post {
                stopAndRemove(activity, appContext, lines)
            }
        }, "erase-wait").start()
    }

    private fun stopAndRemove(activity: MainActivity, context: Context, lines: List<String>?) {
        // The local model is freed now, not at the end of the erase.
        val aiStop = Thread({
            runCatching { LocalAi.halt() }
        }, "erase-ai").apply { start() }

        // The engine is stopped immediately, so there is no more work being done
        // on what we are about to erase. But we do NOT wait for it to halt.
        runCatching { MeshService.halt() }
        runCatching { WifiBoard.stop() }
        runCatching { MeshEngine.halt(false) }

        // And THEN the thread that erases.
        // First the AI is waited for (bounded).
        Thread({
            // After 5 seconds the erase proceeds even if the model is still halting.
            runCatching { aiStop.join(5_000L) }
            // The "erasing" mark is kept, so an erase that dies midway completes
            // itself with the next launch.
            runCatching { everything(context) }
            // The restart runs on the main thread, while this thread goes on to its own exit.
            Handler(Looper.getMainLooper()).post {
                runCatching { MeshService.end() }
                restart(activity, lines)
            }
            // If the restart has not ended the process, it ends here anyway.
            Thread.sleep(3_000)
            Runtime.getRuntime().exit(0)
        }, "erase").start()
    }

    private fun deleteKeys() {
        runCatching {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            Collections.list(ks.aliases()).forEach {
                // Each alias has its own runCatching, so one failing entry does not stop the rest.
                runCatching { ks.deleteEntry(it) }
            }
        }
    }

    /**
     * Finishes an erase that the end of the process cut short, at most MAX_STARTS times.
     * If something still remains, the whole app data is cleared.
     */
    fun finish(context: Context) {
        val mark = mark(context)
        // A mark that cannot be checked counts as absent.
        if (!runCatching { mark.exists() }.getOrDefault(false)) return
        // An empty mark, as left by createNewFile, reads as 0 starts; a launch that finds 0 writes
        // 1, so three launches finish the erase and the fourth finds 3 and gives up.
        val starts = runCatching { mark.readText().trim().toIntOrNull() }.getOrNull() ?: 0
        if (starts >= MAX_STARTS) {
            // Too many attempts: give up.
            mark.delete()
            return
        }
        // The count is written before erasing, so a launch that dies inside everything() still
        // counts toward MAX_STARTS.
        runCatching { mark.writeText((starts + 1).toString()) }

        // Erase again; if something remains, the system clears all app data.
        val left = everything(context)
        if (left.isNotEmpty()) {
            runCatching {
                context.getSystemService(ActivityManager::class.java)
                    .clearApplicationUserData()
            }
            notAll = true
        }
        // The mark goes only after the erase and any full clear have been attempted.
        mark.delete()
    }

    /**
     * Erases EVERYTHING: data and keys, all within the app.
     * It does not touch the library; what fails, fails silently.
     * Returns what was not deleted.
     */
    fun everything(context: Context): List<String> {
        // The notifications are cancelled explicitly.
        runCatching {
            context.getSystemService(NotificationManager::class.java).cancelAll()
        }
        // Pending jobs and alarms are cancelled.
        runCatching {
            context.getSystemService(JobScheduler::class.java)
                ?.cancelAll()
        }
        runCatching { QuietAlarms.cancel(context) }
        runCatching { VoiceAudio.forget() }
        // Downloads still known to the DownloadManager are removed.
        runCatching {
            val dm = context.getSystemService(DownloadManager::class.java)
            val prefs = context.getSharedPreferences("ai", Context.MODE_PRIVATE)
            // Values under "download." keys are taken as DownloadManager ids. They must be read
            // here, before the preferences are cleared below.
            for ((k, v) in prefs.all)
                if (k.startsWith("download.") && v is Long) dm.remove(v)
        }
        deleteKeys()
        // Shared preferences are cleared and deleted, then the databases.
        for (name in prefsNames(context)) runCatching {
            // commit() writes the emptied file synchronously, so the contents are gone even if the
            // deletion after it fails.
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
            context.deleteSharedPreferences(name)
        }
        for (db in context.databaseList()) runCatching { context.deleteDatabase(db) }

        // Everything under the roots goes, except the mark and the top-level lib.
        val mark = mark(context)
        for (root in roots(context))
            // Only the direct children of dataDir are exempt as "lib"; a "lib" on external storage
            // or deeper down is removed.
            root.listFiles()?.forEach { remove(it, mark, topLevel = root == context.dataDir) }
        Copied.forget(context)
        return left(context)
    }

    private fun prefsNames(context: Context): List<String> =
        File(context.dataDir, "shared_prefs").list()
            ?.filter { it.endsWith(".xml") }
            ?.map { it.removeSuffix(".xml") }
            ?: emptyList()

    // The app's data directory and its areas on external storage.
    private fun roots(context: Context): List<File> =
        (listOf(context.dataDir) +
            context.getExternalFilesDirs(null).filterNotNull().mapNotNull { it.parentFile } +
            context.externalCacheDirs.filterNotNull() +
            context.obbDirs.filterNotNull() +
            context.externalMediaDirs.filterNotNull()).distinct()

    private fun remove(f: File, keep: File, topLevel: Boolean) {
        if ((topLevel && f.name == "lib") || f == keep) return
        // The separator is appended so that a sibling such as "files2" is not taken for a parent
        // of "files/...". The mark lives in noBackupFilesDir under dataDir, so that directory is
        // emptied but kept.
        if (f.isDirectory && keep.path.startsWith(f.path + File.separator)) {
            // The directory holding the kept file stays: only its contents go.
            f.listFiles()?.forEach { remove(it, keep, topLevel = false) }
            return
        }
        f.deleteRecursively()
    }

    /**
     * What remains: files under the roots (the mark and the top-level lib aside)
     * and the entries still in the keystore.
     * As list, because the receipt enumerates what remains behind.
     */
    fun left(context: Context): List<String> {
        val own = mark(context)
        val left = mutableListOf<String>()
        for (root in roots(context)) for (f in root.walkTopDown()
            .onEnter { it.parentFile != context.dataDir || it.name != "lib" }
            .filter { it.isFile && it != own }) {
            // A file at dataDir/files/a.db is listed as "files/a.db"; paths outside dataDir keep
            // their full path.
            left += f.path.removePrefix(context.dataDir.path + File.separator)
        }
        // Keys still in the keystore count too.
        runCatching {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            left += Collections.list(ks.aliases()).map { "key: $it" }
        }
        return left
    }

    private fun restart(activity: MainActivity, lines: List<String>?) {
        val intent = Intent.makeRestartActivityTask(
            ComponentName(activity, MainActivity::class.java),
        ).apply { if (lines != null) putExtra(ERASED, lines.toTypedArray()) }
        runCatching { activity.startActivity(intent) }
            // If the activity cannot start it, the application context tries.
            .onFailure { runCatching { activity.applicationContext.startActivity(intent) } }
        // The process ends even when neither start succeeded.
        Runtime.getRuntime().exit(0)
    }

    const val ERASED = "it.blackout.mesh.ERASED"
    private const val LEAVE_MS = 5_000L
}
