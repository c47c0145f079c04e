/*
 * Shared helpers for this package's broadcast receivers: they keep a '#'-joined backlog string and
 * a map of alarm JSON objects in the "PMPreference" shared preferences, and hand alarms to
 * AlarmApiImpl. scheduleNotification wraps plain alarm fields into an AlarmSettingsWire,
 * mockedAlarm builds one fixed alarm entry, adds it to a map the caller owns and schedules it, and
 * rescheduleAlarms registers again the alarms AlarmStorage returns. getAlarmMap and saveAlarmMap
 * round-trip the map through one JSON string under "alarmMap", so a caller that changes the map
 * must save it for the change to last.
 */
package com.syvetra.syvetra.pmreceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import com.zenmerex.alarm.api.AlarmApiImpl
import com.zenmerex.alarm.generated.AlarmSettingsWire
import com.zenmerex.alarm.generated.NotificationSettingsWire
import com.zenmerex.alarm.generated.VolumeSettingsWire
import com.zenmerex.alarm.services.AlarmStorage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Abstract, so subclasses supply onReceive; the helpers hold no fields and read all state through
 * the Context they are given.
 */
abstract class PMBaseReceiver: BroadcastReceiver() {

    /**
     * Only the exact package name "com.syvetra.syvetra" gives the first tag; equals is
     * case-sensitive, and any other value, including a different case, gives the second.
     */
    fun getContextString(name:String):String {

        if (name.equals("com.syvetra.syvetra")) {

            return "PmReceiverPM"

        } else {
            return "PmReceiverCIAODOTTORE"

        }
    }


    /**
     * Same package test as getContextString, returning the error-flow variant of the log tag.
     */
    fun getContextStringErrorFlow(name:String):String {

        if (name.equals("com.syvetra.syvetra")) {
            return "PmReceiverErrorFlowPM"
        } else {
            return "PmReceiverErrorFlowCIAODOTTORE"

        }
    }

    fun saveBackLog(context: Context, data: String) {

        val sp = context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)

        var oldData = sp?.getString("backLog2", "")

        // Appends data to the stored backLog2 string with '#' between entries: an empty store plus
        // "a" gives "a", then adding "b" gives "a#b".
        if (oldData== "") {
            oldData = data }
        else {
            oldData = "${oldData}#${data}"
        }

        Log.d("PmReceiver", "Error Flow >> Alarm Flow >> SAVE DATA backLog >> ${oldData}")
        Log.d("PmReceiver", "BackLog >> UPDATE DATA >>BACKLOG ${oldData}")

