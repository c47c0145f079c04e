package com.syvetra.syvetra.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class HealthDataForegroundService : Service() {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onCreate() {
        super.onCreate()

        Log.d("FGHkitService", "onCreate")

        startForegroundService()
        readStepsPeriodically()
    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun startForegroundService() {

    }

    private fun readStepsPeriodically() {

    }

    override fun onDestroy() {
        Log.d("FGHkitService", "startForegroundService onDestroy")
        super.onDestroy()

        // Cancelling the scope stops coroutines still running after the service is destroyed.
        serviceScope.cancel()
    }

}
