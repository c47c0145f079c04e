/*
 * Connects the Flutter UI to native Android features through one MethodChannel that
 * configureFlutterEngine registers, dispatching each Dart call by method name. Most handlers read
 * or write the "PMPreference" shared preferences, which this activity shares with the app's
 * services, receivers and sync job. Other handlers send broadcasts limited to this package, or
 * start and stop two foreground services and a periodic JobScheduler job. onCreate records HDR
 * support, the CPU architecture and an it-IT locale before calling super.onCreate. A sensor
 * permission request parks its channel result in pendingResult until onRequestPermissionsResult
 * answers it.
 */
package com.syvetra.syvetra

import android.app.ActivityManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display

import androidx.core.content.ContextCompat

import com.syvetra.syvetra.pmreceivers.PMSyncJobService
import com.syvetra.syvetra.pmreceivers.PmHkitReceiver
import com.syvetra.syvetra.services.HealthDataForegroundService

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.util.Locale
import java.util.concurrent.Semaphore

/**
 * Owns the Dart-facing channel and the helper methods that control the app's background services
 * and scheduled jobs.
 */
class MainActivity : FlutterFragmentActivity(){

    /**
     * Guard for reloadAlarms. It stays true for 3 seconds after a reload broadcast, so further
     * reload calls in that window send nothing but still return true.
     */
    var singleReloadGetAlerts=false
    private var methodChannel: MethodChannel? = null

    /**
     * These three flags start false and can only be set to true, in onCreate. The matching channel
     * methods return them to Dart as the strings "true" or "false".
     */
    var hdrDieciHLGEnabled=false
    var hdrDieciHDR10Enabled=false
    var hdrDieciHDR10PlusEnabled=false

    /**
     * Holds the os.arch system property, read once in onCreate and returned unchanged by the
     * deviceArch call.
     */
    var arch=""

    public val semaphore = Semaphore(1)

    /**
     * Links the permission callback back to requestHighSamplingRateSensorsPermission. Other
     * request codes take the else branch in onRequestPermissionsResult.
     */
    private val REQUEST_CODE_HIGH_SAMPLING = 100
    /**
     * Holds the Dart call's result open while the system permission dialog is shown. Only the
     * latest request is kept, because each new request overwrites it.
     */
    private var pendingResult: MethodChannel.Result? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        val display = windowManager.defaultDisplay

        val hdrCapabilities = display.hdrCapabilities
        val supportedTypes = hdrCapabilities.supportedHdrTypes
        // Each supported HDR type sets only its own flag. A display that reports no types leaves
        // all three flags false.
        for (type in supportedTypes) {
            if (type == Display.HdrCapabilities.HDR_TYPE_HLG) hdrDieciHLGEnabled=true
            if (type == Display.HdrCapabilities.HDR_TYPE_HDR10) hdrDieciHDR10Enabled=true
            if (type == Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS) hdrDieciHDR10PlusEnabled=true
        }

         arch=System.getProperty("os.arch")

        // Inizializza il locale desiderato
        val locale = Locale("it", "IT")
        // The locale is set both as the JVM default and in the resources configuration before
        // super.onCreate, so the activity starts with it-IT resources and formatting.
        Locale.setDefault(locale)

