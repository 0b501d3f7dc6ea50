package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences

/**
 * The finder's settings: whether you can be found, and whether the trial is on.
 */
object FinderPrefs {

    /**
     * These names are the stored keys. Renaming one loses the saved value, which then falls back
     * to its default.
     */
    const val FINDABLE = "finderFindable"
    const val TRIAL = "finderTrial"

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    /** Can you be found at all? On by default. */
    fun findable(c: Context): Boolean = prefs(c).getBoolean(FINDABLE, true)

    fun setFindable(c: Context, on: Boolean) {
        // apply() writes to disk in the background, but later reads in the same process see the
        // new value.
        prefs(c).edit().putBoolean(FINDABLE, on).apply()
    }

    /** Is the trial on? Off by default. */
    fun trial(c: Context): Boolean = prefs(c).getBoolean(TRIAL, false)

    fun setTrial(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean(TRIAL, on).apply()
    }

    /** The finder is offered during the trial, with Bluetooth present. */
    fun offered(trial: Boolean, bluetooth: Boolean = Here.bluetooth): Boolean =
        bluetooth && trial

    /** Whether the finder note is written, from the stored settings. */
    fun writes(c: Context): Boolean = writes(findable(c), HighRisk.on(c), trial(c))

    /**
     * The note is written only with Bluetooth, during the trial, while findable,
     * and never in high-risk mode.
     */
    fun writes(findable: Boolean, highRisk: Boolean, trial: Boolean, bluetooth: Boolean = Here.bluetooth): Boolean =
        bluetooth && trial && findable && !highRisk
}
