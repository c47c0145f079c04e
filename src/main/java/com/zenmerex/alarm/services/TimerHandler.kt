/*
 * Runs a countdown on the main thread and, once it expires, broadcasts an intent with the stored
 * alarm id and an auto-skip action to the app's own package. The id and context are read only at
 * expiry, so they must be set before the countdown ends; with a null context no broadcast is sent.
 * startTimer posts a runnable that re-posts itself each second, and stopTimer clears the running
 * flag and removes any pending post.
 */
package com.zenmerex.alarm.services

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

class TimerHandler {
    /**
     * Bound to the main looper, so every tick runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var runnable: Runnable
    private var isRunning: Boolean = false
    private var id: Int? = null
    private  var context: Context? = null

    fun isRunning(): Boolean {
        return this.isRunning
    }

    fun setRunning(isRunning: Boolean) {
        this.isRunning = isRunning
    }

    fun getContext(): Context? {
        return this.context
    }

    fun setContext(context: Context?) {
        this.context = context
    }

    fun getId(): Int? {
        return this.id
    }

    fun setId(id: Int?) {
        this.id = id
    }

    fun startTimer(durationMillis: Long) {
        val startTime = System.currentTimeMillis()
        // A timer still running is stopped first, so only the new one fires.
        stopTimer()
        isRunning = true

        // Re-posts itself every second until the duration has elapsed, then broadcasts the auto-skip action
        runnable = object : Runnable {
            override fun run() {
                // A tick already queued when stopTimer ran exits here without re-posting.
                if (!isRunning()) return

                val elapsedTime = System.currentTimeMillis() - startTime
                // Wall-clock elapsed time decides expiry, so with 3000 ms ticks run near 0, 1000
                // and 2000, and the broadcast fires on the first tick at or after 3000; zero or
                // negative durations fire on the first run.
                if (elapsedTime < durationMillis) {
                    Log.d("VibrationService", "Secondi trascorsi: ${elapsedTime / 1000}")
                    handler.postDelayed(this, 1000)
                } else {
                    val actionFilter = "com.syvetra.syvetra.ALARM_ACTION"
                    val intent = Intent(actionFilter)
                    intent.setPackage(getContext()?.applicationContext?.packageName)
                    intent.putExtra("alarm_id", getId())
                    val action = "com.zenmerex.alarm.ACTION_AUTO_SKIP"
                    intent.putExtra("action", action)
                    intent.putExtra("bundle", getContext()?.applicationContext?.packageName)

                    getContext()?.sendBroadcast(intent)

                    Log.d("VibrationService","DISPATCH AUTOSKIP $actionFilter - ${getId()} - $action - ${getContext()?.applicationContext?.packageName}")

                    // Resets the flag so isRunning reports false once the broadcast has gone out.
                    stopTimer()
                }
            }
        }

        handler.post(runnable)
    }

    fun stopTimer() {
        isRunning = false
        // Before any startTimer there is nothing posted to remove.
        if (::runnable.isInitialized) handler.removeCallbacks(runnable)
    }
}
