/*
 * Runs a started foreground service that keeps reminder alarms in step with a server and reports
 * how the user answered each alarm. onCreate creates the alarm client and registers two receivers
 * for the app's own broadcasts. The first receiver takes a refresh command inside a JSON payload,
 * fetches the reminder list, cancels every existing alarm and schedules one alarm per entry. The
 * second receiver takes the user's response to a fired alarm, reschedules the alarm on skip or
 * dismiss, and sends a status for every reminder id linked to that alarm. Both receivers share
 * alarmMap, which maps an alarm id to the JSON entry it was scheduled from. onStartCommand keeps
 * the service in the foreground, and onDestroy cancels all alarms and unregisters both receivers.
 */
package com.syvetra.syvetra

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.zenmerex.alarm.api.AlarmApiImpl
import com.zenmerex.alarm.generated.AlarmSettingsWire
import com.zenmerex.alarm.generated.NotificationSettingsWire
import com.zenmerex.alarm.generated.VolumeSettingsWire
import com.syvetra.syvetra.network.NetworkReminder
import org.json.JSONArray
import org.json.JSONObject

class PMFGService : Service() {
    /**
     * Assigned in onCreate. Every use goes through ?., so scheduling or clearing before onCreate
     * does nothing.
     */
    private var alarmManager: AlarmApiImpl? = null

    /**
     * These are the action strings the two receivers are registered for in onCreate: SILENTMESSAGE
     * carries server commands and ALARM_ACTION carries alarm responses.
     */
    private var SILENTMESSAGE = "com.syvetra.syvetra.SILENTMESSAGE"
    private var ALARM_ACTION = "com.syvetra.syvetra.ALARM_ACTION"

    /**
     * Binding is not supported. The service is driven only through start intents and the two
     * broadcasts, so a bind gets no interface.
     */
    override fun onBind(intent: Intent?): IBinder? {
        Log.d("PMFGService","onBind >> ")
        return null
    }

    /**
     * The key is the alarm id as decimal text and the value is the JSON entry holding title,
     * message, subuser and the ids array. A refresh and mockedAlarm write it,
     * cleanAllScheduleNotification empties it, and alarmEventReceiver reads it to rebuild a
     * snoozed alarm and to find which ids to report.
     */
    val alarmMap = HashMap<String, JSONObject>()

    /**
     * Schedules one alarm 20 seconds ahead under id 100 and records an entry whose ids array holds
     * a single reminder id, so the response path can run without a server refresh. For example, a
     * call at 1,000,000 ms sets the alarm for 1,020,000 ms.
     */
    fun mockedAlarm(context: Context?){

        val sharedPref = context?.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)
        // getString returns the given default when a key was never written, so the labels and the
        // sound path have a value whenever the preferences object exists.
        val alarm_close_text = sharedPref?.getString("alarm_close_text", "Annulla")
        val alarm_snooze_text = sharedPref?.getString("alarm_snooze_text", "Ricordamelo tra 15 min")
        val alarm_done_text = sharedPref?.getString("alarm_done_text", "Pillola presa")
        val audio_path = sharedPref?.getString("audio_path", "assets/marimba.mp3")
        val alarm_date = System.currentTimeMillis() + 20000
        val id = 100L


