/*
 * Plain data classes that carry alarm settings from the Dart side into the Android code.
 * AlarmStorage serializes AlarmSettingsWire to JSON with Gson, so the field names are the stored
 * JSON keys.
 */
package com.zenmerex.alarm.generated

/** One alarm as the Dart side describes it; dateTime is in milliseconds since the epoch. */
data class AlarmSettingsWire(
    val id: Long,
    val dateTime: Long,
    val assetAudioPath: String,
    val volumeSettings: VolumeSettingsWire,
    val notificationSettings: NotificationSettingsWire,
    val loopAudio: Boolean,
    val vibrate: Boolean,
    val warningNotificationOnKill: Boolean,
    val androidFullScreenIntent: Boolean,
    val allowAlarmOverlap: Boolean,
    val iOSBackgroundAudio: Boolean
)

/**
 * Nested in AlarmSettingsWire, so Gson stores it as a JSON object inside the alarm's entry.
 */
data class VolumeSettingsWire(
    val fadeSteps: List<Any>,
    val volumeEnforced: Boolean
)

/** Labels of the ringing notification; a null button label leaves that button out. */
data class NotificationSettingsWire(
    val title: String,
    val body: String,
    val stopButton: String?,
    val snoozeButton: String?,
    val doneButton: String?
)
