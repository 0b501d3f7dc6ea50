package it.blackout.mesh

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.view.Surface
import android.view.WindowManager

/** The heading from the rotation-vector sensor. */
object Compass {

    /** Stream heading 0..360° (0 = north) to [update]; null = no rotation
     *  vector sensor on this handset. Returns a stop function that
     *  unregisters the listener. */
    fun watch(c: Context, update: (Float?) -> Unit): () -> Unit {
        val sm = c.getSystemService(SensorManager::class.java)
        val s = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // With no sensor the callback gets null once, and the returned stop does nothing.
        if (s == null) {
            update(null)
            return {}
        }
        // These buffers are allocated once and reused on every sensor event.
        val rot = FloatArray(9)
        val remapped = FloatArray(9)
        val o = FloatArray(3)
        // The remapped axis pair follows the current display rotation.
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                SensorManager.getRotationMatrixFromVector(rot, e.values)
                // The rotation is read on every event, so turning the screen takes effect without
                // registering again.
                val (axX, axY) = when (screenRotation(c)) {
                    Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                    Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                    Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                    else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
                }
                SensorManager.remapCoordinateSystem(rot, axX, axY, remapped)
                // o[0] is the azimuth in radians; -π/2 becomes -90°, then 270°.
                SensorManager.getOrientation(remapped, o)
                // azimuth is -180°..180°, shifted into 0..360°
                update(((Math.toDegrees(o[0].toDouble()) + 360) % 360).toFloat())
            }
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }
        sm.registerListener(listener, s, SensorManager.SENSOR_DELAY_UI)
        // Until this is called, the listener stays registered and keeps the sensor running.
        return {
            sm.unregisterListener(listener)
        }
    }

    /** Magnetic declination at [at] and time [now], 0 when it cannot be
     *  computed. */
    fun declination(at: Spot, now: Long = System.currentTimeMillis()): Float =
        runCatching { GeomagneticField(at.lat.toFloat(), at.lon.toFloat(), 0f, now).declination }
            .getOrDefault(0f)

    /** The screen's current rotation (read off the context's display on
     *  Android R+, otherwise from the WindowManager's default display). */
    private fun screenRotation(c: Context): Int = runCatching {
        // On R+ a context without a display returns null or throws; both fall through to the
        // WindowManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) c.display?.rotation else null
    }.getOrNull() ?: runCatching {
        // If every lookup fails, ROTATION_0 leaves the sensor axes unmapped.
        @Suppress("DEPRECATION")
        c.getSystemService(WindowManager::class.java).defaultDisplay.rotation
    }.getOrDefault(Surface.ROTATION_0)
}
