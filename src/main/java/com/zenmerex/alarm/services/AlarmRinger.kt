/*
 * Keeps one Ringing record per alarm id. ring starts the notification, sound, vibration and timer
 * and then records them; stop removes the record and undoes each one. Every public entry point
 * synchronizes on the object, so checks and updates of the map never interleave. The
 * notification's buttons and delete intent broadcast ALARM_ACTION back to AlarmReceiver, which
 * calls stop.
 */
package com.zenmerex.alarm.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import com.zenmerex.alarm.generated.AlarmSettingsWire

/**
 * A ringing alarm: its notification with the stop, snooze and done buttons, its sound, its
 * vibration and the TimerHandler that skips it when it is left ringing.
 */
object AlarmRinger {
    private const val CHANNEL_ID = "alarm_plugin_channel"
    const val ALARM_ACTION = "com.syvetra.syvetra.ALARM_ACTION"
    /**
     * 5 × 60 × 1000 = 300000 ms, the delay given to each ring's TimerHandler.
     */
    const val AUTO_SKIP_MILLIS = 5 * 60 * 1000L

    private class Ringing(val player: MediaPlayer?, val vibrator: Vibrator?, val timer: TimerHandler)

    /**
     * An id's presence here is what isRinging reports; ring adds it only at its very end.
     */
    private val ringing = HashMap<Long, Ringing>()

    @Synchronized
    fun isRinging(id: Long) = ringing.containsKey(id)

    @Synchronized
    fun ring(context: Context, alarm: AlarmSettingsWire) {
        /**
         * A second ring for an id that is already ringing does nothing, so sound and vibration are
         * never doubled.
         */
        if (ringing.containsKey(alarm.id)) return
        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        /**
         * Creating a channel that already exists leaves it unchanged, so this runs on every ring.
         */
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Alarms", NotificationManager.IMPORTANCE_HIGH))
        val settings = alarm.notificationSettings
        val builder = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(settings.title)
            .setContentText(settings.body)
            .setCategory(Notification.CATEGORY_ALARM)
            .setDeleteIntent(action(context, alarm.id, "com.zenmerex.alarm.ACTION_DISMISS"))
        settings.stopButton?.let { builder.addAction(button(context, alarm.id, it, "com.zenmerex.alarm.ACTION_STOP")) }
        settings.snoozeButton?.let { builder.addAction(button(context, alarm.id, it, "com.zenmerex.alarm.ACTION_SKIP")) }
        settings.doneButton?.let { builder.addAction(button(context, alarm.id, it, "com.zenmerex.alarm.ACTION_DONE")) }
        /**
         * The notification id is the alarm id as Int, the same id that stop cancels.
         */
        notificationManager.notify(alarm.id.toInt(), builder.build())

        val player = try {
            // The path is relative to the Flutter assets folder, e.g. assets/alarm.mp3 opens
            // flutter_assets/assets/alarm.mp3. openFd throws on a compressed asset, and any
            // failure here leaves the alarm ringing without sound.
            val fd = context.assets.openFd("flutter_assets/" + alarm.assetAudioPath)
            MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                // The player keeps its own reference to the data once setDataSource returns, so
                // the asset descriptor can be closed here.
                fd.close()
                isLooping = alarm.loopAudio
                // prepare runs synchronously; audio that cannot be decoded throws here and is
                // caught below.
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.d("AlarmRinger", "sound ${alarm.assetAudioPath} not played: $e")
            null
        }
        val vibrator = if (alarm.vibrate) context.getSystemService(Vibrator::class.java) else null
        /**
         * Waveform 0, 500, 500 with repeat index 0: wait 0 ms, vibrate 500 ms, pause 500 ms, then
         * repeat from the start until cancel.
         */
        vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 500, 500), 0))

        val timer = TimerHandler()
        timer.setContext(context.applicationContext)
        timer.setId(alarm.id.toInt())
        timer.startTimer(AUTO_SKIP_MILLIS)
        ringing[alarm.id] = Ringing(player, vibrator, timer)
    }

    @Synchronized
    fun stop(context: Context, id: Long) {
        // An id that is not ringing returns at once, so stop can be called for any alarm, e.g. by
        // AlarmApiImpl for alarms that never rang.
        val r = ringing.remove(id) ?: return
        r.player?.run { stop(); release() }
        r.vibrator?.cancel()
        if (r.timer.isRunning()) r.timer.stopTimer()
        context.getSystemService(NotificationManager::class.java)!!.cancel(id.toInt())
    }

    @Synchronized
    fun stopAll(context: Context) {
        // The keys are copied first because stop removes entries from ringing during the loop.
        ringing.keys.toList().forEach { stop(context, it) }
    }

    private fun action(context: Context, id: Long, action: String): PendingIntent {
        val intent = Intent(ALARM_ACTION).setPackage(context.packageName)
            .putExtra("action", action)
            .putExtra("alarm_id", id.toInt())
            .putExtra("bundle", context.packageName)
        // The request code is the hash of the action name plus the id, so each button of each
        // alarm gets its own PendingIntent. With a shared code, FLAG_UPDATE_CURRENT would
        // overwrite one button's extras with another's.
        return PendingIntent.getBroadcast(context, (action + id).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun button(context: Context, id: Long, label: String, actionName: String) =
        Notification.Action.Builder(null, label, action(context, id, actionName)).build()
}
