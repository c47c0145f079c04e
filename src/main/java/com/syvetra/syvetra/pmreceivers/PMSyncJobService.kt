/*
 * Runs as a scheduled job. It sends one broadcast with the SILENTMESSAGE action to this app's own
 * receivers, carrying a JSON payload with command REFRESHREMINDERS and the stored userId, and then
 * reports the job finished.
 */
package com.syvetra.syvetra.pmreceivers

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.util.Log

class PMSyncJobService: JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d("SERVICE_HKIT","onStartJob EXECUTE")

        Log.d("JobSchedulerPM","onStartJob")
        /////////////// TRY FORCE RELOAD

        val sp = getSharedPreferences("PMPreference", Context.MODE_PRIVATE)

        // When userId is missing, the empty default is inserted into both the uid field and the id
        // text.
        val userId = sp?.getString("userId", "")

        // Start Alarm Force

        Log.d("PmReceiver", "App Force Reload Alarm Start ${userId} -  ")


        val intentToFire = Intent("com.syvetra.syvetra.SILENTMESSAGE")
        // setPackage limits delivery to receivers inside this same app.
        intentToFire.setPackage(applicationContext.packageName)

        intentToFire.putExtra("extra_key", "{\"pw_silent\":\"1\",\"onStart\":false,\"pw_msg\":\"1\",\"p\":\"__mqwfbW_7T8-4kNthq-2c32t2\",\"s\":\"simple.mp3\",\"userdata\":{\"custom\":\"{\\\"token\\\":\\\"\\\",\\\"apb\\\":\\\"\\\",\\\"uid\\\":${userId},\\\"command\\\":\\\"REFRESHREMINDERS\\\"}\",\"id\":\"user id=${userId}_dev\",\"unique_id\":\"@PUSHID@\"}}")

        intentToFire.putExtra("bundle", applicationContext.packageName)

        sendBroadcast(intentToFire)

        // Passing false to jobFinished tells the scheduler not to reschedule this run.
        jobFinished( params, false )
        return true
    }

    /**
     * Returning true asks JobScheduler to reschedule the job if it is stopped before it finishes.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d("JobSchedulerPM","end JOB")

        return true
    }


}
