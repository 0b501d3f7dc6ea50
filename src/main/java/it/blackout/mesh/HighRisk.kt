package it.blackout.mesh

import android.content.Context

internal object HighRisk {
    private fun prefs(c: Context) = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    /**
     * This is off until it is set. It is kept under highRisk in the private mesh preferences.
     */
    fun on(c: Context): Boolean = prefs(c).getBoolean("highRisk", false)

    /**
     * apply() writes to disk later, but on() sees the new value at once.
     */
    fun set(c: Context, on: Boolean) = prefs(c).edit().putBoolean("highRisk", on).apply()

    /** Plain words on what this turns off. With `finder`, Find by Bluetooth
     * goes too.
     * */
    fun saysLess(finder: Boolean) =
        (if (finder) "No Find by Bluetooth, and receipts" else "Receipts") +
            " don't say how a message arrived."
}
