/*
 * Handles the broadcast sent when the user acts on a pill reminder and reports the action (taken,
 * rejected or postponed) to the server through NetworkReminder, along with any pending backlog
 * string stored in preferences. When the call succeeds, it stores the multi-medicine text and
 * message limit from the response, clears the backlog, and merges the returned schedules into the
 * alarm map, scheduling one notification per schedule key. When the call fails, it restores
 * earlier alarms, stores the action as a backlog entry and, for a plain postpone, moves the
 * medicine to an alarm that many minutes later. That alarm is either merged into one already
 * stored at that second or created new. Map keys are epoch seconds as strings and double as alarm
 * ids; the map is read with getAlarmMap and written back with saveAlarmMap after changes.
 */
package com.syvetra.syvetra.pmreceivers

import android.content.Context
import android.content.Intent
import android.util.Log
import com.zenmerex.alarm.api.AlarmApiImpl
import com.syvetra.syvetra.network.NetworkReminder
import java.sql.Date
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receiver whose helpers for log tags, alarm map storage, backlog saving and notification
 * scheduling are called on this rather than defined in the class.
 */
class PmPillReminderActionReceiver  : PMBaseReceiver()  {
    /**
     * Intent action this receiver reacts to; a broadcast with any other action does nothing beyond
     * the start log.
     */
    private  var PILL_REMINDER_ACTION = "com.syvetra.syvetra.PILL_REMINDER_ACTION"

