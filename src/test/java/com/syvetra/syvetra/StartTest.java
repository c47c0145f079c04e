/*
 * Drives the app's main activity under Robolectric in two ways. It sends method calls on the utils
 * channel through the Flutter engine's messenger and records each reply. It also schedules an
 * alarm, advances the main looper's clock and checks the ringing state, the notification and the
 * broadcasts its buttons send. Phone.prepare runs before each activity is built.
 */
package com.syvetra.syvetra;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.syvetra.syvetra.pmreceivers.PmSilentReceiver;
import com.zenmerex.alarm.api.AlarmApiImpl;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private MainActivity activity;
    /**
     * Holds replies in arrival order: results as they are, errors as "error " plus the code, and
     * unhandled methods as "not implemented". The first test compares this list right after its
     * calls, so each reply must be delivered before call returns, in call order.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void start() {
        Phone.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sends the method with an empty argument map on the utils channel, the one the activity
     * answers.
     */
    private void call(String method) {
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().invoke("com.syvetra.syvetra/utils",
                new MethodCall(method, new HashMap<String, Object>()), new MethodChannel.Result() {
                    public void success(Object result) { answers.add(result); }
                    public void error(String code, String message, Object details) { answers.add("error " + code); }
                    public void notImplemented() { answers.add("not implemented"); }
                });
    }

    @Test
    public void channelAnswersTheDartSide() {
        call("deviceArch");
        call("currentUserID");
        call("hdrDieciHDR10PlusEnabled");
        call("noSuchMethod");
        // The HDR flag comes back as the string "false", not a Boolean, and the current user ID as
        // an empty string.
        assertEquals(List.of(System.getProperty("os.arch"), "", "false", "not implemented"), answers);
        // Building the activity also leaves its configuration on the Italian locale.
        assertEquals(java.util.Locale.ITALY, activity.getResources().getConfiguration().locale);
    }

    @Test
    public void alarmRingsWithItsButtonsUntilStopped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> pressed = new ArrayList<>();
        // Collects every ALARM_ACTION broadcast; because it is registered as not exported, only
        // broadcasts sent from within the app reach it.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { pressed.add(intent); }
        }, new IntentFilter("com.syvetra.syvetra.ALARM_ACTION"), Context.RECEIVER_NOT_EXPORTED);
        AlarmApiImpl alarms = new AlarmApiImpl(app);
        // Alarm id 1700000000 is passed here as a long but read back as an int below; it is under
        // Integer.MAX_VALUE, so both values match. The trigger time is 60 seconds after the shadow
        // clock's current time.
        new PmSilentReceiver().scheduleNotification(alarms, 1700000000L, ShadowSystem.currentTimeMillis() + 60_000,
                "Ore 09:10", "Aspirina", "Annulla", "Ricordamelo", "Preso", "assets/marimba.mp3");
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // 59 seconds is one short of the trigger, so nothing rings yet; the next 2 seconds cross
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(alarms.isRinging(1700000000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(alarms.isRinging(1700000000L));

        Notification n = nm.getActiveNotifications()[0].getNotification();
        assertEquals("Ore 09:10", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, n.actions.length);
        // Sending each PendingIntent only queues its broadcast; idling the main looper then
        // delivers them to the receiver.
        for (Notification.Action action : n.actions) action.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : pressed) {
            assertEquals(1700000000, i.getIntExtra("alarm_id", 0));
            assertEquals(app.getPackageName(), i.getStringExtra("bundle"));
            actions.add(i.getStringExtra("action"));
        }
        // The actions arrive in the same order as the notification's buttons.
        assertEquals(List.of("com.zenmerex.alarm.ACTION_STOP", "com.zenmerex.alarm.ACTION_SKIP", "com.zenmerex.alarm.ACTION_DONE"), actions);

        // Stopping must both end the ringing and cancel the notification.
        alarms.stopAlarm(1700000000);
        assertFalse(alarms.isRinging(1700000000L));
        assertEquals(0, nm.getActiveNotifications().length);
    }
}
