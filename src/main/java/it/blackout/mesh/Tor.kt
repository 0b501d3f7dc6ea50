/*
 * Keeps one Tor service bound for the whole app and reports whether its exit works. start
 * registers a status receiver and then binds the service, and stop undoes both. The binding
 * callback stores the service, the status broadcast sets the on flag, and socksPort needs both
 * before it returns a port. check fetches the verifier URL through a caller-supplied client and
 * accepts only a successful response that confirms IsTor.
 */
package it.blackout.mesh

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject
import org.torproject.jni.TorService

/** Istanza Tor del dispositivo per l'uscita verso internet. Disattivabile
 *  da preferenze. */
object Tor {

    const val CHECK_URL = "https://check.torproject.org/api/ip"

    /**
     * Volatile because binding and broadcast callbacks write these fields while socksPort reads
     * them without a lock.
     */
    @Volatile private var service: TorService? = null
    @Volatile private var on = false
    /**
     * A non-null value marks the instance as started.
     */
    private var bound: ServiceConnection? = null
    private var receiver: BroadcastReceiver? = null

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    /**
     * Tor counts as enabled when the preference has never been written.
     */
    fun enabled(c: Context) = prefs(c).getBoolean("tor", true)

    fun setEnabled(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("tor", on).apply()
    }

    /** Avvia l'istanza (se non già avviata). Lo stato arriva poi dal
     *  broadcast di stato del servizio. */
    fun start(c: Context) {
        // Repeated calls do nothing until stop clears bound.
        if (bound != null) return
        val app = c.applicationContext
        val recv = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, i: Intent) {
                // Any status other than ON, including a missing extra, turns the flag off.
                on = i.getStringExtra(TorService.EXTRA_STATUS) ==
                    TorService.STATUS_ON
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(
            recv, IntentFilter(TorService.ACTION_STATUS)
        )
        receiver = recv
        val conn = object : ServiceConnection {
            override fun onServiceConnected(n: ComponentName, b: IBinder) {
                service = (b as TorService.LocalBinder).service
            }
            override fun onServiceDisconnected(n: ComponentName) {
                service = null
                on = false
            }
        }
        app.bindService(
            Intent(app, TorService::class.java), conn,
            Context.BIND_AUTO_CREATE
        )
        bound = conn
    }

    /** Scollega il servizio e azzera lo stato. */
    fun stop(c: Context) {
        val app = c.applicationContext
        // runCatching absorbs the exception unbindService throws for a connection that is not
        // bound.
        bound?.let { runCatching { app.unbindService(it) } }
        receiver?.let {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(it)
        }
        bound = null
        receiver = null
        service = null
        on = false
    }

    /** Porta SOCKS dell'istanza, null finché il circuito non è pronto. */
    fun socksPort(): Int? {
        val p = service?.socksPort ?: 0
        // A null service gives 0, so the result is null, as it is while the status is not yet ON.
        return if (on && p > 0) p else null
    }

    /** True quando il verificatore Tor conferma l'uscita come Tor. */
    fun isTor(json: String): Boolean =
        runCatching { JSONObject(json).getBoolean("IsTor") }.getOrDefault(false)

    /** Verifica l'uscita: true solo con risposta riuscita e conferma
     *  IsTor esplicita. */
    fun check(client: OkHttpClient, label: String = ""): Boolean {
        return runCatching {
            client.newCall(Request.Builder().url(CHECK_URL).build())
                .execute().use {
                // Peeking caps the read at 4 KiB, so a longer body fails to parse and counts as
                // false.
                val body = it.peekBody(4 * 1024).string()
                // The IP is only logged, and "?" appears when the body is not JSON.
                val ip = runCatching { JSONObject(body).optString("IP") }
                    .getOrDefault("?")
                DebugTools.log("tor check $label: $ip")
                it.isSuccessful && isTor(body)
            }
        }.getOrElse {
            DebugTools.log("tor check $label failed: $it")
            false
        }
    }
}