        // Aggiorna la configurazione dell'app
        val config: Configuration = resources.configuration
        config.locale = locale
        resources.updateConfiguration(config, resources.displayMetrics)
        super.onCreate(savedInstanceState)

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)

        // Each branch answers the Dart caller through result. The permission request is the only
        // one that answers later. Method names not listed fall to notImplemented.
        methodChannel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "currentUserID" -> {
                    val preferences = getSharedPreferences("PMPreference", Context.MODE_PRIVATE)
                    // Returns an empty string when no userId has been stored yet, for example
                    // before startFGService has run.
                    val userId = preferences?.getString("userId", "")
                    result.success(userId)
                }

                "getAlarmInfo" -> {
                    // Returns the stored alarm's JSON object as text. It returns an empty string
                    // when the id is missing or unknown, or when the stored map could not be
                    // parsed, because getAlarmMap then returns an empty map.
                    val idAlarm = call.argument<String>("idAlarm")
                    var alarmInfo = ""
                    val alarmMap = getAlarmMap(this)
                    if (alarmMap!=null) {
                        if(alarmMap.keys.contains(idAlarm)){
                            alarmInfo= alarmMap.get(idAlarm).toString()
                        }
                    }
                    result.success(alarmInfo)
                }

                "getBackLog" -> {
                    // Reads the "backLog2" key and sends an empty string when it is absent, so
                    // Dart always gets a String.
                    val backLog = getSharedPreferences("PMPreference", Context.MODE_PRIVATE)?.getString("backLog2", "")
                    if (backLog != null) {
                        result.success(backLog)
                    } else {
                        result.success("")
                    }
                }
                "cleanBackLog" -> {
                    // Removes only "backLog2". apply updates the in-memory preferences at once and
                    // writes to disk in the background.
                    val editor = getSharedPreferences("PMPreference", Context.MODE_PRIVATE).edit()
                    editor.remove("backLog2")
                    editor.apply()
                    result.success(true)
                }
                "setActiveHKit" -> {
                    val status = call.argument<String>("status")
                    val editor = getSharedPreferences("PMPreference", Context.MODE_PRIVATE).edit()
                    // Stores the status text exactly as sent. getActiveHKit later treats only the
                    // exact text "true" as active.
                    editor.putString("activeHKit", status).apply()
                    result.success("")
                }
                "deleteActiveHKit" -> {
                    val editor = getSharedPreferences("PMPreference", Context.MODE_PRIVATE)?.edit()
                    editor?.remove("activeHKit")?.apply()
                    result.success("")
                }
                "deviceArch" -> {
                    result.success(arch)
                }
                "pillReminderAction" -> {
                    // Crea un intento esplicito
                    val intent = Intent("com.syvetra.syvetra.PILL_REMINDER_ACTION")
                    // Impostare il package per renderlo esplicito
                    intent.setPackage(this.applicationContext.packageName)
                    // The extras are forwarded as the raw strings Dart sent. An argument that is
                    // missing is put as a null extra.
                    intent.putExtra("idAlarm", call.argument<String>("idAlarm"))
                    intent.putExtra("idTerapy", call.argument<String>("idTerapy"))
                    intent.putExtra("isDone", call.argument<String>("isDone"))
                    intent.putExtra("isReject", call.argument<String>("isReject"))
                    intent.putExtra("minutiPostponi", call.argument<String>("minutiPostponi"))
                    // Invia il broadcast
                    sendBroadcast(intent)
                    result.success(true)
                }
                "dismissAlarmByIDWithNoAction" -> {
                    // alarm_id must be numeric text, because it is converted with toInt before it
                    // is put in the intent as an Int.
                    val alarmId = call.argument<String>("alarm_id")
                    if(alarmId!=null) {
                        val intent = Intent("com.syvetra.syvetra.ALARM_ACTION")
                        // Impostare il package per renderlo esplicito
                        intent.setPackage(this.applicationContext.packageName)
                        intent.putExtra("action", "com.zenmerex.alarm.DISMISSALARM_NOACTION")
                        intent.putExtra("alarm_id", alarmId.toInt())
                        intent.putExtra("bundle", this.applicationContext.packageName)
                        this.sendBroadcast(intent)
                    }
                    // Returns true even when alarm_id was missing and no broadcast was sent.
                    result.success(true)
                }

                "stopFGService" -> {
                    // Order: stop the kit service, cancel job 1, stop PMFGService, then broadcast LOG_OUT_ALL to
                    // this app's alarm receivers.
                    stopFGHkitService();
                    removeJobSkeduler()
                    stopFGService()
                    Log.d("stopFGService","STOP SERVICE 3 >> ALARM_ACTION >> LOG_OUT_ALL")
                    val intent = Intent("com.syvetra.syvetra.ALARM_ACTION")
                    // Impostare il package per renderlo esplicito
                    intent.setPackage(this.applicationContext.packageName)
                    intent.putExtra("action", "com.zenmerex.alarm.LOG_OUT_ALL")
                    intent.putExtra("bundle", this.applicationContext.packageName)
                    this.sendBroadcast(intent)
                    result.success(true)
                }

                "reloadAlarms" -> {
                    // Example: a call at 0 s sends the broadcast and sets the flag. A call at 1 s
                    // only returns true. The delayed runnable clears the flag at 3 s, so a call at
                    // 4 s broadcasts again.
                    if(!singleReloadGetAlerts){
                        singleReloadGetAlerts=true;
                        val userId = getSharedPreferences("PMPreference", Context.MODE_PRIVATE).getString("userId", "")
                        Log.d("PmReceiver", "App Force Reload Alarm Start ${userId} -  ")
                        val intent = Intent("com.syvetra.syvetra.SILENTMESSAGE")
                        // Impostare il package per renderlo esplicito
                        intent.setPackage(this.applicationContext.packageName)
                        // A silent-message JSON payload sent under "extra_key". Its
                        // userdata.custom string inserts the stored userId as-is, without quotes,
                        // next to the REFRESHREMINDERS command.
                        val jsonMessage = """{"pw_silent":"1","onStart":false,"pw_msg":"1","p":"__mqwfbW_7T8-4kNthq-2c32t2","s":"simple.mp3","userdata":{"custom":"{\"token\":\"\",\"apb\":\"\",\"uid\":${userId},\"command\":\"REFRESHREMINDERS\"}","id":"user id=${userId}_dev","unique_id":"@PUSHID@"}}"""
                        intent.putExtra("extra_key", jsonMessage)
                        // Invia il broadcast
                        intent.putExtra("bundle", this.applicationContext.packageName)
                        sendBroadcast(intent)
                        Log.d("PmReceiver", "App Force Reload Alarm")

                        // The flag is cleared on the main looper after 3000 ms.
                        Handler(Looper.getMainLooper()).postDelayed({
                            singleReloadGetAlerts=false;
                        }, 3000)
                    }

                    result.success(true); }

                "startFGService" -> {

                    Log.d("PMFGService", "start Service")

                    // Each argument is saved under the key of the same name, with its own apply.
                    // An argument that is missing is passed to putString as null, which removes
                    // that key from the preferences.
                    val preferences = getSharedPreferences("PMPreference", Context.MODE_PRIVATE)
                    preferences.edit().putString("rest_client_secret", call.argument<String>("rest_client_secret")).apply()
                    preferences.edit().putString("rest_client_id", call.argument<String>("rest_client_id")).apply()
                    preferences.edit().putString("rest_domain", call.argument<String>("rest_domain")).apply()
                    preferences.edit().putString("rest_endpoint", call.argument<String>("rest_endpoint")).apply()
                    preferences.edit().putString("userId", call.argument<String>("userId")).apply()

                    preferences.edit().putString("bundle", call.argument<String>("bundle")).apply()
                    Log.d("PMFGService", "Bundle: ${call.argument<String>("bundle")}")

                    Log.d("PMFGService", "start Service 1")

                    preferences.edit().putString("env", call.argument<String>("env")).apply()
                    Log.d("PMFGService", "Authority ${call.argument<String>("env")}")

                    preferences.edit().putString("langAndBundle", call.argument<String>("langAndBundle")).apply()
                    Log.d("PMFGService", "LocAtr ${call.argument<String>("langAndBundle")}")

                    preferences.edit().putString("dmrToken", call.argument<String>("dmrToken")).apply()
                    // Only a placeholder is logged here; the token value itself is never written
                    // to the log.
                    Log.d("PMFGService", "MainUserDMR ***")

                    preferences.edit().putString("alarm_delay", call.argument<String>("alarm_delay")).apply()
                    Log.d("PMFGService", "delay ${call.argument<String>("alarm_delay")}")
                    preferences.edit().putString("alarm_close_text", call.argument<String>("alarm_close_text")).apply()
                    Log.d("PMFGService", "alarm_close_text ${call.argument<String>("alarm_close_text")}")
                    preferences.edit().putString("alarm_snooze_text", call.argument<String>("alarm_snooze_text")).apply()
                    Log.d("PMFGService", "alarm_snooze_text ${call.argument<String>("alarm_snooze_text")}")
                    preferences.edit().putString("alarm_done_text", call.argument<String>("alarm_done_text")).apply()
                    Log.d("PMFGService", "alarm_done_text ${call.argument<String>("alarm_done_text")}")
                    preferences.edit().putString("audio_path", call.argument<String>("audio_path")).apply()
                    Log.d("PMFGService", "audio_path ${call.argument<String>("audio_path")}")

                    preferences.edit().putString("notificatin_title", call.argument<String>("notificatin_title")).apply()
                    preferences.edit().putString("notificatin_content", call.argument<String>("notificatin_content")).apply()

                    preferences.edit().putString("sync_period", call.argument<String>("sync_period")).apply()

                    // All settings are written first, then the job is scheduled, then UPDATE_HKIT
                    // is broadcast, then both services are started. Because apply updates memory
                    // at once, all of these see the new values.
                    addJobSkeduler()

                    startJobSync()

                    startFGService()

                    startFGHkitService();

                    result.success(true); }

                "startFGHkitService" -> {
                    // Starts only the health-data service. The settings, the job and PMFGService
                    // are left alone.
                    startFGHkitService()
                    result.success(true); }

                "hdrDieciHLGEnabled" -> {
                    result.success(hdrDieciHLGEnabled.toString());
                }

                "hdrDieciHDR10Enabled" -> {
                    result.success(hdrDieciHDR10Enabled.toString());
                }

                "hdrDieciHDR10PlusEnabled" -> {
                    result.success(hdrDieciHDR10PlusEnabled.toString());
                }

                "getActiveHKit" -> {
                    // The default is "true", so the kit counts as active until setActiveHKit
                    // stores some other text or the key is deleted.
                    result.success(getSharedPreferences("PMPreference", Context.MODE_PRIVATE).getString("activeHKit", "true")=="true")
                }

                "hasHighSamplingRateSensorsPermission" -> {
                    result.success(hasHighSamplingRateSensorsPermission())
                }

                "highSamplingRateSensorsRequestPermission" -> {
                    // No result is sent here. onRequestPermissionsResult answers the call after
                    // the user responds.
                    requestHighSamplingRateSensorsPermission(result)
                }

                else -> result.notImplemented()
            }
        }

    }

    /**
     * Returns true as soon as either BODY_SENSORS or ACTIVITY_RECOGNITION is granted.
     */
    private fun hasAllHealthServicePermissions(context: Context): Boolean {
        val requiredPermissions = listOf(
            "android.permission.BODY_SENSORS",
            "android.permission.ACTIVITY_RECOGNITION"
        )
        return requiredPermissions.any {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }
    /**
     * Broadcasts UPDATE_HKIT only to receivers in this package, adding the package name as the
     * "bundle" extra.
     */
    fun startJobSync() {
        val intent = Intent("com.syvetra.syvetra.UPDATE_HKIT")
        // Impostare il package per renderlo esplicito
        intent.setPackage(this.applicationContext.packageName)
        intent.putExtra("bundle", this.applicationContext.packageName)
        sendBroadcast(intent)
    }

    /**
     * Scans the running services reported by ActivityManager and matches PMFGService by fully
     * qualified class name.
     */
    fun foregroundServiceRunning(context: Context): Boolean {
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in activityManager.getRunningServices(Int.MAX_VALUE)) {
            if (PMFGService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Does the same class-name check as foregroundServiceRunning, but for
     * HealthDataForegroundService.
     */
    fun foregroundServiceHKitRunning(context: Context): Boolean {
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        return activityManager.getRunningServices(Int.MAX_VALUE)
            .any { HealthDataForegroundService::class.java.name == it.service.className }
    }



    /**
     * Starts PMFGService with the "startService" action only when it is not already listed as
     * running, so repeated calls do not start it twice. Always returns true.
     */
    fun startFGService(): Boolean {

        if (!foregroundServiceRunning(applicationContext)){
            Log.d("MainActivity", "Start FG Service")
            val intent = Intent(applicationContext, PMFGService::class.java).apply {
                action = "startService"
            }
            // A service started this way must call startForeground soon after it starts, or the
            // platform stops it with an error.
            applicationContext.startForegroundService(intent)
        }else{
            Log.d("MainActivity", "Start FG Service - Already RUN")
        }
        return true
    }

    /**
     * Turns the "alarmMap" preference, a JSON object of JSON objects, into a map from alarm id to
     * alarm object. If the value is missing or empty, the result is an empty map.
     */
    fun getAlarmMap(context: Context): HashMap<String, org.json.JSONObject> {
        try{
            val preferences = context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)
            val jsonString = preferences.getString("alarmMap", null)
            val map = HashMap<String, org.json.JSONObject>()

            if (jsonString.isNullOrEmpty()) {
                return map
            } else {
                val jsonObject = org.json.JSONObject(jsonString)
                for (key in jsonObject.keys()) {
                    // getJSONObject throws if any value is not an object. The catch below then
                    // returns an empty map, so one bad entry drops every alarm.
                    val jsonValue = jsonObject.getJSONObject(key)
                    map[key] = jsonValue
                }
                return map
            }
        }catch (ex: Exception){
            return HashMap<String, org.json.JSONObject>()
        }
    }

    /**
     * stopService does nothing if PMFGService is not running. This method returns true in every
     * case.
     */
    fun stopFGService(): Boolean {
        val intent = Intent(applicationContext, PMFGService::class.java).apply {
            action = "stopService"
        }
        applicationContext.stopService(intent)
        return true
    }

    /**
     * Starts HealthDataForegroundService only if it is not already running. Always returns true.
     */
    fun startFGHkitService(): Boolean {
        if (!foregroundServiceHKitRunning(applicationContext)) {
            applicationContext.startForegroundService(Intent(applicationContext, HealthDataForegroundService::class.java))
        }
        return true
    }

    /**
     * Stops HealthDataForegroundService without checking first whether it runs.
     */
    fun stopFGHkitService(): Boolean {
        applicationContext.stopService(Intent(applicationContext, HealthDataForegroundService::class.java))
        return true
    }

    /**
     * Schedules job id 1, which runs PMSyncJobService. Calling it again while the job is pending
     * changes nothing, so startFGService can be called repeatedly.
     */
    fun addJobSkeduler(){

        Log.d("SERVICE_HKIT", "addJobSkeduler")

        Log.d("JobSchedulerPM", "addJobSkeduler start")
        // Ottieni il dispositivo JobScheduler
        val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val allPendingJobs = jobScheduler.allPendingJobs
        // The check is by id only, so a pending job 1 with other settings is kept as it is.
        // removeJobSkeduler cancels this same id.
        val jobExists = allPendingJobs.any { it.id == 1 }
        if (jobExists) {
            Log.d("JobSchedulerPM", "Job già schedulato, non lo aggiungo di nuovo.")
            return
        }


        // Crea il servizio job e programma la pianificazione
        val jobInfo = JobInfo.Builder(1, ComponentName(this, PMSyncJobService::class.java))
            .setPeriodic(15 * 60 * 1000) // Esegui questo job ogni 15 minuti
            .setPersisted(true) // Permetti che il job sopravviva al riavvio del dispositivo
            .build()

        // Pianifica il job
        val result = jobScheduler.schedule(jobInfo)
        // schedule returns RESULT_SUCCESS or RESULT_FAILURE. Both outcomes are only logged, and
        // the caller is not told which one occurred.
        if (result == JobScheduler.RESULT_SUCCESS) {
            Log.d("SERVICE_HKIT", "Job pianificato con successo!")
            Log.d("JobSchedulerPM", "Job pianificato con successo!")
        } else {
            Log.d("SERVICE_HKIT", "Errore nella pianificazione del job.")
            Log.d("JobSchedulerPM", "Errore nella pianificazione del job.")
        }
    }

    /**
     * Works like addJobSkeduler but uses job id 2 and the PmHkitReceiver component.
     * removeJobSkeduler cancels only id 1, so job 2 is never cancelled in this class.
     */
    fun addJobSkedulerHKIT(){
        Log.d("JobSchedulerPM", "addJobSkeduler start")
        // Ottieni il dispositivo JobScheduler
        val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val allPendingJobs = jobScheduler.allPendingJobs
        val jobExists = allPendingJobs.any { it.id == 2 }
        if (jobExists) {
            Log.d("JobSchedulerPM", "Job già schedulato, non lo aggiungo di nuovo.")
            return
        }


        // Crea il servizio job e programma la pianificazione
        val jobInfo = JobInfo.Builder(2, ComponentName(this, PmHkitReceiver::class.java))
            .setPeriodic(15 * 60 * 1000) // Esegui questo job ogni 15 minuti
            .setPersisted(true) // Permetti che il job sopravviva al riavvio del dispositivo
            .build()

        // Pianifica il job
        val result = jobScheduler.schedule(jobInfo)
        if (result == JobScheduler.RESULT_SUCCESS) {
            Log.d("JobSchedulerPM", "Job HKIT pianificato con successo!")
        } else {
            Log.d("JobSchedulerPM", "Errore HKIT nella pianificazione del job.")
        }
    }

    /**
     * Cancels only job id 1. Any exception is logged and swallowed, so the stopFGService channel
     * call still goes on to stop the services.
     */
    fun removeJobSkeduler(){
        try {
            Log.d("stopFGService","STOP SERVICE 4 removeJobSkeduler")
            val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.cancel(1)
            Log.d(
                "stopFGService",
                "STOP SERVICE 5 removeJobSkeduler DONE"
            )
        } catch (ex: Exception) {
            Log.d(
                "stopFGService",
                "STOP SERVICE 5 removeJobSkeduler ERROR $ex"
            )
        }
    }

    /**
     * The list holds a single permission, so this reports whether HIGH_SAMPLING_RATE_SENSORS alone
     * is granted.
     */
    private fun hasHighSamplingRateSensorsPermission(): Boolean {
        val requiredPermissions = listOf(
            "android.permission.HIGH_SAMPLING_RATE_SENSORS"
        )
        return requiredPermissions.any {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestHighSamplingRateSensorsPermission(result: MethodChannel.Result) {
        Log.d("MainActivity", "hasAllHealthServicePermissions >> SensorsPermission >> CHECK")
        pendingResult = result
        // Uses the Activity permission API. The user's answer arrives in
        // onRequestPermissionsResult with REQUEST_CODE_HIGH_SAMPLING.
        requestPermissions(arrayOf("android.permission.HIGH_SAMPLING_RATE_SENSORS"), REQUEST_CODE_HIGH_SAMPLING)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("MainActivity", "hasAllHealthServicePermissions >> SensorsPermission >> START REQUEST ")
        if (requestCode == REQUEST_CODE_HIGH_SAMPLING) {
            // grantResults is empty when the request is interrupted. firstOrNull then gives null,
            // which counts as not granted.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            Log.d("onRequestPermissionsResult", "REQUEST >> hasAllHealthServicePermissions >> SensorsPermission >> PERMISSION_GRANTED ")
            pendingResult?.success(granted)
        } else {
            // Any other request code answers a waiting Dart call with false.
            pendingResult?.success(false)
        }
    }

    companion object{
        /**
         * This channel name must match the name the Dart side uses when it creates its
         * MethodChannel.
         */
        private const val CHANNEL = "com.syvetra.syvetra/utils"


    }
}
