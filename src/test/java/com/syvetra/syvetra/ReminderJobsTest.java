/*
 * Covers the reminder work through the channel. startFGService stores the settings and schedules
 * PMSyncJobService as job 1. reloadAlarms asks GetAlerts for user 7071 and sets one alarm per
 * schedule, and pillReminderAction reports a dose and rebuilds the alarms. Dismissing stops one
 * alarm, and stopFGService clears the stored state. PMFGService runs in the foreground and answers
 * pushes, broadcasts for another bundle are ignored, and the permission request answers only after
 * the activity's result.
 */
package com.syvetra.syvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.syvetra.syvetra.pmreceivers.PMSyncJobService;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Issue 4: the reminder jobs from the channel calls to the reminder service and the alarms. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest extends AppHarness {
    /**
     * The same offsets from T0 as in AlarmRingTest.
     */
    static final long T1 = T0 + 900, T2 = T0 + 1800, TE = T0 + 12 * 3600;

    @Test
    public void startFGServiceStoresSettingsAndTheSyncJobReloads() throws Exception {
        assertEquals(true, startFGService(env, ""));
        // The env passed in is stored under "env".
        assertEquals(env, prefs().getString("env", null));
        assertEquals("7071", call("currentUserID"));
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // The sync job is pending under id 1.
        assertEquals(PMSyncJobService.class.getName(), jobs.getPendingJob(1).getService().getClassName());
        // Starting also broadcasts UPDATE_HKIT.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.syvetra.syvetra.UPDATE_HKIT".equals(i.getAction())));

        // The job service is built and its onStartJob called directly; true means the work goes on
        // elsewhere, so the alarms are awaited.
        PMSyncJobService job = Robolectric.buildService(PMSyncJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        await(() -> alarms().size() == 3);
        assertEquals("7071", calls("GetAlerts").get(0).get("userid"));
    }

    @Test
    public void reloadAlarmsSetsOneAlarmPerScheduleAndSkipsEmptyIds() throws Exception {
        startAndReload();
        // The 08:30 schedule holds only a dose already taken: its ids are empty and it gets no alarm.
        assertEquals(List.of(T0, T1, TE), alarms());
        // alarmMap keys are the same epoch seconds, as strings.
        assertEquals(List.of(String.valueOf(T0), String.valueOf(T1), String.valueOf(TE)), keys(alarmMap()));
        JSONObject info = new JSONObject((String) call("getAlarmInfo", "idAlarm", String.valueOf(T0)));
        assertEquals("[2400,2401]", info.getJSONArray("ids").toString());
        assertEquals("FARMACO A (1 cp), FARMACO B (2 cp)", info.getString("message"));
        // An unknown alarm id answers an empty string.
        assertEquals("", call("getAlarmInfo", "idAlarm", "1"));

        assertEquals(true, call("reloadAlarms"));
        // A reload right after another sends no new GetAlerts call; after advance(3), the next
        // reload sends one.
        settle();
        assertEquals(1, calls("GetAlerts").size());
        advance(3);
        call("reloadAlarms");
        await(() -> calls("GetAlerts").size() == 2);
    }

    @Test
    public void broadcastsForAnotherBundleAreIgnored() throws Exception {
        startAndReload();
        // Each broadcast names another app's bundle but carries a payload that could log out or
        // refresh. Afterwards only the first GetAlerts call is recorded, and userId and the three
        // alarms remain.
        for (String action : new String[] {"SILENTMESSAGE", "ALARM_ACTION", "UPDATE_HKIT"}) {
            app.sendBroadcast(new Intent("com.syvetra.syvetra." + action).setPackage(app.getPackageName())
                    .putExtra("bundle", "com.other.app").putExtra("action", "com.zenmerex.alarm.LOG_OUT_ALL")
                    .putExtra("extra_key", "{\"userdata\":{\"custom\":\"{\\\"token\\\":\\\"\\\",\\\"uid\\\":7071,\\\"command\\\":\\\"REFRESHREMINDERS\\\"}\"}}"));
        }
        settle();
        assertEquals(1, reminders.calls().size());
        assertEquals("7071", prefs().getString("userId", null));
        assertEquals(3, alarms().size());
    }

    @Test
    public void pillReminderActionReportsAndRebuildsAlarms() throws Exception {
        startAndReload();
        // Taking one of T0's two doses leaves only 2401 in that schedule's ids.
        assertEquals(true, call("pillReminderAction", "idAlarm", String.valueOf(T0), "idTerapy", "2400",
                "isDone", "true", "isReject", "false", "minutiPostponi", "0"));
        await(() -> "[2401]".equals(alarmMap().optJSONObject(String.valueOf(T0)).opt("ids").toString()));
        assertEquals("2400", calls("SetStatoReminderTerapiaPaziente").get(0).get("idalerts"));
        assertEquals("true", calls("SetStatoReminderTerapiaPaziente").get(0).get("done"));

        // Once its last dose is taken, the 08:15 schedule leaves the stored map on the next reload.
        call("pillReminderAction", "idAlarm", String.valueOf(T1), "idTerapy", "2402", "isDone", "true",
                "isReject", "false", "minutiPostponi", "0");
        await(() -> calls("SetStatoReminderTerapiaPaziente").size() == 2);
        // Moves the clock 3 s so this reload is not dropped as coming too soon after the last one.
        advance(3);
        call("reloadAlarms");
        await(() -> calls("GetAlerts").size() == 2);
        settle();
        assertEquals(List.of(String.valueOf(T0), String.valueOf(TE)), keys(alarmMap()));
    }

    @Test
    public void dismissWithNoActionStopsOneAlarmAndStopFGServiceLogsOut() throws Exception {
        startAndReload();
        advance(61);
        assertTrue(ringing(T0) != null);
        // Dismissing removes only T0's alarm and makes no service call; the one recorded call is
        // the first GetAlerts.
        assertEquals(true, call("dismissAlarmByIDWithNoAction", "alarm_id", String.valueOf(T0)));
        assertNull(ringing(T0));
        assertEquals(List.of(T1, TE), alarms());
        assertEquals(1, reminders.calls().size());

        assertEquals(true, call("stopFGService"));
        // stopFGService removes every alarm, the stored userId, env and alarmMap, and the pending
        // job 1.
        assertEquals(List.of(), alarms());
        assertNull(prefs().getString("userId", null));
        assertNull(prefs().getString("env", null));
        assertNull(prefs().getString("alarmMap", null));
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
    }

    @Test
    public void pmfgServiceStartsInTheForegroundWithItsReceivers() throws Exception {
        startFGService(env, "");
        // Robolectric only records the start, so the service is built from the same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PMFGService.class.getName(), started.getComponent().getClassName());
        ServiceController<PMFGService> service = Robolectric.buildService(PMFGService.class, started).create().startCommand(0, 1);
        // Runs in the foreground with notification id 1001.
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Salutenet", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));

        // Its own receiver answers a reminder push by scheduling each schedule under its first dose id.
        Intent push = new Intent("com.syvetra.syvetra.SILENTMESSAGE").setPackage(app.getPackageName())
                .putExtra("extra_key", "{\"userdata\":{\"custom\":\"{\\\"token\\\":\\\"\\\",\\\"uid\\\":7072,\\\"command\\\":\\\"REFRESHREMINDERS\\\"}\"}}");
        app.sendBroadcast(push);
        // The push for user 7072 is expected to set an alarm under id 2500.
        await(() -> alarms().contains(2500L));
        // A refresh that cannot reach the service keeps the alarms set.
        reminders.stop();
        app.sendBroadcast(push);
        await(() -> logged("PMFGService", "ERROR - getAlertsSoap"));
        // The failed refresh is logged under PMFGService and leaves alarm 2500 set.
        assertTrue(alarms().contains(2500L));

        call("stopFGService");
        Intent stopped;
        // Skips other stopped services until PMFGService's stop is found, or none is left.
        do stopped = shadowOf(app).getNextStoppedService();
        while (stopped != null && !PMFGService.class.getName().equals(stopped.getComponent().getClassName()));
        assertTrue(stopped != null);
        service.destroy();
    }

    @Test
    public void highSamplingPermissionIsRequestedAndAnswered() throws Exception {
        // invoke returns the reply holder at once; no answer arrives until the permission result.
        Object[] reply = invoke("highSamplingRateSensorsRequestPermission");
        assertEquals("<no answer>", reply[0]);
        // The request is made with code 100, for HIGH_SAMPLING_RATE_SENSORS only.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of("android.permission.HIGH_SAMPLING_RATE_SENSORS"),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        activity.onRequestPermissionsResult(100, new String[] {"android.permission.HIGH_SAMPLING_RATE_SENSORS"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The same holder is filled with true once the activity receives the grant.
        assertEquals(true, reply[0]);

        call("setActiveHKit", "status", "false");
        assertEquals("", call("deleteActiveHKit"));
        // After deleteActiveHKit, getActiveHKit reads true again, even though it was set to false
        // before.
        assertEquals(true, call("getActiveHKit"));
    }

    /**
     * Sorted keys, so a JSONObject's keys can be compared with a fixed list.
     */
    static List<String> keys(JSONObject o) {
        List<String> keys = new java.util.ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        java.util.Collections.sort(keys);
        return keys;
    }
}