    /**
     * Reads labels and limits from the PMPreference store, the action extras from the intent and
     * the stored alarm map, then makes one service call whose two callbacks do all the scheduling.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Two log tags derived from the package name; the error-flow tag is used for map contents
        // and the fallback path.
        val contextString = this.getContextString(context.applicationContext.packageName)
        val contextStringErrorFlow = this.getContextStringErrorFlow(context.applicationContext.packageName)

        Log.d(contextString,  "PmPillReminderActionReceiver START ");

        if (intent.action == PILL_REMINDER_ACTION) {
            // Each default applies only when the key was never written; the Italian strings are
            // the fallback button labels and multi-medicine suffix.
            val preferences = context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)

            val alarmCloseText = preferences?.getString("alarm_close_text", "Annulla");
            val alarmSnoozeText = preferences?.getString("alarm_snooze_text", "Ricordamelo tra 15 min");
            val alarmDoneText = preferences?.getString("alarm_done_text", "Preso");
            val audioPath = preferences?.getString("audio_path", "assets/marimba.mp3");
            val genericMessaggioMulti = preferences?.getString("generic_messaggio_multi", "più farmaci da prendere");
            // Both values are read once here; the error path below uses these copies, not the ones
            // the success callback may store during this same broadcast.
            val maxMessaggioMulti = preferences?.getInt("max_messaggio_multi", 150);
            val alarmDelay = preferences?.getString("alarm_delay", "900");


            // All extras arrive as strings: isDone and isReject are later compared to the literal
            // "true", and minutiPostponi, idTerapy and idAlarm are parsed with toInt, so they must
            // hold decimal integers in Int range when those branches run.
            val idTerapy = intent.getStringExtra("idTerapy");
            val isDone = intent.getStringExtra("isDone");
            val isReject = intent.getStringExtra("isReject");
            val minutiPostponi = intent.getStringExtra("minutiPostponi");
            val idAlarm = intent.getStringExtra("idAlarm");

            val alarmApi = AlarmApiImpl(context)
            // Stored alarms keyed by epoch-second strings; the success callback updates and saves
            // this instance, while the error callback reloads its own copy after rescheduling.
            val alarmMap =  getAlarmMap(context)


             val alarmMapKeys = alarmMap.keys
             // Used only by the log line below, to show whether the tapped alarm is still stored.
             val idAlarmPresent = alarmMapKeys.contains(idAlarm)

            Log.d(contextStringErrorFlow, "SAVED KEY PRE >> ${alarmMapKeys} ... ${idAlarmPresent} >> ")


             val networkReminder =  NetworkReminder();

            Log.d(contextString, "PmPillReminderActionReceiver START ${idAlarm} --> ${idTerapy} - ${isDone} - ${isReject} - ${minutiPostponi}")

            // idAlarm is not required here; it matters only in the postpone branch of the error
            // callback.
            if (idTerapy != null && isDone != null && isReject != null && minutiPostponi != null) {

                Log.d(contextString, "PmPillReminderActionReceiver CALL SERVICE")

                   //check if there is a backlog data to send first
                   var backLog2 = preferences?.getString("backLog2", "");
                // The safe-call chain yields a nullable value, so null becomes an empty string
                // before it is handed to the service call.
                if(backLog2 == null){
                    backLog2 = "";
                }

                Log.d(contextString, "BackLog >> DATA >>3 ${backLog2}" );


                // The pending backlog string goes in as the last argument; the first lambda
                // receives the JSON response, the second the error message.
                networkReminder.setStatoReminderTerapiaPaziente( context,  idTerapy,   isDone,   isReject, minutiPostponi,
                        {
                            responseStatus ->

                          //update instance preferences After setStatoReminderTerapiaPaziente
                           val preferences = context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)


                            Log.d(contextString, "PmPillReminderActionReceiver CALL SERVICE DONE [START SKEDULE FROM FLUTTER MODAL]")


                             // getString and getInt throw a JSONException if the response lacks
                             // these keys, which ends the callback before the backlog is removed
                             // or any alarm is scheduled.
                             val genericMessaggioMultiResp = responseStatus.getString("generic_messaggio_multi");
                             val maxMessaggioMultiResp = responseStatus.getInt("max_messaggio_multi");


                            if(genericMessaggioMultiResp !== null){
                                preferences?.edit()?.putString("generic_messaggio_multi", genericMessaggioMultiResp)?.apply()
                            }

                            preferences?.edit()?.putInt("max_messaggio_multi", maxMessaggioMultiResp)?.apply()


                            //Removes only backLog2 from the preferences
                            val commitIsSuccess = preferences?.edit()?.remove("backLog2")?.commit();
                            // commit writes synchronously and reports success; the result is null
                            // only when the safe-call chain hit a null preferences object.
                            if (commitIsSuccess != null) {
                                if(commitIsSuccess){
                                    Log.d(contextString, "PmPillReminderActionReceiver DELETED BACKLOG");
                                }else{
                                    Log.d(contextString, "PmPillReminderActionReceiver DELETED BACKLOG ERROR");
                                }

                            }else{
                                Log.d(contextString, "PmPillReminderActionReceiver DELETED BACKLOG NULL");
                            }

                            // schedules maps an epoch-second string to an alarm object with ids,
                            // title, message and subuser; each key serves as both alarm id and
                            // trigger time.
                            val schedulesWS = responseStatus.getJSONObject("schedules");
                            val keysWS: MutableIterator<String> = schedulesWS.keys()
                            while (keysWS.hasNext()) {

                                var keyValueWS: String = keysWS.next()
                                var ValueWS: JSONObject = schedulesWS.getJSONObject(keyValueWS)
                                val ids = ValueWS.get("ids")
                                if (ids != null) {
                                    if (ids is JSONArray) {

                                        if (ids.length() > 0) {
                                            // Example: key "1700000000" gives id 1700000000 and,
                                            // on the next line, a trigger of 1700000000000 ms; the
                                            // 1000L factor keeps that product in Long. toInt
                                            // throws for keys that are not numeric or exceed Int.
                                            val idAlarmParam: Long = keyValueWS.toInt().toLong()

                                            val timeParam: Long = 1000L * keyValueWS.toInt()

                                            var titleParam = ValueWS.get("title").toString()
                                            var messageParam =  ValueWS.get("message").toString()

                                            // subuser is appended after a space only when
                                            // non-empty; get throws if the key is missing from the
                                            // schedule object.
                                            val subuser = ValueWS.get("subuser").toString();
                                            if(subuser != ""){
                                                messageParam += " ${subuser}"
                                            }

                                            // The response object replaces any stored entry with
                                            // the same key; stored keys absent from the response
                                            // are left as they are.
                                            if(alarmMap.keys.contains(idAlarmParam.toString())){
                                                alarmMap.remove(idAlarmParam.toString());
                                            }

                                            alarmMap.put(idAlarmParam.toString(), ValueWS);


                                            Log.d(contextString, "PmAlarmActionReceiver SCHEDULE  - ${idAlarmParam} - ${timeParam} - ${titleParam} - ${messageParam} - ${alarmCloseText} - ${alarmSnoozeText} -${alarmDoneText} - ${audioPath} ")

                                            // The !! assertions hold because each of these
                                            // preference reads has a non-null default.
                                            this.scheduleNotification(alarmApi,  idAlarmParam, timeParam,  titleParam,  messageParam, alarmCloseText!!, alarmSnoozeText!!, alarmDoneText!!, audioPath!!);

                                        }else{
                                            Log.d(contextString,"PmAlarmActionReceiver ERROR - ids Array is Empty ");
                                        }
                                    }else{
                                        Log.d(contextString,"PmAlarmActionReceiver ERROR - ids is not Array");
                                    }
                                }else{
                                    Log.d(contextString," PmAlarmActionReceiver ERROR - ids == null");
                                }

                                // Runs once per schedule key, including keys skipped for empty or
                                // non-array ids, so the map is written after every entry rather
                                // than once at the end.
                                saveAlarmMap(context, alarmMap);

                            }
                        },
                        {
                            errorMessage ->

                            // service failed: restore the old alarms, keep the action in the backlog and reschedule locally
                            Log.d(contextStringErrorFlow,"Error Flow >> Action User >> ");

                              // The map is reloaded after rescheduleAlarms so the postpone logic
                              // works on what is stored now; this alarmMap shadows the outer one
                              // for the rest of the callback.
                              this.rescheduleAlarms(context, alarmApi)
                              val alarmMap =  getAlarmMap(context);

                             Log.d(contextStringErrorFlow,"Error Flow >> Action User >> RESKEDULE OLD ALLARMS ");

                             // Backlog entry format is idTerapy, done flag, reject flag, minutes,
                             // comma separated, with the flags produced by booleanToInt from a
                             // comparison with the literal "true".
                             val backLog2Param = "$idTerapy,${networkReminder.booleanToInt(isDone == "true")},${networkReminder.booleanToInt(isReject == "true")},$minutiPostponi"

                             saveBackLog(context, backLog2Param)

                             // Only a pure postpone is rebuilt locally: a nonzero minute count
                             // with neither isDone nor isReject equal to "true"; minutiPostponi
                             // must parse as Int or this throws.
                             if((minutiPostponi.toInt()  != 0) && (isDone != "true") && (isReject != "true")){


                                 Log.d(contextStringErrorFlow,"Error Flow >> Action User >> ACTION POSTPONI [FLOW]");

                                Log.d(contextStringErrorFlow,"PmAlarmActionReceiver >> RESKEDULE ALARM");

                                 if(idAlarm != ""){
                                  val alarmMapKeys = alarmMap.keys

                                     Log.d(contextStringErrorFlow,"Error Flow >> Action User >> ACTION POSTPONI [FLOW] IDALARM >> ${idAlarm} - ${alarmMapKeys.size}");
                                     Log.d(contextStringErrorFlow,"SAVED KEY >> ${alarmMapKeys} ... ${alarmMapKeys.contains(idAlarm)} >> ");


                                  if(alarmMapKeys.contains(idAlarm)){

                                      Log.d(contextStringErrorFlow,"Error Flow >> Action User >> ACTION POSTPONI [FLOW] IDALARM >> ${idAlarm} >> FOUND");
                                      val alarmData = alarmMap.get( idAlarm)

                                      if(alarmData != null){

                                          // The new key is the old key plus the delay in seconds:
                                          // idAlarm "1700000000" with minutiPostponi "15" gives
                                          // 1700000900, and the next line turns that into
                                          // 1700000900000 ms.
                                          val idAlarmParam: Long = idAlarm!!.toInt().toLong() + (minutiPostponi.toInt()*60)
                                          val timeParam :Long = 1000* idAlarmParam

                                          Log.d(contextStringErrorFlow,"Error Flow >> Action User >> ACTION POSTPONI [FLOW] IDALARM >> RESKEDULE ALARM FLOW FROM ${idAlarm!!.toInt().toLong()} -> TO ${idAlarmParam} => DATA: ${timeParam}");


                                          // Fallback shown when formatting fails; otherwise this
                                          // becomes the HH:mm of the new trigger in the device's
                                          // default time zone and locale.
                                          var nuovoOrario = "00:00"

                                          try {
                                              // Creare un formatter per il formato dell'orario desiderato
                                              val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())

                                              // Effettuare la formattazione
                                              nuovoOrario = sdf.format(Date(timeParam))
                                          } catch (e: Exception) {
                                              // In caso di errore si usa l'orario di riserva
                                              nuovoOrario = "00:00"
                                          }


                                          Log.d(contextStringErrorFlow,"Error Flow >> Action User >> ACTION POSTPONI [FLOW] IDALARM >> RESKEDULE ALARM FLOW >> NUOVO ORARIO >> ${nuovoOrario}");

                                          // getJSONArray throws if detts is missing; each element
                                          // is a per-medicine detail whose id, farmaco, dose,
                                          // title and subuser fields are read below.
                                          val alarmVdetts = alarmData.getJSONArray("detts");

                                          val alarmVdettsLen = alarmVdetts!!.length();

                                          var detValue: JSONObject? = null

                                          // Picks the detail whose id equals idTerapy; if several
                                          // match, the last one wins, and with no match nothing is
                                          // scheduled although the map is still saved.
                                          for (i in 0 until (alarmVdettsLen)) {
                                              val alarmVdetVs = alarmVdetts.getJSONObject(i);
                                              val det_id = alarmVdetVs.getInt("id");
                                              if(det_id == idTerapy.toInt()){
                                                  detValue = alarmVdetVs;
                                              }
                                          }



                                          if(detValue != null){


                                              // If an alarm already exists at the postponed
                                              // second, the medicine is merged into it; otherwise
                                              // a new single-medicine alarm is created there.
                                              if(alarmMap.keys.contains(idAlarmParam.toString())){

                                                  Log.d(contextStringErrorFlow,"Error Flow >> Action User >> ACTION POSTPONI [FLOW] IDALARM >> RESKEDULE ALARM FLOW >> NUOVO ORARIO >> NEXT ALARM EXISTS");

                                                  //associa nuovo orario
                                                  val searchAlarmData = alarmMap.get( idAlarmParam.toString())

                                                  if(searchAlarmData != null){

                                                      // Every field is read with a get method that throws
                                                      // if any of ora, title, message, subuser, ids, idday
                                                      // or detts is absent from the stored entry.
                                                      var oraParam = searchAlarmData.getString("ora")
                                                      var titleParam = searchAlarmData.getString("title")
                                                      var messageParam = searchAlarmData.getString("message")
                                                      var subuserParam = searchAlarmData.getString("subuser")
                                                      var idsParam = searchAlarmData.getJSONArray("ids")
                                                      var iddayParam = searchAlarmData.getInt("idday")
                                                      var dettsParam = searchAlarmData.getJSONArray("detts")


                                                       var dettsParamlen = dettsParam.length()
                                                       // Checked before the append: an alarm holding
                                                       // exactly one medicine is about to hold two, so its
                                                       // title becomes its time plus the generic suffix,
                                                       // e.g. "08:00 più farmaci da prendere" with the
                                                       // default text; with two or more the stored title is
                                                       // kept.
                                                       if(dettsParamlen == 1){
                                                           titleParam = "${oraParam} ${genericMessaggioMulti}"
                                                       }

                                                      // The moved detail takes the existing alarm's ora,
                                                      // so its own title shows the time of the alarm it
                                                      // joins.
                                                      detValue.put("ora", oraParam)
                                                      detValue.put("title", "$oraParam ${detValue.getString("farmaco")}")

                                                      dettsParam.put(detValue )

                                                      dettsParamlen = dettsParam.length()

                                                      // Builds the message as every medicine in "farmaco
                                                      // (dose)" form joined by ", ", e.g. "A (1), B (2)";
                                                      // unlike the success path, no subuser is appended.
                                                      var messageDetts = ""
                                                      for (i in 0 until (dettsParamlen)) {
                                                          val dettItem = dettsParam.getJSONObject(i);
                                                          if(messageDetts == ""){
                                                              messageDetts = "${dettItem.getString("farmaco")} (${dettItem.getString("dose")})";
                                                          }else{
                                                              messageDetts += ", ${dettItem.getString("farmaco")} (${dettItem.getString("dose")})";
                                                          }
                                                      }


                                                      // Keeps the first maxMessaggioMulti characters and
                                                      // adds "..."; because of >=, a message exactly at
                                                      // the limit also gets the ellipsis, e.g. limit 150
                                                      // and 150 characters give 153.
                                                      if(messageDetts.length >= maxMessaggioMulti!!)
                                                      {
                                                          messageDetts = messageDetts.take(maxMessaggioMulti) +"..."
                                                      }

                                                      // Impostare o modificare i valori per le chiavi specificate
                                                      idsParam.put(idTerapy.toInt())

                                                      // The rebuilt entry uses the same field names as
                                                      // server schedules, so later readers of the map see
                                                      // one shape; ids already include idTerapy from the
                                                      // put above.
                                                      val nextItemsObject = JSONObject()

                                                      nextItemsObject.put("ora", oraParam)
                                                      nextItemsObject.put("ids", idsParam)
                                                      nextItemsObject.put("title", titleParam)
                                                      nextItemsObject.put("message", messageDetts)
                                                      nextItemsObject.put("subuser",subuserParam)
                                                      nextItemsObject.put("idday", iddayParam)
                                                      nextItemsObject.put("detts",dettsParam)


                                                      // This branch runs only when the key exists, so the
                                                      // old entry is always replaced by the merged one.
                                                      if(alarmMap.keys.contains(idAlarmParam.toString())){
                                                          alarmMap.remove(idAlarmParam.toString());
                                                      }


                                                      alarmMap.put(idAlarmParam.toString(),nextItemsObject)


                                                      Log.d(contextStringErrorFlow,"Error Flow >> Action User >> ACTION POSTPONI [FLOW] IDALARM >> RESKEDULE ALARM FLOW >> SCHEDULE ALARM ${idAlarmParam} - ${timeParam} - ${titleParam} - ${messageDetts}");



                                                      // The existing alarm id is scheduled again with the
                                                      // merged title and message.
                                                      this.scheduleNotification(alarmApi,  idAlarmParam, timeParam,  titleParam,  messageDetts, alarmCloseText!!, alarmSnoozeText!!, alarmDoneText!!, audioPath!!);

                                                  }


                                              }else{

                                                  Log.d(contextStringErrorFlow,"Error Flow >> Action User >> ACTION POSTPONI [FLOW] IDALARM >> RESKEDULE ALARM FLOW >> NUOVO ORARIO >> NEXT ALARM NOT EXISTS");



                                                  // New alarm: detts holds only the moved detail, ids
                                                  // only idTerapy, and idday is set to 0.
                                                  var oraParam = nuovoOrario
                                                  var titleParam = detValue.getString("title")
                                                  var messageParam = ""
                                                  var subuserParam = detValue.getString("subuser")
                                                  var idsParam = JSONArray(listOf(idTerapy.toInt())) // Array iniziale
                                                  var iddayParam = 0
                                                  var dettsParam = JSONArray()


                                                  // The detail's ora gets the "Ore " prefix while the
                                                  // entry's own ora keeps the bare HH:mm, so the
                                                  // detail title reads "Ore 08:15 " followed by its
                                                  // farmaco.
                                                  detValue.put("ora", "Ore ${nuovoOrario}")

                                                  detValue.put("title", "${detValue.getString("ora")} ${detValue.getString("farmaco")}")
                                                  titleParam = detValue.getString("title")


                                                  dettsParam.put(detValue)

                                                  messageParam = "${detValue.getString("farmaco")} (${detValue.getString("dose")})"


                                                  // Same truncation rule as the merge branch, applied
                                                  // to the single medicine's text.
                                                  if(messageParam.length >= maxMessaggioMulti!!)
                                                  {
                                                      messageParam = messageParam.take(maxMessaggioMulti) +"..."
                                                  }


                                                  // Creare un oggetto JSON per rappresentare l'intera struttura dell'elemento dell'array
                                                  val nextItemObject = JSONObject()

                                                  nextItemObject.put("ora", nuovoOrario)
                                                  nextItemObject.put("ids", idsParam)
                                                  nextItemObject.put("title", titleParam)
                                                  nextItemObject.put("message", messageParam)
                                                  nextItemObject.put("subuser",subuserParam)
                                                  nextItemObject.put("idday", iddayParam)
                                                  nextItemObject.put("detts", dettsParam)

                                                  // The subuser suffix is added after the entry is
                                                  // built, so the notification carries it but the
                                                  // stored message does not.
                                                  if(subuserParam != ""){
                                                      messageParam += " ${subuserParam}"
                                                  }

                                                  // No remove is needed: this branch runs only when
                                                  // the key is absent.
                                                  alarmMap.put(idAlarmParam.toString(),nextItemObject)


                                                  Log.d(contextStringErrorFlow,"Error Flow >> Action User >> ACTION POSTPONI [FLOW] IDALARM >> RESKEDULE ALARM FLOW >> SCHEDULE ALARM ${idAlarmParam} - ${timeParam} - ${titleParam} - ${messageParam}");
                                                  this.scheduleNotification(alarmApi,  idAlarmParam, timeParam,  titleParam,  messageParam, alarmCloseText!!, alarmSnoozeText!!, alarmDoneText!!, audioPath!!);


                                              }

                                          }
                                      }

                                      // Saved whenever idAlarm was found, even when alarmData or
                                      // the matching detail was missing and nothing was scheduled.
                                      saveAlarmMap(context, alarmMap)

                                  }else{
                                      // When the tapped alarm is no longer stored, no local
                                      // postpone happens and only the backlog entry records the
                                      // action.
                                      Log.d(contextStringErrorFlow,"Error Flow >> Action User >> ACTION POSTPONI [FLOW] IDALARM >> ${idAlarm} >> NOT FOUND");
                                  }

                              }
                                 }
                        },
                        backLog2
                       )
            }


        }





    }




}