        // apply updates the in-memory preferences at once and writes to disk in the background.
        sp?.edit()?.putString("backLog2",oldData )?.apply()

    }

    /**
     * Writes the whole "alarmMap" value from scratch on each call, so keys missing from alarmMap
     * are dropped from storage; if an exception is thrown, it is only logged and nothing is
     * written.
     */
    fun saveAlarmMap(context: Context,alarmMap: HashMap<String, JSONObject>) {

        try {
            val prefs = context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            val jsonObject = JSONObject()
            for ((key, value) in alarmMap) {
                jsonObject.put(key, value)
            }
            editor.putString("alarmMap", jsonObject.toString())
            editor.apply()
        } catch (e: Exception) {
            Log.d("PmReceiver", "SAVE ALARMS ERROR ${e}")
        }
    }



    fun getAlarmMap(context: Context): HashMap<String, JSONObject> {
        try {
            val prefs = context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)
            val jsonString = prefs.getString("alarmMap", null)
            val alarmMap = HashMap<String, JSONObject>()

            // A missing or empty stored string yields an empty map; any parse error, such as a
            // value that is not a JSON object, also yields an empty map rather than the entries
            // read so far.
            if (!jsonString.isNullOrEmpty()) {
                val jsonObject = JSONObject(jsonString)
                jsonObject.keys().forEach { key ->
                    val alarmData = jsonObject.getJSONObject(key)
                    alarmMap[key] = alarmData
                }
            }
            return alarmMap
        } catch (e: Exception) {
            return HashMap()
        }
    }

    /*

        alarmap ->

        id,
        json {
          "id": "...",
          "ids": [...],
        "schedule":  ,
        "action": "",
        "title": "titolo",
        "message": "...",
        "subuser": ""    "detts": [***]
         */

    ///////////// SCHEDULE

    fun scheduleNotification(alarmManager: AlarmApiImpl?, id: Long,
                             date: Long, title:String, message:String,
                             closeButton: String, snoozeButton: String, doneButton: String, audioPath: String) {
        // date is in epoch milliseconds; when alarmManager is null, the safe call skips setAlarm
        // and only the log lines run.
        try {
            Log.d("PmReceiver", "getAlertsSoap Service Done -> SCHEDULE ${id} - $date - $title - $message - $closeButton - $snoozeButton - $doneButton - $audioPath ")

            Log.d("PmADDAlarm", "PmSilentReceiver >> SCHEDULE  - $id - ${date} - $title - $message - $closeButton - $snoozeButton - $doneButton - $audioPath  ")

            // The six trailing booleans are passed by position, so their order must match the
            // AlarmSettingsWire constructor.
            alarmManager?.setAlarm(
                AlarmSettingsWire(
                    id,
                    date, //milliseconds from epoch
                    audioPath,
                    VolumeSettingsWire(
                        fadeSteps =  listOf(),
                        volumeEnforced = false
                    ),
                    NotificationSettingsWire(
                        title = title,
                        body = message,
                        stopButton = closeButton,  // Configurable close button label
                        snoozeButton = snoozeButton,
                        doneButton = doneButton
                    ),
                    true,
                    true,
                    false,
                    true,
                    true,
                    true
                )
            )
            
        } catch( e: Exception) {
            // Any exception from building or setting the alarm is logged here and not rethrown.
            Log.d("PmReceiver", "setAlarm >> Error ${e}")
        }
    }



    /**
     * Builds one fixed alarm whose id and fire time both come from seconds: with seconds = 60 the
     * id is 1739779800 + 60 = 1739779860, and the alarm fires 60 000 ms after now.
     */
    fun mockedAlarm(context: Context?, alarmMap: HashMap<String, JSONObject>, alarmManager: AlarmApiImpl?, seconds: Int) {


        val sp = context?.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)

        // Button labels and the audio path come from preferences, and the literal defaults are
        // used when a key is absent.
        val closeBtn = sp?.getString("alarm_close_text", "Annulla")
        val snoozeBtn = sp?.getString("alarm_snooze_text","Ricordamelo tra 15 min")
        val doneBtn =sp?.getString("alarm_done_text","Pillola presa")
        val audioPath = sp?.getString("audio_path","assets/marimba.mp3")
        val startTime = "1739779800"


        val id = Integer.parseInt(startTime).toLong() + seconds
        val timeMillis = System.currentTimeMillis() + (seconds * 1000)

        val title = "Allegria"
        val message = "E' ora della pillolona blu"

        val alDic = JSONObject()
        alDic.put("id", "${id}")
        // ids lists the id values of the three detts entries below, 2400, 2500 and 2600.
        alDic.put("ids", JSONArray("[2400, 2500, 2600]"))
        alDic.put("schedule", timeMillis )
        alDic.put("action", "")
        alDic.put("title", title)
        alDic.put("message", message)
        alDic.put("subuser", "")
        alDic.put("detts", JSONArray("[{\"id\":2400,\"uid\":7071,\"subid\":0,\"title\":\"Ore 09:10 FARMACO BASE\",\"message\":\"Dose: 2/3\",\"subuser\":\"\",\"farmaco\":\"FARMACO BASE\",\"ora\":\"Ore 09:10\",\"dose\":\"2/3\",\"showpostponi\":false},{\"id\":2500,\"uid\":7071,\"subid\":0,\"title\":\"Ore 09:10 FARMACO BASE\",\"message\":\"Dose: 2/3\",\"subuser\":\"\",\"farmaco\":\"FARMACO BASE\",\"ora\":\"Ore 09:10\",\"dose\":\"2/3\",\"showpostponi\":false},{\"id\":2600,\"uid\":7071,\"subid\":0,\"title\":\"Ore 09:10 FARMACO BASE\",\"message\":\"Dose: 2/3\",\"subuser\":\"\",\"farmaco\":\"FARMACO BASE\",\"ora\":\"Ore 09:10\",\"dose\":\"2/3\",\"showpostponi\":false}]"))

        // Any earlier entry under the same id key is replaced, so repeated calls with equal
        // seconds leave a single entry.
        if (alarmMap.keys.contains("${id}")) {
            alarmMap.remove("${id}")
        }


        // Only the map passed in changes; nothing is stored here, so the caller must call
        // saveAlarmMap to keep the entry.
        alarmMap.put("${id}", alDic)

        Log.d("PmReceiver", "MOCK JSON ${id} -- ${alDic}")

        scheduleNotification(alarmManager, id, timeMillis, title, message, closeBtn!!, snoozeBtn!!, doneBtn!!, audioPath!!)


    }

    /**
     * Registers again each alarm AlarmStorage returns, but skips any alarm isRinging reports as
     * ringing.
     */
    fun rescheduleAlarms(context: Context, alarmApi: AlarmApiImpl) {
        Log.d("PmReceiver", "PmSilentReceiver on Error Force rescheduleAlarms")
        val alarmStorage = AlarmStorage(context)
        val savedAlarms = alarmStorage.getSavedAlarms()

        Log.d("PmReceiver", "PmSilentReceiver on Error Force rescheduleAlarms ${savedAlarms.size} alarms")


        savedAlarms.forEach { alarm ->

            try {

                Log.d("PmReceiver", "PmSilentReceiver on Error Force rescheduleAlarms >> ${alarm.id}")
                    if (!alarmApi.isRinging(alarm.id.toLong())) {
                        alarmApi.setAlarm(alarm)
                    }

            } catch (e: Exception) {
                Log.d("PmReceiver", "PmSilentReceiver on Error Force rescheduleAlarms >> ERROR >>  ${alarm.id} - $e")
            }
        }
    }

}
