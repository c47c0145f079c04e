/*
 * Stores each alarm as Gson JSON of AlarmSettingsWire under alarm_ plus its id, in a private
 * preferences file. Alarms are read back one at a time or all at once.
 */
package com.zenmerex.alarm.services

import android.content.Context
import com.google.gson.Gson
import com.zenmerex.alarm.generated.AlarmSettingsWire

/** The alarms that are set, one JSON entry per alarm id, kept across restarts. */
class AlarmStorage(context: Context) {
    private val prefs = context.getSharedPreferences("zenmerex_alarm", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun saveAlarm(alarm: AlarmSettingsWire) {
        // commit writes synchronously, so in setAlarm the alarm is on disk before AlarmManager is
        // told about it.
        prefs.edit().putString(KEY_PREFIX + alarm.id, gson.toJson(alarm)).commit()
    }

    fun unsaveAlarm(id: Long) {
        prefs.edit().remove(KEY_PREFIX + id).commit()
    }

    fun getSavedAlarms(): List<AlarmSettingsWire> =
        prefs.all.filterKeys { it.startsWith(KEY_PREFIX) }.values
            .map { gson.fromJson(it as String, AlarmSettingsWire::class.java) }

    fun getSavedAlarm(id: Long): AlarmSettingsWire? =
        prefs.getString(KEY_PREFIX + id, null)?.let { gson.fromJson(it, AlarmSettingsWire::class.java) }

    companion object {
        private const val KEY_PREFIX = "alarm_"
    }
}
