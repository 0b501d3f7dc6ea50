package it.blackout.mesh

import android.content.Context
import android.os.BatteryManager
import kotlin.math.roundToInt

/** Battery life, from what actually happened on this phone rather than a guess. */
object BatteryLife {
    fun hoursLeft(context: Context, now: Long = System.currentTimeMillis()): Int? {
        val mgr = context.getSystemService(BatteryManager::class.java) ?: return null
        val pct = batteryPercent(context) ?: return null
        val prefs = context.getSharedPreferences("battery", Context.MODE_PRIVATE)
        if (mgr.isCharging) {
            // Charging drops the baseline, so timing restarts from the next unplugged reading.
            if (prefs.contains("t")) prefs.edit().clear().apply()
            return null
        }
        val t = prefs.getLong("t", 0L)
        val p = prefs.getInt("p", -1)
        // With no baseline, a percent that rose, or a clock set back, the baseline restarts here.
        if (t == 0L || p < pct || now < t) {
            prefs.edit().putLong("t", now).putInt("p", pct).apply()
            return null
        }
        return estimate(pct, p - pct, (now - t) / 3_600_000.0)
    }

    /** Hours left at the drain rate implied by [drop] percent in [hours]. */
    fun estimate(pct: Int, drop: Int, hours: Double): Int? {
        // For example, 80% left after a 10% drop in 2 h gives 16 h. Results outside 1..240 become
        // null.
        if (hours < 0.5 || drop < 2) return null
        return (pct * hours / drop).roundToInt().takeIf { it in 1..240 }
    }
}
