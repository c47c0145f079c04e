/*
 * Ties together three records of each alarm: the stored copy in AlarmStorage, the scheduled
 * PendingIntent in AlarmManager and the live ring in AlarmRinger. setAlarm stores, then schedules.
 * stop undoes all three, in the order cancel, unsave, end the ring.
 */
package com.zenmerex.alarm.api

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.zenmerex.alarm.AlarmReceiver
import com.zenmerex.alarm.generated.AlarmSettingsWire
import com.zenmerex.alarm.services.AlarmRinger
import com.zenmerex.alarm.services.AlarmStorage

/**
 * Sets alarms with AlarmManager and keeps them in AlarmStorage; at its time an alarm rings
 * through AlarmReceiver and AlarmRinger.
 */
class AlarmApiImpl(private val context: Context) {
    private val storage = AlarmStorage(context)
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun setAlarm(alarmSettings: AlarmSettingsWire) {
        // Setting an alarm that is ringing ends that ring first; otherwise ring would ignore the
        // new settings at their time.
        if (AlarmRinger.isRinging(alarmSettings.id)) AlarmRinger.stop(context, alarmSettings.id)
        storage.saveAlarm(alarmSettings)
        // The request code and intent match any earlier schedule of this id, so AlarmManager
        // replaces that schedule instead of adding a second one.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmSettings.dateTime, pendingIntent(alarmSettings.id))
    }

    fun stopAlarm(alarmId: Int) {
        // Ids arrive here as Int and are widened to Long, the key type used by storage and
        // AlarmRinger.
        stop(alarmId.toLong())
    }

    private fun stop(alarmId: Long) {
        // cancel needs a PendingIntent that matches the scheduled one, so pendingIntent rebuilds
        // it from the same id.
        alarmManager.cancel(pendingIntent(alarmId))
        storage.unsaveAlarm(alarmId)
        AlarmRinger.stop(context, alarmId)
    }

    fun stopAll() {
        stopAll(false)
    }

    /** Stops every stored alarm; with force, also ends any ring whose alarm is no longer stored. */
    fun stopAll(force: Boolean) {
        // getSavedAlarms builds a new list, so removing entries inside stop does not disturb the
        // iteration.
        storage.getSavedAlarms().forEach { stop(it.id) }
        if (force) AlarmRinger.stopAll(context)
    }

    fun isRinging(alarmId: Long?): Boolean = alarmId != null && AlarmRinger.isRinging(alarmId)

    private fun pendingIntent(alarmId: Long): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).putExtra(AlarmReceiver.EXTRA_ID, alarmId)
        // The request code is the id as Int, e.g. id 7 gives request code 7. Extras do not tell
        // PendingIntents apart but request codes do, so each alarm id gets its own schedule.
        return PendingIntent.getBroadcast(context, alarmId.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