        var alarmObject = JSONObject()
        alarmObject.put("id",  id.toString())
        alarmObject.put("ids",  JSONArray("[24373]"))
        alarmObject.put("schedule",  alarm_date)
        alarmObject.put("action","")
        alarmObject.put("title","Allegria")
        alarmObject.put("message","E' ora della pillolona blu")
        alarmObject.put("subuser","")
        alarmObject.put("detts", JSONArray("[{\"id\":24373,\"uid\":7071,\"subid\":0,\"title\":\"Ore 09:10 FARMACO BASE\",\"message\":\"Dose: 2/3\",\"subuser\":\"\",\"farmaco\":\"FARMACO BASE\",\"ora\":\"Ore 09:10\",\"dose\":\"2/3\",\"showpostponi\":false}]"))
        // Removing before putting gives the same result as a plain put: any earlier entry stored
        // under id 100 is replaced.
        if (alarmMap.keys.contains(id.toString())) {
            alarmMap.remove(id.toString())
        }
        alarmMap[id.toString()] = alarmObject
        Log.d("PMFGService", "MOCK JSON $id -- $alarmObject")
        scheduleNotification(
            id,
            alarm_date,
            "Allegria",
            "E' ora della pillolona blu",
            alarm_close_text!!,
            alarm_snooze_text!!,
            alarm_done_text!!,
            audio_path!!
        )
    }

    /**
     * Order matters here. alarmManager must exist before any broadcast can schedule, and each
     * lateinit receiver must be assigned before its registerReceiver call; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    override fun onCreate() {
        super.onCreate()
        alarmManager = AlarmApiImpl(applicationContext)

        Log.d("PMFGService","onCreate >> ")
        Log.d("PMFGService","onCreate >> ")


        // Handles the user's answer to a fired alarm. The action decides the flags and whether the
        // alarm is set again, and the stored entry decides which reminder ids receive a status
        // call.
        alarmEventReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {

                    Log.d("PMFGService","ALARM ACTION EVENT RECEIVED")

                    // A missing extra yields 0. The id is looked up as text, so alarm_id 57
                    // matches key "57", the same text recoveryID.toString() produced when the Long
                    // 57 was stored.
                    var id = intent?.getIntExtra("alarm_id", 0)
                    var action = intent?.getStringExtra("action")
                    val sharedPref = context?.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)
                    val alarm_close_text = sharedPref?.getString("alarm_close_text", "Annulla")
                    val alarm_snooze_text = sharedPref?.getString("alarm_snooze_text", "Ricordamelo tra 15 min")
                    val alarm_done_text = sharedPref?.getString("alarm_done_text", "Pillola presa")
                    val audio_path = sharedPref?.getString("audio_path", "assets/marimba.mp3")
                    // Snooze length in seconds, stored as text. It must parse as a whole number
                    // for the skip and dismiss branch.
                    val alarm_delay = sharedPref?.getString("alarm_delay", "900")

                    Log.d("PMFGService","ALARM ACTION EVENT RECEIVED $id - $action")
                    // DONE sets consumato and STOP sets skip. Every other action, skip and dismiss
                    // included, leaves both flags false.
                    val consumato = "com.zenmerex.alarm.ACTION_DONE" == action;
                    val skip = "com.zenmerex.alarm.ACTION_STOP" == action
                    // This value only appears in the log line below.
                    val scheduling = alarmMap.keys.contains(id?.toString())
                    var sub = 0

                        Log.d("PMFGService", "CALL setStatoReminderTerapiaPaziente >> RECOVERY OBJ " + id + " - " + scheduling + " - " + alarmMap)

                        // The lookup happens before the skip/dismiss branch. That branch
                        // reschedules under the same id without touching the map, so the entry
                        // survives and a later response to the rescheduled alarm finds it again.
                        val recoveryAlarmObj: JSONObject? = if (alarmMap.keys.contains(id?.toString())) {
                            Log.d("PMFGService", "CALL setStatoReminderTerapiaPaziente >> RECOVERY OBJ 1")
                            alarmMap[id?.toString()]
                        } else {
                            null
                        }

                        Log.d(
                            "PMFGService",
                            "CALL setStatoReminderTerapiaPaziente >> RECOVERY OBJ 2 $recoveryAlarmObj"
                        )

                        // With the default delay of 900 the alarm is set for now + 900,000 ms and
                        // sub becomes 15. A delay of 90 gives 90,000 ms and sub 1, because integer
                        // division drops the remainder.
                        if ("com.zenmerex.alarm.ACTION_SKIP" == action || "com.zenmerex.alarm.ACTION_DISMISS" == action) {

                            Log.d("PMFGService", "TO DO SCHEDULE >> " + alarmMap.containsKey(id?.toString()))
                            if (alarmMap.keys.contains(id?.toString())) {

                                var recoveryAlarmObj = alarmMap[id?.toString()];
                                // id is non-null here because the map held its text. Widening Int
                                // to Long keeps the value, so the new alarm uses the id of the
                                // alarm that fired.
                                val entityID = id.toString().toInt()
                                val recoveryID = entityID.toLong()

                                val currentTime = System.currentTimeMillis()
                                var alarmtime = currentTime + (alarm_delay!!.toInt() * 1000)
                                var titleString = (recoveryAlarmObj?.get("title")).toString()

                                var messageString = (recoveryAlarmObj?.get("message")).toString()

                                val subuser = (recoveryAlarmObj?.get("subuser")).toString()
                                // A non-empty subuser is appended after one space: message "X" and
                                // subuser "Y" become "X Y". The refresh path builds messages the
                                // same way.
                                if (subuser != "") {
                                    messageString = "$messageString $subuser"
                                }

                                scheduleNotification(
                                    recoveryID,
                                    alarmtime,
                                    titleString,
                                    messageString,
                                    alarm_close_text!!,
                                    alarm_snooze_text!!,
                                    alarm_done_text!!,
                                    audio_path!!
                                )

                            }

                            // Postponement in minutes sent to the server
                            sub = alarm_delay!!.toInt() / 60
                        }

                        // When the id has no entry, the else branch only logs and no status is
                        // sent.
                        val networkReminder = NetworkReminder()
                        Log.d("PMFGService", "CALL setStatoReminderTerapiaPaziente >> START >> ${alarmMap.containsKey(id?.toString())} - ${id?.toLong()}")
                        if (recoveryAlarmObj != null) {
                            Log.d("PMFGService", "CALL setStatoReminderTerapiaPaziente >> START 1")

                            Log.d("PMFGService", "CALL setStatoReminderTerapiaPaziente >> START 2")

                            // Every element of the entry's ids array gets its own call with the
                            // same flags, so an alarm covering three reminders sends three
                            // requests. The flags go as text, for example "false", "true", "15".
                            // When ids is not an array, no call is made.
                            val idsSet = recoveryAlarmObj.get("ids");
                            if(idsSet != null){

                                Log.d("PMFGService", "CALL setStatoReminderTerapiaPaziente >> START 4")
                                if (idsSet is JSONArray) {
                                    for (i in 0 until idsSet.length()) {
                                        Log.d("PMFGService", "CALL setStatoReminderTerapiaPaziente >> START 6 >> ${idsSet[i]} >> ${idsSet.get(i)}")

                                        networkReminder.setStatoReminderTerapiaPaziente(
                                            applicationContext,
                                            idsSet.get(i).toString(),
                                            consumato.toString(),
                                            skip.toString(),
                                            sub.toString(),
                                            onSuccess = { data ->

                                                Log.d(
                                                    "PMFGService",
                                                    "CALL setStatoReminderTerapiaPaziente >> DONE $data"
                                                )

                                            },
                                            onError = { info ->

                                                Log.d(
                                                    "PMFGService",
                                                    "CALL setStatoReminderTerapiaPaziente >> Error $info"
                                                )
                                            },
                                            ""
                                        );

                                    }
                                }
                                Log.d("PMFGService", "CALL setStatoReminderTerapiaPaziente >> CALL ")
                            }

                        } else {
                            Log.d("PMFGService", "Alarm Dismiss " + id.toString())
                        }



            }
        }

        Log.d("PMFGService","onCreate >> alarmEventReceiver")

        // Handles commands pushed to the app. The payload is JSON whose userdata.custom field is
        // itself JSON text carrying uid, command and token, and only the refresh command causes
        // any scheduling.
        customEventReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {

                // Lista dei canali di notifica


                val notificationChannels = getSystemService(NotificationManager::class.java).notificationChannels

                // Itera sui canali di notifica e registra i loro nomi e ID
                Log.d("PMFGService", "notificationChannels ${notificationChannels.size}")
                // Listing the channels only writes to the log and has no effect on how the payload
                // is handled.
                for (channel in notificationChannels) {
                    val channelId = channel.id
                    val channelName = channel.name
                    val channelImportance = channel.importance

                    Log.d("PMFGService", " NOTIFICATION -> ID: $channelId, Nome: $channelName, Importanza: $channelImportance")
                }

                // Riceve l'evento personalizzato e ottiene l'extra
                val eventPayload = intent?.getStringExtra("extra_key")

                Log.d("PMFGService", "PMFGService Evento personalizzato ricevuto")

                // A null payload, a missing key or a failed cast anywhere in this block ends in
                // the catch, which only logs, so the current alarms stay as they are.
                try {

                    var jsObj:JSONObject = JSONObject(eventPayload)
                    var recovery_userdata:Any? = jsObj.get("userdata");
                    // custom is read as a string and parsed a second time. For example,
                    // {"userdata":{"custom":"{\"uid\":7,\"command\":\"REFRESHREMINDERS\",\"token\":\"t\"}"}}
                    // yields uid 7 and the refresh command.
                    var recovery_custom = (recovery_userdata as JSONObject).get("custom").toString()
                    var recovery_custom_json = JSONObject(recovery_custom)
                    var recovery_uid = recovery_custom_json.get("uid")
                    var recovery_command = recovery_custom_json.get("command")
                    // The token is read but not used by the code below.
                    var recovery_token = recovery_custom_json.get("token")



                    val sharedPref = context?.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)
                    val alarm_close_text = sharedPref?.getString("alarm_close_text", "Annulla")
                    val alarm_snooze_text = sharedPref?.getString("alarm_snooze_text", "Ricordamelo tra 15 min")
                    val alarm_done_text = sharedPref?.getString("alarm_done_text", "Pillola presa")
                    val audio_path = sharedPref?.getString("audio_path", "assets/marimba.mp3")

                    // Every other command is parsed and then ignored.
                    if (recovery_command == "REFRESHREMINDERS") {

                        var networkReminder: NetworkReminder = NetworkReminder();

                        // The fetch is keyed by the uid from the payload. On error only a log line
                        // is written, so the existing alarms and map entries remain in place.
                        networkReminder.getAlerts(applicationContext,
                            recovery_uid!!,
                            onSuccess = { data ->

                                    // Cleared only once the new reminders are in, so a failed fetch keeps the old ones.
                                    cleanAllScheduleNotification()

                                    Log.d("PMFGService", "getAlertsSoap Service Done - " + data.toString())

                                    val schedules = data.getJSONObject("schedules")

                                    Log.d("PMFGService", "getAlertsSoap Service Done - 1")
                                    val schedules_keys = schedules.keys()
                                    while (schedules_keys.hasNext()) {
                                        // Each key of schedules is a fire time in epoch seconds,
                                        // and each value is one alarm entry.
                                        val key = schedules_keys.next();
                                        Log.d("PMFGService", "getAlertsSoap Service Done - 2")
                                        val schedule = schedules.getJSONObject(key)


                                        Log.d("PMFGService", "getAlertsSoap Service Done - 3")
                                        val idsSet = schedule.get("ids")
                                        if (idsSet != null) {
                                            if (idsSet is JSONArray) {
                                                if (idsSet.length() > 0) {
                                                    // Only the first element becomes the alarm id, but
                                                    // the whole entry is stored. For example, ids [501,
                                                    // 502] schedules alarm 501, and a response to it
                                                    // later reports both 501 and 502.
                                                    val entityID = idsSet.get(0).toString().toInt()
                                                    val recoveryID = entityID.toLong()
                                                    Log.d("PMFGService", "getAlertsSoap Service Done - 4")
                                                    // Converts seconds to milliseconds: key "1200"
                                                    // becomes 1,200,000 ms. toInt restricts keys to at
                                                    // most 2147483647 seconds, and multiplying by 1000L
                                                    // makes the product a Long so it cannot overflow
                                                    // Int.
                                                    val alarm_date = key.toString().toInt() * 1000L
                                                    Log.d("PMFGService", "getAlertsSoap Service Done - 5")
                                                    val recovery_title = schedule.get("title").toString()
                                                    Log.d("PMFGService", "getAlertsSoap Service Done - 6")
                                                    var recovery_message = schedule.get("message").toString()
                                                    Log.d("PMFGService", "getAlertsSoap Service Done - 7")
                                                    val recovery_subuser = schedule.get("subuser").toString()

                                                    Log.d("PMFGService", "getAlertsSoap Service Done - 8")
                                                    if (recovery_subuser != "") {
                                                        recovery_message = "$recovery_message $recovery_subuser"
                                                    }

                                                    Log.d("PMFGService", "getAlertsSoap Service Done - 9")
                                                    // When two entries share the same first id, only the
                                                    // later one stays in the map, and both are passed to
                                                    // setAlarm under that id.
                                                    if (alarmMap.keys.contains(recoveryID.toString())) {
                                                        alarmMap.remove(recoveryID.toString())
                                                    }
                                                    alarmMap[recoveryID.toString()] = schedule;
                                                    Log.d(
                                                        "PMFGService",
                                                        "SCHEDULE " + " - " + recoveryID + " - " + alarm_date + " - " + recovery_title + " - " + recovery_message + " - " + alarm_close_text + " - " + alarm_snooze_text + " -" + alarm_done_text + " - " + audio_path + " "
                                                    )
                                                    // scheduleNotification catches its own exceptions,
                                                    // so one failing entry does not stop the loop over
                                                    // the remaining schedules.
                                                    scheduleNotification(
                                                        recoveryID,
                                                        alarm_date,
                                                        recovery_title,
                                                        recovery_message,
                                                        alarm_close_text!!,
                                                        alarm_snooze_text!!,
                                                        alarm_done_text!!,
                                                        audio_path!!
                                                    )
                                                } else {
                                                    // An entry with an empty or non-array ids is skipped
                                                    // with a log line and is not stored in the map.
                                                    Log.d("PMFGService", "ERROR - ids Array is Empty ")
                                                }
                                            } else {
                                                Log.d("PMFGService", "ERROR - ids is not Array")
                                            }
                                        } else {
                                            Log.d("PMFGService", "ERROR - ids == null")
                                        }
                                    }
                            },
                            onError = { info ->
                                Log.d("PMFGService", "ERROR - getAlertsSoap - " + info + " ")
                            },
                            ""
                        );

                    }

                } catch (e: Exception) {
                    Log.d("PMFGService", "ERROR - customEventReceiver - " + e + " ")
                }
            }
        }

        Log.d("PMFGService","onCreate >> customEventReceiver")

        // From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps from reaching the receiver. A failed registration there is only logged. Older
        // versions use the two-argument form.
        val filter = IntentFilter(SILENTMESSAGE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            try {
                Log.d("PMFGService","onCreate >> 1 " + customEventReceiver + " - " + filter)
                registerReceiver(customEventReceiver, filter, RECEIVER_NOT_EXPORTED)
                Log.d("PMFGService","onCreate >> 1 DONE")
            }catch (e: Exception){
                Log.d("PMFGService","onCreate >> 1 ERROR " + e)
            }
        } else {
            Log.d("PMFGService","onCreate >> 3")
            registerReceiver(customEventReceiver, filter)
            Log.d("PMFGService","onCreate >> 3DONE")
        }

        // The alarm-response receiver is registered the same way. Receivers registered without a
        // handler run on the main thread, so the two receivers run one at a time against alarmMap.
        val filter1 = IntentFilter(ALARM_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            try {
                Log.d("PMFGService","onCreate >> 5 "+ alarmEventReceiver + " - " + filter1)
                registerReceiver(alarmEventReceiver, filter1, RECEIVER_NOT_EXPORTED)
                Log.d("PMFGService","onCreate >> 5 DONE")
            }catch (e: Exception){
                Log.d("PMFGService","onCreate >> 5 ERROR " + e)
            }
        } else {
            Log.d("PMFGService","onCreate >> 6")
            registerReceiver(alarmEventReceiver, filter1)
            Log.d("PMFGService","onCreate >> 6 DONE")
        }

    }

    /**
     * The date is an absolute epoch time in milliseconds, and the id is the one alarmEventReceiver
     * later gets back as alarm_id. Volume has no fade steps and is not enforced, and the
     * notification carries the title, message and three button labels. Exceptions are caught and
     * logged so the caller can continue.
     */
    fun scheduleNotification(
        id: Long, date: Long,
        title: String,
        message: String,
        closeButton: String,
        snoozeButton: String,
        doneButton: String,
        audioPath: String,
    ) {
        try {
            Log.d("PMFGService",
                "setAlarm >> DATA -> " + id + " - " + date + " - " + title + " - " + message + " - " + closeButton + " - " + snoozeButton + " - " + doneButton + " - " + audioPath +"  "
            )

            alarmManager?.setAlarm(
                AlarmSettingsWire(
                    id,
                    date,
                    audioPath,
                    VolumeSettingsWire(fadeSteps = emptyList(), volumeEnforced = false),
                    NotificationSettingsWire(
                        title,
                        message,
                        closeButton,
                        snoozeButton,
                        doneButton
                    ),
                    true,
                    true,
                    false,
                    true,
                    true,
                    true
                )
            )



        } catch (e: Exception) {
            Log.d("PMFGService", "setAlarm >> Error " + e)
        }
    }

    /**
     * Stops every alarm through the client and empties alarmMap, so a response to an alarm from an
     * earlier list finds no entry and sends no status. It runs before a refresh reschedules and
     * again in onDestroy.
     */
    fun cleanAllScheduleNotification() {
        try {
            Log.d("PMFGService", "alarmManager >> cleanAllScheduleNotification")

            alarmManager?.stopAll()
            alarmMap.clear()
            Log.d("PMFGService", "alarmManager >> cleanAllScheduleNotification Done")

        } catch (e: Exception) {
            Log.d("PMFGService", "alarmManager >> cleanAllScheduleNotification Error " + e)
        }
    }

    /**
     * Handles start requests. Both the null-intent case and "startService" build a low-importance
     * channel and a notification that opens MainActivity, then enter the foreground; every other
     * action only logs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Lista dei canali di notifica


        val notificationChannels = getSystemService(NotificationManager::class.java).notificationChannels

        // Itera sui canali di notifica e registra i loro nomi e ID
        Log.d("PMFGService", "notificationChannels ${notificationChannels.size}")
        for (channel in notificationChannels) {
            val channelId = channel.id
            val channelName = channel.name
            val channelImportance = channel.importance

            Log.d("PMFGService", " NOTIFICATION -> ID: $channelId, Nome: $channelName, Importanza: $channelImportance")
        }

        // The system passes a null intent when it recreates a sticky service after killing it. The
        // service goes foreground again and returns START_NOT_STICKY, so it is not brought back a
        // second time after a further kill.
        if (intent == null) {
            Log.d("PMFGService", "Received null intent")
            val channelId = "FOREGROUND_SERVICE_CHANNEL"
            val channelName = "Foreground Service Notifications"
            val importance = NotificationManager.IMPORTANCE_LOW

            // Creating a channel whose id already exists does not change that channel's
            // importance, so repeating this on every start adds no second channel.
            val channel = NotificationChannel(channelId, channelName, importance)

            var intent = Intent(applicationContext, MainActivity::class.java)

            // PendingIntents need FLAG_IMMUTABLE or FLAG_MUTABLE from API 31. Both branches use
            // request code 100 with FLAG_UPDATE_CURRENT, so they share one PendingIntent.
            val pendingIntent =
                PendingIntent.getActivity(
                    applicationContext,
                    100,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

            val notificationManager =
                getSystemService(NotificationManager::class.java)

            notificationManager?.createNotificationChannel(channel)

            val notification =
                Notification.Builder(applicationContext, channelId)
                    .setContentIntent(pendingIntent) // Set the Intent that will fire when the user taps the notification
                    .setContentTitle("Servizio Attivo")
                    .setContentText("Pm Servizio Attivo")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .build()


            // From API 34 startForeground must be given a foreground service type, here special
            // use. API 33 and below use the two-argument form. Both branches use notification id
            // 1001, so later starts replace the same notification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startForeground(1001, notification)
                Log.d("PMFGService", "onStartCommand >> null DONE 1")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                Log.d("PMFGService", "onStartCommand >> null DONE 2")
            }else {
                startForeground(1001, notification)
                Log.d("PMFGService", "onStartCommand >> null DONE 3")
            }

            return START_NOT_STICKY
        }

        Log.d("PMFGService","onStartCommand >>onStartCommand 1 " + intent + " - " + flags + " - " + startId)

        Log.d("PMFGService","onStartCommand >>onStartCommand 2")
        if (intent.action != null) {
            Log.d("PMFGService","onStartCommand >>onStartCommand 3")
            Log.d("PMFGService","onStartCommand >> " + intent.action)
            // "stopService" only logs. The service keeps running and stays in the foreground.
            if (intent.action == "stopService") {
                Log.d("PMFGService","execute Stop Monitor >> " + intent.action)
            } else if (intent.action == "startService") {
                Log.d("PMFGService","execute Start Monitor >> " + intent.action)
                val channelId = "FOREGROUND_SERVICE_CHANNEL"
                val channelName = "Foreground Service Notifications"
                val importance = NotificationManager.IMPORTANCE_LOW

                val channel = NotificationChannel(channelId, channelName, importance)

                val notificationManager =
                    getSystemService(NotificationManager::class.java)

                notificationManager?.createNotificationChannel(channel)

                var activityIntent = Intent(applicationContext, MainActivity::class.java)

                val pendingIntent =
                    PendingIntent.getActivity(
                        applicationContext,
                        100,
                        activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                val notification =
                    Notification.Builder(applicationContext, channelId)
                        .setContentIntent(pendingIntent) // Set the Intent that will fire when the user taps the notification
                        .setContentTitle("Salutenet")
                        .setContentText("Salutenet servizio attivo")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(true)
                        .build()

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    startForeground(1001, notification)
                    Log.d("PMFGService", "onStartCommand >> " + intent.action + " DONE 1")
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                    Log.d("PMFGService", "onStartCommand >> " + intent.action + " DONE 2")
                }else {
                    startForeground(1001, notification)
                    Log.d("PMFGService", "onStartCommand >> " + intent.action + " DONE 3")
                }



            }
        } else {

            Log.d("PMFGService","onStartCommand >> " + intent.action + " G1")
        }
        // Returns Service's default, which is START_STICKY for current targets. After a kill, the
        // system can therefore recreate the service with a null intent, which reaches the branch
        // above.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Alarms are cancelled and the map cleared before the receivers are unregistered, so nothing
     * scheduled by this instance is left to fire after it is gone.
     */
    override fun onDestroy() {
        Log.d("PMFGService", "onStartCommand >> onDestroy")
        cleanAllScheduleNotification()
        unregisterReceiver(customEventReceiver)
        unregisterReceiver(alarmEventReceiver)
        super.onDestroy()
    }

    /**
     * Assigned in onCreate before registration. Reading either field before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var customEventReceiver: BroadcastReceiver
    private lateinit var alarmEventReceiver: BroadcastReceiver
}
