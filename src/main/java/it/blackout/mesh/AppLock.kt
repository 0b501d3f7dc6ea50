package it.blackout.mesh

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.core.content.edit

/**
 * App lock; the device's own lockscreen credential or a strong biometric unlocks it.
 *
 * A return within [GRACE_MS] of leaving the app doesn't ask again, except in
 * high-risk mode.
 */
object AppLock {
    /**
     * Example: left at 100000 ms, back at 159999 ms is 59999 ms, so no prompt; back at 160000 ms
     * asks again.
     */
    private const val GRACE_MS = 60_000L
    /** When the app last lost the screen; 0 when no grace applies. */
    private var leftAt = 0L

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    /**
     * High-risk mode forces the lock on whatever the stored flag says.
     */
    fun enabled(c: Context) = prefs(c).getBoolean("appLock", false) || HighRisk.on(c)

    /**
     * Clearing the flag doesn't turn the lock off while high-risk mode is on.
     */
    fun set(c: Context, on: Boolean) = prefs(c).edit { putBoolean("appLock", on) }

    fun available(c: Context) = c.getSystemService(KeyguardManager::class.java).isDeviceSecure

    /** Called when the app loses the screen; [stillLocked] leaves no grace. */
    fun left(stillLocked: Boolean) {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
        leftAt = if (stillLocked) 0L else SystemClock.elapsedRealtime()
    }

    fun due(c: Context) = enabled(c) &&
        (leftAt == 0L || HighRisk.on(c) || SystemClock.elapsedRealtime() - leftAt >= GRACE_MS)

    fun ask(a: MainActivity, title: String, no: () -> Unit = {}, ok: () -> Unit) {
        // Without a secure lockscreen there is nothing to check against, so ok runs straight away.
        if (!available(a)) return ok()
        // setAllowedAuthenticators needs Android 11; older versions use the classic credential prompt
        if (Build.VERSION.SDK_INT < 30) return a.confirmCredential(title, no, ok)
        BiometricPrompt
            .Builder(a)
            .setTitle(title)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            ).build()
            .authenticate(
                CancellationSignal(),
                a.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    // A single failed attempt calls neither ok nor no; the prompt stays open for
                    // another try.
                    override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = ok()

                    // includes the user saying no: staying locked is the safe outcome
                    override fun onAuthenticationError(code: Int, why: CharSequence?) = no()
                },
            )
    }
}
