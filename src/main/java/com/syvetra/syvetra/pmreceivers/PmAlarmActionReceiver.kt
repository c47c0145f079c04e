/*
 * Handles alarm action broadcasts for medication reminders. It accepts only ALARM_ACTION intents
 * whose "bundle" extra matches the app's package name, then branches on the "action" extra. A
 * log-out action wipes the PMPreference keys and stops all alarms, and a no-action dismiss stops
 * one alarm. Other actions, such as done, stop, skip and auto-skip, look up the alarm's stored
 * details in the map from getAlarmMap and report them through
 * NetworkReminder.setStatoReminderTerapiaPaziente. On success the response's schedules replace the
 * alarms and are written back with saveAlarmMap. On failure the old alarms are rescheduled, the
 * report is kept with saveBackLog, and a skip is simulated locally by moving the alarm's entries
 * to a later id, where ids are epoch seconds and times are those seconds times 1000.
 */
package com.syvetra.syvetra.pmreceivers

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.zenmerex.alarm.api.AlarmApiImpl
import com.syvetra.syvetra.network.NetworkReminder
import java.sql.Date
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class PmAlarmActionReceiver: PMBaseReceiver() {


    /**
     * Only intents carrying exactly this action are processed; any other action is logged and
     * ignored.
     */
    private var ALARM_ACTION = "com.syvetra.syvetra.ALARM_ACTION"

    override fun onReceive(context: Context, intent: Intent) {

    // Both log tags are built by base-class helpers from the package name; the second tag is used
    // only by the network error callback below.
    val TAG:String = getContextString(context.applicationContext.packageName)
    val TAGERRORFLOW:String = getContextStringErrorFlow(context.applicationContext.packageName)

    Log.d(TAG,"PmAlarmActionReceiver >> " + "onReceive" +  " AZIONE ALART " + intent.action)

    if (intent.action == ALARM_ACTION) {


        val bundle=intent.getStringExtra("bundle")

        // A missing "bundle" extra is null, which never equals the package name, so such intents
        // also return here.
        if (bundle!=context.applicationContext.packageName){
            Log.d(TAG,"PmAlarmActionReceiver " + "CHECK BUNDLE" +  " " + bundle + " > < " + context + ".applicationContext.packageName")
            return
        }

        // A fresh alarm API wrapper and a freshly loaded copy of the alarm map are made on every
        // broadcast; the map's keys are alarm ids as strings and its values are JSON detail
        // objects.
        val alarmManager = AlarmApiImpl(context)
        val alarmMap = this.getAlarmMap(context)

        val action = intent.getStringExtra("action")

        if ("com.zenmerex.alarm.LOG_OUT_ALL" == action) {

            Log.d("stopFGService", "STOP SERVICE 1")
            // Log-out removes every stored setting, including the persisted map and the pending
            // backlog, before the alarms are stopped.
            val preferences: SharedPreferences = context.getSharedPreferences(
                "PMPreference",
                Context.MODE_PRIVATE
            )
            val editor = preferences.edit()
            Log.d("stopFGService", "STOP SERVICE 2")
            editor.remove("activeHKit")
            editor.remove("bundle")
            editor.remove("env")
            editor.remove("langAndBundle")
            editor.remove("dmrToken")
            editor.remove("alarm_delay")
            editor.remove("alarm_close_text")
            editor.remove("alarm_snooze_text")
            editor.remove("alarm_done_text")
            editor.remove("audio_path")
            editor.remove("alarmMap")
            editor.remove("userId")
            editor.remove("backLog2")
            editor.remove("alarmMap")
            editor.remove("rest_client_secret")
            editor.remove("rest_client_id")
            editor.remove("rest_domain")
            editor.remove("rest_endpoint")
            editor.apply()
            Log.d("stopFGService", "STOP SERVICE 3 CLEAR ALL")
            Log.d("stopFGService", "STOP SERVICE alarmManager STOP ALL")
            // Only the in-memory map is cleared here and saveAlarmMap is not called, but the
            // stored copy is already gone because the "alarmMap" key was removed above.
            alarmManager.stopAll(true)
            alarmMap.clear()
            Log.d("stopFGService", "STOP SERVICE alarmManager STOP ALL clear COMPLETE")
            return
        }
            else if ("com.zenmerex.alarm.DISMISSALARM_NOACTION" == action) {
               // A missing "alarm_id" extra gives id 0, which is passed to stopAlarm as is.
               val  id = intent.getIntExtra("alarm_id", 0)
            Log.d(TAG,"PmAlarmActionReceiver >> " + "com.zenmerex.alarm.DISMISSALARM_NOACTION" +  " " + id )
                alarmManager.stopAlarm(id)
            return
        }

        else {


            // The same id is used below both as the alarm-map key and, in the error path, as the
            // base time in seconds for a postponed alarm.
            val id = intent.getIntExtra("alarm_id", 0)
            Log.d(TAG,"PmAlarmActionReceiver >>  AZIONE NOTIFICA >> " + action )


            // The prefs value is nullable, so every read below uses safe calls and the stored
            // texts are later forced non-null with !!.
            val prefs= context?.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)

            val close_text_default:String="Annulla"
            val close_text= prefs?.getString("alarm_close_text",close_text_default)

            val snooze_text_default:String="Ricordamelo tra 15 min"
            val snooze_text= prefs?.getString("alarm_snooze_text",snooze_text_default)

            val done_text_default:String="Preso"
            val done_text= prefs?.getString("alarm_done_text",done_text_default)

            val audio_path_default:String="assets/marimba.mp3"
            val audio_path= prefs?.getString("audio_path",audio_path_default)

            val generic_messaggio_multi_default:String="più farmaci da prendere"
            val generic_messaggio_multi= prefs?.getString("generic_messaggio_multi",generic_messaggio_multi_default)

            val max_messaggio_multi_default:Int=150
            // This limit caps the combined medication message built when a skip is simulated after
            // a failed call.
            val max_messaggio_multi_lenght= prefs?.getInt("max_messaggio_multi",max_messaggio_multi_default)

            // The delay is stored as a string of seconds; the default "900" becomes 15 minutes in
            // the skip branch.
            val postponi_default:String="900"
            val postponi= prefs?.getString("alarm_delay",postponi_default)

            // This stays 0 for every action except skip and auto-skip, so done and stop report
            // zero minutes to the server.
            var postponi_minuti:Int=0

            val isDone = "com.zenmerex.alarm.ACTION_DONE" == action
            val isRejected = "com.zenmerex.alarm.ACTION_STOP" == action

            Log.d(TAG,"PmAlarmActionReceiver >> " + "RICERCA NOTIFICA PER ID SHARED PREFERNCE " + id.toString() )

            var dett: JSONObject? = null

            // Dismiss ends here, before any map lookup, network call or map change.
            if ("com.zenmerex.alarm.ACTION_DISMISS" == action){
                Log.d(TAG,"PmAlarmActionReceiver >> " + "ACTION_DISMISS NO ACTION" )
                return
            }

            // Without a matching entry, dett stays null and the method returns further down
            // without contacting the server.
            if (alarmMap.keys.contains(id.toString()))
            {
                Log.d(TAG,"PmAlarmActionReceiver >> " + "RICERCA SHARED PREFERNCE TROVATA " + id.toString() )
                dett = alarmMap.get(id.toString())
                Log.d(TAG,"PmAlarmActionReceiver >> " + "RICERCA SHARED PREFERNCE TROVATA >> " + dett )
            }
            else
            {
                Log.d(TAG,"PmAlarmActionReceiver >> " + "RICERCA SHARED PREFERNCE NON TROVATA" )
            }

            if ("com.zenmerex.alarm.ACTION_SKIP" == action || "com.zenmerex.alarm.ACTION_AUTO_SKIP" == action)
            {
                Log.d("PMFGService", "TO DO SCHEDULE >> ${alarmMap.containsKey(id.toString())}")
                // Auto-skip always postpones by a fixed 5 minutes; a plain skip uses the stored
                // delay in seconds divided by 60 with integer division, so "900" gives 15 and "90"
                // gives 1.
                if ("com.zenmerex.alarm.ACTION_DISMISS" == action || "com.zenmerex.alarm.ACTION_AUTO_SKIP" == action) {
                    postponi_minuti = 5
                }
                else
                {
                    postponi_minuti=postponi!!.toInt() / 60
                }

            }

            Log.d(TAG,"PmAlarmActionReceiver >> " + "PREPARA SOAP ENV" +  " " + dett  )
            val networkService=NetworkReminder()

            // An alarm with no stored details ends here, with no report sent and the alarm map
            // left unchanged.
            if(dett == null){
                Log.d(TAG, "Alarm Dismiss " + id)
                return
            }

            val idss = dett.get("ids")

            Log.d(TAG,"PmAlarmActionReceiver >> " + "PREPARA SOAP ENV" + " START SERVICE " + idss  )

            // An "ids" value that is not a JSON array also returns without any report.
            if (idss !is JSONArray){return}

            var ids:String = ""

            // The server ids are joined with "|"; for example [12, 34, 56] becomes "12|34|56", and
            // an empty array gives "".
            for (index in 0 until idss.length()){
              val vdata = idss.get(index)
              if(ids == ""){
                  ids = vdata.toString()
              }
              else{
                  ids = ids+"|"+vdata
              }
            }

            Log.d(TAG,"PmAlarmActionReceiver setStatoReminderTerapiaPaziente >> " +  "(SOAP)"  )

            // The stored "backLog2" record is sent along with this call and removed from prefs
            // only in the success callback.
            val backLog = prefs?.getString("backLog2", "") ?: ""

            Log.d(TAG,"BackLog >> " + "DATA >>" + "2" + " >> " + backLog + " <<")

            // Done and rejected go as "true" or "false" and the minutes as a decimal string; the
            // first lambda runs on success and the second on error.
            networkService.setStatoReminderTerapiaPaziente(context,ids, isDone.toString(), isRejected.toString(), postponi_minuti.toString(),

                { res->

                        val prefs= context?.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)

                        Log.d(TAG,"PmAlarmActionReceiver setStatoReminderTerapiaPaziente >> " +  "(SOAP) RESPONSE DONE " + res  )

                        Log.d(TAG,"PmAlarmActionReceiver " + "STOP ALARM [POST CALL setStatoReminderTerapiaPaziente]"  )

                            // The response's multi-medication text and length limit overwrite the
                            // stored ones for later calls.
                            val generic_messaggio_multi=res.getString("generic_messaggio_multi")
                            val max_messaggio_multi=res.getInt("max_messaggio_multi")

                            if(generic_messaggio_multi!=null)
                                prefs?.edit()?.putString("generic_messaggio_multi", generic_messaggio_multi)?.apply();

                                // Only the putString line above is governed by the if, so the
                                // length limit is stored whatever the text check gives.
                                prefs?.edit()?.putInt("max_messaggio_multi", max_messaggio_multi)?.apply();


                        // commit writes synchronously and returns whether the removal succeeded;
                        // the result is null only when prefs itself is null.
                        val deleteStatus= prefs?.edit()?.remove("backLog2")?.commit()

               if(deleteStatus!=null){

                   if (deleteStatus){Log.d(TAG,"PmAlarmActionReceiver" +  " " + "DELETED" + " " + "BACKLOG") }
                                else{Log.d(TAG,"PmAlarmActionReceiver" +  " " + "DELETED" + " " + "BACKLOG" + " " + "ERROR") }
                                }
           else{Log.d(TAG,"PmAlarmActionReceiver" +  " " + "DELETED" + " " + "BACKLOG" + " " + "NULL") }

                        // Auto-skip calls stopAll with true, while every other action calls it
                        // with no argument, before the new schedule is installed.
                        if ("com.zenmerex.alarm.ACTION_AUTO_SKIP" == action) {
                            alarmManager.stopAll(true)
                        }
                        else{

                            alarmManager.stopAll()
                        }




                        // Each schedule key is an alarm time in epoch seconds, and its value holds
                        // the same fields that are stored in the alarm map.
                        val sched = res.getJSONObject("schedules")
                        val iter = sched.keys();

                        while (iter.hasNext())
                        {
                            val key=iter.next()
                            val vdata=sched.getJSONObject(key)
                            val idssData = vdata.get("ids")
                                // Only a non-empty ids array leads to an alarm; other entries are
                                // just logged.
                                if (idssData!=null)
                                {
                                    if (idssData is JSONArray)
                                        {
                                            if(idssData.length()>0)
                                                {

                                                    // For key "1712345600", the id is 1712345600 and the
                                                    // trigger time is 1712345600000 ms.
                                                    val id=key.toInt().toLong()
                                                    val time=key.toInt() * 1000L
                                                    val title=vdata.get("title").toString()
                                                    var message=vdata.get("message").toString()

                                                    val subuser=vdata.get("subuser").toString()
                                                    // The subuser is appended only to the notification
                                                    // text, while the stored vdata keeps the plain
                                                    // message.
                                                    if (subuser != ""){message=message + " " + subuser}

                                                    // Any old entry under the same id is replaced by the
                                                    // server's version before it is scheduled.
                                                    if(alarmMap.keys.contains(id.toString())){alarmMap.remove(id.toString())}
                                                    alarmMap.put(id.toString(),vdata)
                                                    Log.d(TAG,"PmAlarmActionReceiver SCHEDULE " +
                                                            " - " + id +
                                                            " - " + time +
                                                            " - " + title +
                                                            " - " + message +
                                                            " - " + close_text +
                                                            " - " + snooze_text +
                                                            " -" + done_text +
                                                            " - " + audio_path + " ")

                                                    // The stored texts always have defaults, so the !!
                                                    // succeeds whenever prefs could be opened.
                                                    scheduleNotification(alarmManager,id,time,title,message,close_text!!,snooze_text!!,done_text!!,audio_path!!)

                                                }
                                                else{Log.d(TAG,"PmAlarmActionReceiver ERROR - ids Array is Empty ")}
                                        }
                                        else
                                            {
                                                Log.d(TAG,"PmAlarmActionReceiver ERROR - ids is not Array")
                                            }
                                }
                            else
                                {
                                    Log.d(TAG," PmAlarmActionReceiver ERROR - ids == null")
                                }

                            // The map is saved after each schedule key, so if "schedules" is empty
                            // no save happens in this callback.
                            this.saveAlarmMap(context,alarmMap)
                        }

                },

            { err ->

                Log.d(TAGERRORFLOW, "Error Flow >> " + "Alarm" + " " + "Flow" + " >> " )
                // After a failed call, the existing alarms are rescheduled first, and only then
                // are the report and any local postponement handled.
                rescheduleAlarms(context,alarmManager)
                Log.d(TAGERRORFLOW, "Error Flow >> " + "Alarm" + " " + "Flow" + " >> " + "RESKEDULE OLD ALLARMS")


                // The flags are converted by booleanToInt for the backlog record rather than sent
                // as "true" or "false".
                val done:String = networkService.booleanToInt(isDone).toString()
                val reject:String = networkService.booleanToInt(isRejected).toString()
                val postponi:String = postponi_minuti.toString()


                // The record is comma-separated: the "|"-joined ids, the done flag, the rejected
                // flag, then the minutes, for example "12|34,<done>,<reject>,15".
                this.saveBackLog(context,ids + "," + done  + "," + reject + "," + postponi  )

                // Only skip and auto-skip set nonzero minutes, and both are neither done nor
                // rejected, so only those two actions reach this local postponement.
                if (postponi_minuti != 0 && (!isDone && !isRejected))//simulo un postpono
                {
                    Log.d(TAGERRORFLOW, "Error Flow >> " + "Alarm" + " " + "Flow" + " >> " + "ACTION POSTPONI [FLOW]" )

                    if (dett != null)
                    {

                        val oldIdAlarm=id.toLong()
                        // The new id is the old id in seconds plus the delay; for example id
                        // 1712345600 with 15 minutes gives 1712346500 and a newTime of
                        // 1712346500000 ms.
                        val newIdAlarm:Long=id.toLong() + (postponi_minuti * 60)

                        val newTime: Long = newIdAlarm * 1000  // new time in milliseconds

                        Log.d(TAGERRORFLOW, "Error Flow >> " + "Alarm" + " " + "Flow" + " >> " + "ACTION POSTPONI [FLOW]" + " " + "IDALARM" + " >> " + "RESKEDULE ALARM FLOW FROM" + " " + oldIdAlarm + " " + "->" + " " + "TO" + " " + newIdAlarm + " " + "=> DATA: " + newTime)

                        // The new time is shown as HH:mm in the device's locale and time zone; any
                        // formatting failure falls back to "00:00".
                        val date = try {
                            val utilDate = Date(newTime)
                            val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
                            formatter.format(utilDate)
                        } catch (e: Exception) {
                            "00:00"
                        }

                        Log.d(TAGERRORFLOW, "Error Flow >> " + "Alarm" + " " + "Flow" + " >> " + "ACTION POSTPONI [FLOW]" + " " + "IDALARM" + " >> " + "RESKEDULE ALARM FLOW" + " >> " + "NUOVO ORARIO" + " >> " + date)

                        // The postponed alarm's individual medication entries are copied to the
                        // new id; if there are none, nothing is rescheduled, but the map is still
                        // saved below.
                        val detts=dett.getJSONArray("detts")

                        if(detts.length()!=0){

                        var dett_title_def: String = ""

//AGGIUNTA AI DETTAGLI ALL ALARM ESISTENTE INCLUSA TITOLO || ALLARME NON ESISTENTE !!

                        if (alarmMap.keys.contains(newIdAlarm.toString()))//esiste già un allarme al nuovo orario: aggiungo in append i dettagli correnti
                        {
                            Log.d(TAGERRORFLOW, "Error Flow >> " + "Alarm" + " " + "Flow" + " >> " + "ACTION POSTPONI [FLOW]" + " " + "IDALARM" + " >> " + "RESKEDULE ALARM FLOW" + " >> " + "NUOVO ORARIO" + " >> " + "NEXT ALARM EXISTS")
                            val nextalarmdett=alarmMap.get(newIdAlarm.toString())

                            // When an alarm already exists at the new time, the postponed entries
                            // are merged into it and take on that alarm's "ora".
                            if(nextalarmdett!=null){

                                val dett_ora_old=nextalarmdett.getString("ora")
                                val dett_title_old=nextalarmdett.getString("title")
                                val dett_subuser_old=nextalarmdett.getString("subuser")
                                val dett_ids_old=nextalarmdett.getJSONArray("ids")
                                val dett_idday_old=nextalarmdett.getInt("idday")
                                var dett_detts_old=nextalarmdett.getJSONArray("detts")
                                dett_title_def=dett_title_old

                                // If the existing alarm held exactly one medication, the merge
                                // makes it several, so its title switches to "<ora> <generic multi
                                // text>".
                                if (dett_detts_old.length() == 1) {
                                    dett_title_def = dett_ora_old + " " + generic_messaggio_multi
                                }

                                // These are the same JSON objects stored under the old id, which
                                // stays in the map, so their new "ora" and "title" appear there
                                // too; dett_detts_old and dett_ids_old are likewise the existing
                                // entry's own arrays.
                                for (index in 0 until detts.length()) {
                                    val dett_old = detts.getJSONObject(index)
                                    dett_old.put("ora", dett_ora_old)
                                    dett_old.put("title", dett_ora_old + " " + dett_old.getString("farmaco"))
                                    dett_detts_old.put(dett_old)

                                   Log.d(TAGERRORFLOW, "Error Flow >> " + "Alarm" + " " + "Flow" + " >> " + "ADD NEW ID" + " >> " +  dett_old.getInt("id"))
                                    dett_ids_old.put(dett_old.getInt("id"))

                                }

                                var new_dett_message:String=""

                                // The message lists every medication as "farmaco (dose)" joined by
                                // ", ", for example "A (1 cp), B (2 cp)".
                                for (index in 0 until dett_detts_old.length()) {
                                    val detts_string: JSONObject=dett_detts_old.getJSONObject(index)
                                    if(new_dett_message==""){new_dett_message=detts_string.getString("farmaco") + " (" + detts_string.getString("dose") + ")"}
                                    else{new_dett_message=new_dett_message + ", " + detts_string.getString("farmaco") + " (" + detts_string.getString("dose") + ")"}
                                }

                                // A message at or over the limit keeps its first max characters
                                // plus "..."; with the default 150, a 160-character message
                                // becomes 153 characters, and one of exactly 150 still gets "..."
                                // added.
                                if (new_dett_message.length >= max_messaggio_multi_lenght!!) // se raggiunge la lunghezza massima taglio e aggiungo "..."
                                {
                                    new_dett_message=new_dett_message.take(max_messaggio_multi_lenght) + "..."
                                }




                                // The merged entry keeps the existing alarm's ora, subuser and
                                // idday, and it carries the combined ids and details.
                                val newDettFarmaco=JSONObject()
                                newDettFarmaco.put("ora",dett_ora_old)
                                newDettFarmaco.put("ids",dett_ids_old)
                                newDettFarmaco.put("title",dett_title_def)
                                newDettFarmaco.put("message",new_dett_message)
                                newDettFarmaco.put("subuser",dett_subuser_old)
                                newDettFarmaco.put("idday",dett_idday_old)
                                newDettFarmaco.put("detts",dett_detts_old)

                                if (alarmMap.keys.contains(newIdAlarm.toString()))
                                {
                                    alarmMap.remove(newIdAlarm.toString())
                                }

                                alarmMap.put(newIdAlarm.toString(),newDettFarmaco)

                                Log.d(TAGERRORFLOW, "Error Flow >> " + "Alarm" + " " + "Flow" + " >> " + "ACTION POSTPONI [FLOW]" + " " + "IDALARM" + " >> " + "RESKEDULE ALARM FLOW" + " >> " + "SCHEDULE ALARM" + " " + newIdAlarm + " " + "-" + " " + newTime + " " + "-" + " " + dett_title_def + " " +"-" + " " + new_dett_message)

                                // The merged alarm is scheduled at the shared new time with the
                                // combined title and message.
                                scheduleNotification(alarmManager,newIdAlarm,newTime,dett_title_def,new_dett_message,close_text!!,snooze_text!!,done_text!!,audio_path!!)

                            }
                        }
                        else//alarm non esistente
                        {



                            Log.d(TAGERRORFLOW, "Error Flow >> " + "Alarm" + " " + "Flow" + " >> " + "ACTION POSTPONI [FLOW]" + " " + "IDALARM" + " >> " + "RESKEDULE ALARM FLOW" + " >> " +  "NUOVO ORARIO" + " >> " + "NEXT ALARM NOT EXISTS")


                            val old_dett_title =dett.getString("title")
                            // Only the subuser of the postponed alarm is carried over; the title
                            // is rebuilt from the medications.
                            val old_dett_subuser =dett.getString("subuser")


                            // Fresh arrays collect the postponed entries and their ids, and each
                            // entry is first relabelled with the new "Ore HH:mm" time.
                            val new_dett_detts=JSONArray()
                            val new_dett_ids=JSONArray()

                            for (i in 0 until detts.length())
                                {
                                    val dett_child: JSONObject =detts.getJSONObject(i)
                                    dett_child.put("ora", "Ore " + date)
                                    // The "ora" read here is the "Ore HH:mm" value just set. So
                                    // with a single entry, the title chosen below reads "Ore HH:mm
                                    // <farmaco>", because getJSONObject(0) returns this same
                                    // object.
                                    dett_child.put("title", dett_child.getString("ora") + " " + dett_child.getString("farmaco"))
                                    new_dett_detts.put(dett_child)
                                    new_dett_ids.put(dett_child.getInt("id"))
                                }

                            // With several medications the title becomes, for example, "Ore 10:15
                            // più farmaci da prendere" under the default text.
                            val new_dett_title_def: String = if (detts.length() == 1) {
                                detts.getJSONObject(0).getString("title")
                            } else {
                                detts.getJSONObject(0).getString("ora") + " " + generic_messaggio_multi
                            }


                            var new_dett_message:String=""

                            // The message is built and truncated the same way as in the merge
                            // branch, but only from the postponed entries.
                            for (index in 0 until detts.length())
                            {
                                val detts_string: JSONObject=detts.getJSONObject(index)
                                if(new_dett_message==""){new_dett_message=detts_string.getString("farmaco") + " (" + detts_string.getString("dose") + ")"}
                                else{new_dett_message=new_dett_message + ", " + detts_string.getString("farmaco") + " (" + detts_string.getString("dose") + ")"}
                            }

                            if (new_dett_message.length >= max_messaggio_multi_lenght!!) // se raggiunge la lunghezza massima taglio e aggiungo "..."
                                {
                                    new_dett_message=new_dett_message.take(max_messaggio_multi_lenght) + "..."
                                }


                            // The stored "ora" is the bare HH:mm, without the "Ore " prefix that
                            // the child entries carry, and idday is set to 0.
                            val dettFarmaco=JSONObject()
                            dettFarmaco.put("ora",date)
                            dettFarmaco.put("ids", new_dett_ids)
                            dettFarmaco.put("title",new_dett_title_def)
                            dettFarmaco.put("message",new_dett_message)
                            dettFarmaco.put("subuser",old_dett_subuser)
                            dettFarmaco.put("idday",0)
                            dettFarmaco.put("detts", new_dett_detts)

                            // The subuser is added after the entry has been built, so only the
                            // scheduled notification text carries it.
                            if (old_dett_subuser!=""){ new_dett_message=new_dett_message + " " + old_dett_subuser}

                            // The new entry is added under the new id, while the old id's entry
                            // stays in the map.
                            alarmMap.put(newIdAlarm.toString(),dettFarmaco)

                            Log.d(TAGERRORFLOW, "Error Flow >> " + "Alarm" + " " + "Flow" + " >> " + "ACTION POSTPONI [FLOW]" + " " + "IDALARM" + " >> " + "RESKEDULE ALARM FLOW" + " >> " + "SCHEDULE ALARM" + " " + newIdAlarm + " " + "-" + " " + newTime + " " + "-" + " " + new_dett_title_def + " " +"-" + " " + new_dett_message)

                            scheduleNotification(alarmManager,newIdAlarm,newTime,new_dett_title_def,new_dett_message,close_text!!,snooze_text!!,done_text!!,audio_path!!)

                        }
                        }
                    }
                    // The map is saved only within this postponement branch, so a failed done or
                    // stop report leaves the stored map untouched.
                    this.saveAlarmMap(context,alarmMap)
                }
            }, backLog)
         }
    }
  }

}
