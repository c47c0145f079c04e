/*
 * Base class for the app tests. Each test gets the Robolectric application, a built MainActivity
 * whose Flutter engine carries the "com.syvetra.syvetra/utils" channel, and a ReminderService
 * started for DAY whose address is kept in env. The clock starts 60 s before T0 with alarm
 * auto-scheduling on, so moving the main looper fires alarms. Helpers send channel calls, move or
 * wait on the clock, and read what the app left in alarm storage, the "PMPreference" file and the
 * notification manager. After each test the service and all alarms are stopped.
 */
package com.syvetra.syvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.zenmerex.alarm.api.AlarmApiImpl;
import com.zenmerex.alarm.generated.AlarmSettingsWire;
import com.zenmerex.alarm.services.AlarmStorage;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import org.json.JSONException;
import org.json.JSONObject;

import standin.ReminderService;

/** The program as the stand-in engine joins it: MainActivity built, calls made on its channel. */
abstract class AppHarness {
    /** The day the reminder stand-in lays its data on, and its first slot (user 7071, 08:00). */
    static final LocalDate DAY = LocalDate.of(2027, 1, 1);
    /**
     * T0 in epoch seconds in the system zone. Alarm ids and alarmMap keys are such seconds, as
     * alarms() and alarmMap show.
     */
    static final long T0 = DAY.atTime(8, 0).atZone(ZoneId.systemDefault()).toEpochSecond();

    Application app;
    MainActivity activity;
    ReminderService reminders;
    String env;

    @Before
    public void startApp() {
        // Starts 60 s before T0, so the first alarm fires only after advance(61).
        SystemClock.setCurrentTimeMillis(T0 * 1000 - 60_000);
        // Alarms the app sets then fire by themselves when the looper's clock reaches their time.
        ShadowAlarmManager.setAutoSchedule(true);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(0, 500f, 300f, 0.1f, 2, 3);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Before
    public void startReminderService() throws Exception {
        reminders = new ReminderService(DAY);
        env = reminders.start();
    }

    @After
    public void stopAll() {
        reminders.stop();
        // Clears every alarm, so none is left over for the next test.
        new AlarmApiImpl(app).stopAll(true);
    }

    /** Makes one call on "com.syvetra.syvetra/utils" with key/value arguments; answers its reply. */
    Object call(String method, Object... kv) {
        return invoke(method, kv)[0];
    }

    /** The call's reply as it stands after the main looper ran: its one element is filled on answer. */
    Object[] invoke(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        // "<no answer>" lets a test see that a call has not replied yet; ReminderJobsTest relies
        // on it for the permission request.
        Object[] reply = {"<no answer>"};
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().invoke("com.syvetra.syvetra/utils",
                new MethodCall(method, args), new MethodChannel.Result() {
                    public void success(Object r) { reply[0] = r; }
                    public void error(String c, String m, Object d) { reply[0] = "error " + c; }
                    public void notImplemented() { reply[0] = "not implemented"; }
                });
        // Replies posted to the main looper are delivered here; a reply that comes later still
        // lands in the returned array.
        idle();
        return reply;
    }

    /** The "startFGService" call with the settings the Dart side sends. */
    Object startFGService(String env, String restEndpoint) {
        // alarm_delay 900 s is the snooze that AlarmRingTest sees as 15 minutes. Tests vary only
        // env and the REST endpoint.
        return call("startFGService", "userId", "7071", "bundle", app.getPackageName(), "env", env,
                "langAndBundle", "it:" + app.getPackageName(), "dmrToken", "tok-1", "alarm_delay", "900",
                "alarm_close_text", "Annulla", "alarm_snooze_text", "Rimanda", "alarm_done_text", "Preso",
                "audio_path", "assets/marimba.mp3", "sync_period", "15", "rest_endpoint", restEndpoint,
                "rest_domain", "dom-1", "rest_client_id", "client-1", "rest_client_secret", "secret-1");
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("PMPreference", Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on; alarms and timers due meanwhile run. */
    static void advance(long seconds) {
        // Runs every task due within the span, including alarms fired by auto-scheduling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Waits for the app's IO threads until cond holds, running the main looper meanwhile; cond must
     * hold for 100 ms on end, so a state the IO threads only pass through does not count.
     */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s. The condition must hold on 5 rounds in a row, and
        // any false round resets the run to 0.
        for (int i = 0, held = 0; i < 500 && held < 5; i++) {
            idle();
            held = cond.getAsBoolean() ? held + 1 : 0;
            Thread.sleep(20);
        }
        // Checked once more, so a timeout fails here with "timed out".
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Lets the IO threads and the main looper run a while, for what should not happen. */
    static void settle() throws InterruptedException {
        // 15 rounds of 20 ms, about 300 ms, after which a test checks that nothing changed.
        for (int i = 0; i < 15; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** The ids of the alarms set, in order. */
    List<Long> alarms() {
        List<Long> ids = new ArrayList<>();
        // Sorted ascending, so tests can compare against a fixed list whatever order the storage
        // keeps.
        for (AlarmSettingsWire a : new AlarmStorage(app).getSavedAlarms()) ids.add(a.getId());
        Collections.sort(ids);
        return ids;
    }

    JSONObject alarmMap() {
        try {
            // A missing map parses as an empty object rather than failing.
            return new JSONObject(prefs().getString("alarmMap", "{}"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ringing notification of an alarm, or null. */
    Notification ringing(long id) {
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Matches the notification id against the alarm id cast to int.
            if (n.getId() == (int) id) return n.getNotification();
        }
        return null;
    }

    /** Presses a button of a ringing alarm: 0 stop, 1 snooze, 2 done. */
    void press(long id, int button) throws Exception {
        // Throws NullPointerException when the alarm is not ringing; the idle then delivers what
        // the button's intent posted.
        ringing(id).actions[button].actionIntent.send();
        idle();
    }

    List<Map<String, String>> calls(String action) {
        List<Map<String, String>> out = new ArrayList<>();
        // Matches on the end of the recorded action, so a call is found by its method name alone.
        for (Map<String, String> c : reminders.calls()) if (c.get("action").endsWith(action)) out.add(c);
        return out;
    }

    /** reloadAlarms after startFGService: the reminders of user 7071 come in as alarms. */
    void startAndReload() throws Exception {
        startFGService(env, "");
        assertEquals(true, call("reloadAlarms"));
        // Waits for the three alarms the service's data for user 7071 yields.
        await(() -> alarms().size() == 3);
    }

    static boolean logged(String tag, String text) {
        // Searches Robolectric's captured log for the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }
}
