/*
 * Handles a silent push broadcast. It first checks the action and that the message targets this
 * app's package, then parses nested JSON. For the REFRESHREMINDERS command it asks NetworkReminder
 * for the user's alerts, passing any stored backlog. On success it saves two message settings,
 * removes the backlog, stops every alarm, rebuilds the shared alarm map from the returned
 * schedules, schedules each one and saves the map. A service error or an exception in the parsing
 * path hands off to rescheduleAlarms from the base receiver.
 */
package com.syvetra.syvetra.pmreceivers

import android.content.Context
import android.content.Intent
import android.util.Log
import com.zenmerex.alarm.api.AlarmApiImpl
import com.syvetra.syvetra.network.NetworkReminder
import org.json.JSONArray
import org.json.JSONObject

class PmSilentReceiver : PMBaseReceiver() {

  /**
   * Only broadcasts whose action equals this string are processed; any other action is just
   * logged.
   */
  private var SILENTMESSAGE: String = "com.syvetra.syvetra.SILENTMESSAGE"

  override fun onReceive(context: Context, intent: Intent) {

    val packageName =  context.applicationContext.packageName
    val logTag = getContextString(packageName)
    Log.d(logTag, "PmSilentReceiver PUSH SILENT RECEIVE >> " + intent.action)

    // The nullable-receiver equals gives false for a null action, so an intent without an action
    // is skipped without throwing.
    if(intent.action.equals(SILENTMESSAGE)) {
      val jsonStr = intent.getStringExtra("extra_key")
      val customBundleId = intent.getStringExtra("bundle")
      // A missing "bundle" extra is null and never equals the package name, so that message is
      // ignored as well.
      if(customBundleId != context.applicationContext.packageName){
        Log.d(logTag, "PmSilentReceiver CHECK BUNDLE "+ customBundleId + " > < "+context.applicationContext.packageName)
        return
      }
      Log.d(logTag, "PmSilentReceiver >> JSON STRING >"+jsonStr+"<")
      val alarmApi = AlarmApiImpl(context)
      val alarmMap = getAlarmMap(context)
      try {
        // The expected shape is {"userdata": {"custom": ...}}, where custom holds "command" and
        // "token". It is turned back into text and re-parsed, so it may arrive as a nested object
        // or as a JSON string. Any missing key throws and lands in the catch below.
        val jColl = JSONObject(jsonStr)
        val userData = jColl.get("userdata") as JSONObject
        val custom = userData.get("custom").toString()
        val jsonCustom = JSONObject(custom)

        val command = jsonCustom.get("command")
        jsonCustom.get("token")

        var sharedPref = context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)
        // These fallbacks are used when the preference was never set, and the values are later
        // forced non-null with !! when each alarm is scheduled.
        var closeButton = sharedPref?.getString("alarm_close_text", "Annulla")
        var snoozeButton = sharedPref?.getString("alarm_snooze_text", "Ricordamelo tra 15 min")
        var doneButton =  sharedPref?.getString("alarm_done_text", "Pillola presa")
        var audioPath =  sharedPref?.getString("audio_path", "assets/marimba.mp3")
        var backLog = ""
        val userId =  sharedPref?.getString("userId", "")

        if(command.equals("REFRESHREMINDERS")) {
          Log.d(logTag, "Execute: " + command)

          val svc = NetworkReminder()

          Log.d(logTag, "PmSilentReceiver STOP ALARM")

          Log.d(logTag, "PmSilentReceiver getAlerts >> (SOAP)")

          // The backlog is read before the call and sent as the last argument. It is removed only
          // in the success callback, so it survives a failed call.
          backLog = sharedPref?.getString("backLog2", "") ?: "" // Se è null, torna vuota

          Log.d(logTag, "BackLog >> DATA >>1 >> "+backLog+" << ")

          // Chiamata al metodo con la callback
          Log.d(logTag, "CALL SERVICE >> getAlerts "+backLog+" << ")
          // Arguments are the context, the user id (an empty string if none was stored), a success
          // callback receiving a JSONObject, an error callback and the backlog.
          svc.getAlerts(
            context,
            userId!!,
            { innerResponse ->
              Log.d(logTag, "CALL SERVICE >> getAlerts DONE ")
              Log.d(logTag, "PmSilentReceiver getAlerts >> (SOAP) RESPONSE DONE " + innerResponse)
              val schedules = innerResponse.getJSONObject("schedules")
              val generic_messaggio_multi = innerResponse.getString("generic_messaggio_multi")
              val max_messaggio_multi = innerResponse.getInt("max_messaggio_multi")


              sharedPref = context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)


              if(generic_messaggio_multi != null){
                sharedPref?.edit()?.putString("generic_messaggio_multi", generic_messaggio_multi)?.apply()
              }
              sharedPref?.edit()?.putInt("max_messaggio_multi", max_messaggio_multi)?.apply()

              // commit writes synchronously and returns whether the removal was stored; the result
              // is only logged.
              var didDelete =   sharedPref?.edit()?.remove("backLog2")?.commit()
              if(didDelete != null){
                if(didDelete){
                  Log.d(logTag, "PmSilentReceiver DELETED BACKLOG")
                } else {
                  Log.d(logTag, "PmSilentReceiver DELETED BACKLOG ERROR")
                }
              } else {
                Log.d(logTag, "PmSilentReceiver DELETED BACKLOG NULL")
              }
              Log.d(logTag, "PmSilentReceiver getAlerts >> (SOAP) RESPONSE DONE schedules SIZE " + schedules.length() + " - " +generic_messaggio_multi + " - "+max_messaggio_multi )
              Log.d(logTag, "PmSilentReceiver getAlerts >> (SOAP) RESPONSE DONE CLEAR ALERTS")

              // Every active alarm is stopped and the stored map emptied first, so only the
              // schedules in this response ring again and stay in the map.
              alarmApi.stopAll()
              alarmMap.clear()
              if(schedules.length() > 0) {
                val schedulesKey = schedules.keys()
                for (key in schedulesKey) {
                  val schedule = schedules.getJSONObject(key)
                  // Only schedules whose "ids" value is a non-empty JSONArray are added to the map
                  // and scheduled; any other schedule is logged and dropped.
                  val ids = schedule.get("ids")
                  if (ids != null) {
                    if (ids is JSONArray) {
                      if (ids.length() > 0) {
                        // Each key is parsed as an Int and serves as the schedule id, and
                        // multiplied by 1000 it becomes the alarm time. Key "1800" gives id 1800
                        // and time 1800000. A non-numeric key, or one beyond the Int range,
                        // throws.
                        val scheduleId = key.toInt().toLong()
                        val time = key.toInt() * 1000L
                        val title = schedule.get("title").toString()
                        var body = schedule.get("message").toString()

                        val subuser = schedule.get("subuser").toString()

                        // A non-empty subuser is appended after a space, so "Take it" with "X"
                        // becomes "Take it X".
                        if (subuser != "") {
                          body = body + " " + subuser
                        }

                        if (alarmMap.keys.contains(scheduleId.toString())) {
                          alarmMap.remove(scheduleId.toString())
                        }

                        // The map is keyed by the id as a string, and each value is the whole
                        // schedule JSON.
                        alarmMap.put(scheduleId.toString(), schedule)

                        Log.d(logTag, "PmSilentReceiver >> SCHEDULE  - " + scheduleId + " - " + time + " - " + title + " - " + body + " - " + closeButton + " - " + snoozeButton + " -" + doneButton + " - " + audioPath + " ")
                        scheduleNotification(alarmApi, scheduleId, time, title, body, closeButton!!, snoozeButton!!, doneButton!!, audioPath!!)
                      } else {
                        Log.d(logTag, "ERROR - ids Array is Empty ")
                      }
                    } else {
                      Log.d(logTag, "ERROR - ids is not Array")
                    }
                  } else {
                    Log.d(logTag, "ERROR - ids == null")
                  }
                }
              }

              Log.d(logTag, "Save SHARED PREFERENCE ALARMS")
              Log.d(logTag, "SAVED KEY DATA >>" + alarmMap.keys)
              // The saved map now holds the schedules of this response alone.
              saveAlarmMap(context, alarmMap)
            },
            { error ->
              Log.d(logTag, "PmSilentReceiver SOAP Error: " + error)
              // On a service error the map and backlog are left untouched, and rescheduleAlarms
              // runs with the same alarm API instance.
              rescheduleAlarms(context, alarmApi)
            },
            backLog
          )
        }
      }
      catch(e: Exception) {
        Log.d(logTag, "CALL SERVICE >> getAlerts ERROR ")

        Log.d(logTag, "PmSilentReceiver Error: " + e)
        // Malformed JSON, a missing key or a failure thrown while setting up the request also
        // falls back to rescheduleAlarms.
        rescheduleAlarms(context, alarmApi)
      }
    }
  }
}
