/*
 * Checks that step-counter readings reach the REST endpoint. A step counter sensor is registered
 * with the shadow sensor manager, and HealthRestService records every posted body. startFGService
 * with its host makes the app listen to the sensor; an event fed in is then posted as a JSON array
 * and logged as ok. Other tests check that an inactive kit registers nothing, and that
 * startFGHkitService starts HealthDataForegroundService, which the test then builds itself because
 * Robolectric only records the start.
 */
package com.syvetra.syvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.syvetra.syvetra.services.HealthDataForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.HealthRestService;

/** Issue 3: the step count reaches the REST endpoint through PmHkitReceiver and the kit's service. */
@RunWith(RobolectricTestRunner.class)
public class HkitSyncTest extends AppHarness {
    HealthRestService rest = new HealthRestService();
    String restHost;
    ShadowSensorManager sensors;
    /**
     * Added to the shadow sensor manager in setUp, so the app finds a step counter.
     */
    Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);

    @Before
    public void setUp() throws Exception {
        restHost = rest.start();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(stepCounter);
    }

    @After
    public void tearDown() {
        rest.stop();
    }

    void steps(float count) {
        // One event with timestamp 1 whose only value is the step count.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter)
                .setTimestamp(1).setValues(new float[] {count}).build());
    }

    @Test
    public void stepReadingIsPostedAndReportedOk() throws Exception {
        assertEquals(true, startFGService("", restHost));
        // Waits until the app is listening; an event sent any earlier would reach no one.
        await(() -> !sensors.getListeners().isEmpty());
        steps(1234);
        await(() -> logged("PmReceiverPM", "upload shareHKitM >> ok"));
        assertEquals(1, rest.bodies().size());
        // The count is sent as a float but must be posted as the integer 1234, with a numeric
        // date.
        assertTrue(rest.bodies().get(0), rest.bodies().get(0).matches("\\[\\{\"type\":\"steps\",\"value\":1234,\"date\":\\d+}]"));
    }

    @Test
    public void inactiveKitSendsNothing() throws Exception {
        assertEquals("", call("setActiveHKit", "status", "false"));
        // After setActiveHKit answers "", the kit reads as inactive.
        assertEquals(false, call("getActiveHKit"));
        startFGService("", restHost);
        await(() -> logged("PmReceiverPM", "HKit not active"));
        // The service start did not register a listener, so nothing can be posted.
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(rest.bodies().isEmpty());
    }

    @Test
    public void serviceStartedAndStoppedThroughChannel() throws Exception {
        // Settings are written straight into the preferences instead of through startFGService,
        // with a sync_period of "1".
        prefs().edit().putString("rest_endpoint", restHost).putString("rest_domain", "d").putString("dmrToken", "t")
                .putString("rest_client_id", "i").putString("rest_client_secret", "s").putString("sync_period", "1").commit();
        assertEquals(true, call("startFGHkitService"));
        // Robolectric records the start without creating the service, so it is built below from
        // the same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HealthDataForegroundService.class.getName(), started.getComponent().getClassName());
        ServiceController<HealthDataForegroundService> service =
                Robolectric.buildService(HealthDataForegroundService.class, started).create().startCommand(0, 1);
        // The service must run in the foreground with notification id 1002.
        assertEquals(1002, shadowOf(service.get()).getLastForegroundNotificationId());

        await(() -> !sensors.getListeners().isEmpty());
        steps(88);
        await(() -> rest.bodies().size() == 1);
        assertTrue(rest.bodies().get(0).contains("\"value\":88"));

        assertEquals(true, call("stopFGService"));
        // stopFGService also stops this service.
        assertEquals(HealthDataForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }
}
