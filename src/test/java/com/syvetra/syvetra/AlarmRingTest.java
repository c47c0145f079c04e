/*
 * Checks what a ringing alarm does through AppHarness. Its three buttons report done, snooze or
 * stop to the reminder service and move the alarms; swiping it away reports nothing; and an alarm
 * left ringing postpones itself. With the service stopped, actions go into a backlog string and
 * are applied to the local alarms. Each test starts with startAndReload and then advance(61),
 * because the clock begins 60 s before the first alarm at T0.
 */
package com.syvetra.syvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenmerex.alarm.services.AlarmRinger;
import com.zenmerex.alarm.services.TimerHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4: a ringing alarm's buttons and its auto-skip, reported to the reminder service or kept offline. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest extends AppHarness {
    /**
     * In epoch seconds: T1 and T2 are 15 and 30 minutes after T0, and TE is 12 hours after it.
     */
    static final long T1 = T0 + 900, T2 = T0 + 1800, TE = T0 + 12 * 3600;
    /**
     * Indexes into the notification's actions array, as press uses them.
     */
    static final int STOP = 0, SNOOZE = 1, DONE = 2;

    /**
     * Throws when no such call has been recorded yet.
     */
    Map<String, String> lastSetStato() {
        List<Map<String, String>> c = calls("SetStatoReminderTerapiaPaziente");
        return c.get(c.size() - 1);
    }

    @Test
    public void autoSkipTimerStopsBeforeStartAndRestartsFromScratch() {
        // stopTimer is called before setContext and must not fail. The restart at 3 s discards the
        // first countdown: at 6 s, 3 s after the restart, there is no skip; at 9 s, 6 s after it
        // and past 5000 ms, there is one.
        TimerHandler timer = new TimerHandler();
        timer.stopTimer();
        timer.setContext(app);
        timer.setId(7);
        timer.startTimer(5000);
        advance(3);
        timer.startTimer(5000);
        advance(3);
        assertEquals(0, autoSkips());
        advance(3);
        assertEquals(1, autoSkips());
    }

    long autoSkips() {
        // Counts broadcasts by their "action" extra, not by the intent's own action.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.zenmerex.alarm.ACTION_AUTO_SKIP".equals(i.getStringExtra("action"))).count();
    }

    @Test
    public void buttonsReportDoneSnoozeAndStopAndDismissReportsNothing() throws Exception {
        startAndReload();
        advance(61);
        assertNotNull(ringing(T0));
        assertEquals(3, ringing(T0).actions.length);

        // Done at T0 reports both of its doses, 2400 and 2401 joined by "|", and removes that
        // alarm, leaving T1 and TE.
        press(T0, DONE);
        await(() -> alarms().equals(List.of(T1, TE)));
        assertEquals("2400|2401", lastSetStato().get("idalerts"));
        assertEquals("true", lastSetStato().get("done"));
        assertNull(ringing(T0));

        advance(900);
        press(T1, SNOOZE);
        // 2402 postponed by alarm_delay (900 s = 15 min) lands on the 08:30 schedule, empty until now.
        await(() -> alarms().equals(List.of(T2, TE)));
        // The 900 s alarm_delay is reported in minutes, as 15.
        assertEquals("15", lastSetStato().get("minuti_postponi"));
        assertEquals("[2402]", alarmMap().getJSONObject(String.valueOf(T2)).getJSONArray("ids").toString());

        advance(900);
        press(T2, STOP);
        await(() -> alarms().equals(List.of(TE)));
        // Stop reports the doses as rejected and removes T2, leaving only TE.
        assertEquals("true", lastSetStato().get("rejected"));

        // A swiped-away alarm stops ringing and reports nothing.
        advance(TE - T2);
        // The count is taken before the swipe, so any report it caused would show as a larger
        // count afterwards.
        int reported = reminders.calls().size();
        ringing(TE).deleteIntent.send();
        settle();
        assertEquals(reported, reminders.calls().size());
        assertNull(ringing(TE));
    }

    @Test
    public void alarmLeftRingingIsAutoSkippedFiveMinutes() throws Exception {
        startAndReload();
        advance(61);
        assertNotNull(ringing(T0));
        // Moves one second past the auto-skip delay. The postponed alarm is expected at T0+300 and
        // reported as 5 minutes.
        advance(AlarmRinger.AUTO_SKIP_MILLIS / 1000 + 1);
        await(() -> alarms().contains(T0 + 300));
        assertEquals("2400|2401", lastSetStato().get("idalerts"));
        assertEquals("5", lastSetStato().get("minuti_postponi"));
        assertEquals(List.of(T0 + 300, T1, TE), alarms());
    }

    @Test
    public void unreachableServiceBacklogsAndPostponesLocally() throws Exception {
        startAndReload();
        advance(61);
        // With the service stopped, the button and channel actions below can only be kept offline.
        reminders.stop();

        // A snooze of 08:00 (2400, 2401) merges into the alarm that already stands at 08:15.
        press(T0, SNOOZE);
        // The wait ends when T1's ids grow from one to three; the merged message lists the added
        // doses after the dose already there.
        await(() -> alarmMap().optJSONObject(String.valueOf(T1)).optJSONArray("ids").length() == 3);
        JSONObject merged = alarmMap().getJSONObject(String.valueOf(T1));
        assertEquals("[2402,2400,2401]", merged.getJSONArray("ids").toString());
        assertTrue(merged.getString("title").endsWith(" più farmaci da prendere"));
        assertEquals("FARMACO C (1 cp), FARMACO A (1 cp), FARMACO B (2 cp)", merged.getString("message"));
        // A backlog entry holds the ids joined by "|", then two 0 fields and the minutes.
        assertEquals("2400|2401,0,0,15", call("getBackLog"));

        // Postponing 2402 by 30 minutes from 08:15 makes a new alarm at 08:45.
        call("pillReminderAction", "idAlarm", String.valueOf(T1), "idTerapy", "2402",
                "isDone", "false", "isReject", "false", "minutiPostponi", "30");
        await(() -> alarmMap().has(String.valueOf(T1 + 1800)));
        assertEquals("[2402]", alarmMap().getJSONObject(String.valueOf(T1 + 1800)).getJSONArray("ids").toString());
        assertTrue(alarms().containsAll(List.of(T1, T1 + 1800, TE)));
        // A second entry is appended after a "#".
        assertEquals("2400|2401,0,0,15#2402,0,0,30", call("getBackLog"));
        // cleanBackLog answers true, and the backlog then reads empty.
        assertEquals(true, call("cleanBackLog"));
        assertEquals("", call("getBackLog"));
    }
}
