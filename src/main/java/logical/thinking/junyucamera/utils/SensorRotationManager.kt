/*
 * Between start and stop, this listens to the accelerometer and turns gravity's direction in the
 * screen plane into a quarter-turn angle. It reports only changes of that angle.
 */
package logical.thinking.junyucamera.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * 由加速度传感器得出屏幕旋转角度，取 0/90/180/270，角度变化时回调
 */
class SensorRotationManager(context: Context?, private val listener: RotationChangedListener) : SensorEventListener {

    interface RotationChangedListener {
        fun onRotationChanged(i: Int)
    }

    private val sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private var rotation = -1

    fun start() {
        sensorManager?.run { registerListener(this@SensorRotationManager, getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL) }
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values.map { -it }
        // lying flat: no rotation can be told
        if ((x * x + y * y) * 4 < z * z) return
        // When upright, the negated values are about x 0 and y -9.8; atan2(9.8, 0) is 90 degrees,
        // so the angle is 0, and mod keeps it within 0 to 359.
        val angle = (90 - Math.toDegrees(atan2(-y, x).toDouble())).roundToInt().mod(360)
        // Snaps to the nearest quarter: 44 gives 0, 80 gives 90, and 350 gives 360, which becomes
        // 0.
        val snapped = (angle + 45) / 90 * 90 % 360
        // rotation starts at -1, so the first usable reading always reports.
        if (snapped != rotation) {
            rotation = snapped
            listener.onRotationChanged(snapped)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
