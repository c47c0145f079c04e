/*
 * Handles two kinds of broadcasts. One is AlarmManager's firing intent, which carries a Long alarm
 * id under EXTRA_ID. The other is the ALARM_ACTION intents from a ringing alarm's notification,
 * which carry an action name and an Int id.
 */
package com.zenmerex.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zenmerex.alarm.services.AlarmRinger
import com.zenmerex.alarm.services.AlarmStorage

/**
 * Fired by AlarmManager at an alarm's time: rings the alarm if it is still set. A ringing alarm's
 * notification buttons and its auto-skip end its ring.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AlarmRinger.ALARM_ACTION) {
            // Only intents from this package with an action in ENDING_ACTIONS end a ring; any
            // other ALARM_ACTION intent is consumed with no effect. AlarmRinger puts the id as an
            // Int, hence getIntExtra widened to Long.
            if (intent.getStringExtra("bundle") == context.packageName && intent.getStringExtra("action") in ENDING_ACTIONS) {
                AlarmRinger.stop(context, intent.getIntExtra("alarm_id", 0).toLong())
            }
            return
        }
        // -1 when the extra is missing; getSavedAlarm then finds nothing unless an alarm with id
        // -1 is stored, so nothing rings.
        val id = intent.getLongExtra(EXTRA_ID, -1)
        // A stored alarm that is already ringing is ignored by ring.
        AlarmStorage(context).getSavedAlarm(id)?.let { AlarmRinger.ring(context, it) }
    }

    companion object {
        const val EXTRA_ID = "com.zenmerex.alarm.ALARM_ID"
        private val ENDING_ACTIONS = setOf("com.zenmerex.alarm.ACTION_STOP", "com.zenmerex.alarm.ACTION_SKIP",
            "com.zenmerex.alarm.ACTION_DONE", "com.zenmerex.alarm.ACTION_DISMISS", "com.zenmerex.alarm.ACTION_AUTO_SKIP")
    }
}
