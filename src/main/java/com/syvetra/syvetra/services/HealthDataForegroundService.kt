/*
 * Runs as a foreground service of the health type that keeps a step sync going in the background.
 * On creation it first posts a low-importance notification, then starts a loop on an IO coroutine
 * that calls PmHkitReceiver.syncSteps and waits between runs. The coroutine scope lives as long as
 * the service and is cancelled in onDestroy, which ends the loop.
 */
package com.syvetra.syvetra.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import com.syvetra.syvetra.R
import com.syvetra.syvetra.pmreceivers.PmHkitReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HealthDataForegroundService : Service() {

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onCreate() {
        super.onCreate()

        Log.d("FGHkitService", "onCreate")

        // The notification is posted before the loop starts, so the service is already in the
        // foreground when the first sync runs.
        startForegroundService()
        readStepsPeriodically()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means clients cannot bind, so the service only runs when started.
        return null
    }

    private fun startForegroundService() {
        val channelId = "HKIT_SERVICE_CHANNEL"
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(channelId, "Health Data Sync", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(applicationContext, channelId)
            .setContentTitle("Health data sync")
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()
        startForeground(1002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
    }

    /**
     * Reads and sends the steps every "sync_period" minutes (15 when unset or not a number).
     */
    private fun readStepsPeriodically() {
        // The period is read once per creation, so a changed "sync_period" applies only after the
        // service restarts; for example "30" gives 30 × 60 × 1000 = 1,800,000 ms.
        val minutes = getSharedPreferences("PMPreference", Context.MODE_PRIVATE)
            .getString("sync_period", null)?.toLongOrNull() ?: 15L
        serviceScope.launch {
            // Once the scope is cancelled, the pending delay throws and isActive becomes false, so
            // the loop stops.
            while (isActive) {
                PmHkitReceiver.syncSteps(applicationContext)
                delay(minutes * 60 * 1000)
            }
        }
    }

    override fun onDestroy() {
        Log.d("FGHkitService", "startForegroundService onDestroy")
        super.onDestroy()

        serviceScope.cancel()
    }

}
