package com.zenmerex.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zenmerex.alarm.services.AlarmRinger
import com.zenmerex.alarm.services.AlarmStorage

/** Fired by AlarmManager at an alarm's time: rings the alarm if it is still set. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(EXTRA_ID, -1)
        AlarmStorage(context).getSavedAlarm(id)?.let { AlarmRinger.ring(context, it) }
    }

    companion object {
        const val EXTRA_ID = "com.zenmerex.alarm.ALARM_ID"
    }
}
