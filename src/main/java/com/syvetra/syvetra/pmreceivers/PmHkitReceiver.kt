/*
 * Responds to UPDATE_HKIT broadcasts addressed to this app by taking one step-counter reading and
 * uploading it with NetworkHkit. syncSteps can also be called directly. The companion's pending
 * listener makes each call cancel a read still waiting from the one before, so at most one
 * listener is registered at a time. The activeHKit preference is checked both before registering
 * and again when the reading arrives.
 */
package com.syvetra.syvetra.pmreceivers

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import com.syvetra.syvetra.network.NetworkHkit

/**
 * On UPDATE_HKIT, reads the phone's step count and uploads it through NetworkHkit, while the kit
 * is active.
 */
class PmHkitReceiver : PMBaseReceiver() {

    private val UPDATE_HKIT = "com.syvetra.syvetra.UPDATE_HKIT"

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != UPDATE_HKIT) return
        // Only broadcasts whose bundle extra names this app are handled; a missing extra is null
        // and is dropped as well.
        if (intent.getStringExtra("bundle") != context.applicationContext.packageName) {
            Log.d(getContextString(context.applicationContext.packageName), "PmHkitReceiver CHECK BUNDLE " + intent.getStringExtra("bundle"))
            return
        }
        syncSteps(context)
    }

    companion object {
        /**
         * Shared by every call and receiver instance. The listener is registered without a
         * Handler, so its callback arrives on the main looper.
         */
        private var pending: SensorEventListener? = null

        /** As getActiveHKit reads it: a missing "activeHKit" counts as active. */
        private fun isActive(context: Context) =
            context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE).getString("activeHKit", "true") == "true"

        /** Reads the step counter once and sends the reading; nothing when the kit is inactive. */
        fun syncSteps(context: Context) {
            // A new NetworkHkit per call; the listener keeps it until the reading arrives.
            val network = NetworkHkit()
            val logTag = network.getContextString(context.applicationContext.packageName)
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // A read still waiting from the last run is replaced, so one step event is sent once.
            pending?.let { sensorManager.unregisterListener(it) }
            pending = null
            // Checked after the old listener is gone, so a call made while the kit is off still
            // cancels a waiting read.
            if (!isActive(context)) {
                Log.d(logTag, "PmHkitReceiver >> HKit not active")
                return
            }
            // TYPE_STEP_COUNTER gives the total steps since the last reboot, not the steps since
            // the previous upload.
            val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            if (sensor == null) {
                Log.d(logTag, "PmHkitReceiver >> no step counter")
                return
            }
            pending = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // Unregistering on the first event makes this a one-shot read; no later sensor
                    // event reaches it.
                    sensorManager.unregisterListener(this)
                    pending = null
                    // The kit may have been turned off while the read was waiting.
                    if (!isActive(context)) return
                    val data = listOf(mapOf<String, Any>(
                        "type" to "steps",
                        "value" to event.values[0].toLong(),
                        "date" to System.currentTimeMillis()))
                    network.shareHKitM(context.applicationContext, data, logTag,
                        { Log.d(logTag, "PmHkitReceiver >> upload shareHKitM >> ok") },
                        { Log.d(logTag, "PmHkitReceiver >> upload shareHKitM >> $it") })
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            // An upload happens only when the sensor delivers an event; if none comes, the
            // listener stays registered until the next syncSteps replaces it.
            sensorManager.registerListener(pending, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }
}
