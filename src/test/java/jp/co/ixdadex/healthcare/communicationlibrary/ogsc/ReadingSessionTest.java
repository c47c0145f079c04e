/*
 * Runs whole reading sessions against blood pressure, glucose and pulse oximeter device objects
 * and checks the records and user data each session reports. run installs a device, scans for and
 * connects to it, creates the session for a profile and starts it with a Result as listener. It
 * then steps the main looper in 100 ms slices until onFinish or onError fires, and disconnects.
 * The library is reset before each test, and ErrorRecordUploadTest reuses run and Result. The
 * userIds list in the params Bundle chooses whose records are reported.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEErrorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.LibraryTestSupport;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;
import standins.health.BloodPressureMonitorStandIn;
import standins.health.BloodPressureMonitorStandIn.Reading;
import standins.health.GlucoseMeterStandIn;
import standins.health.HealthDeviceStandIn;
import standins.health.PulseOximeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReadingSessionTest {

    /** Records what a session reports. */
    static final class Result implements OGSCDevice.SessionListener {
        final List<Bundle> records = new ArrayList<>();
        /**
         * userData and error are volatile because the callbacks that set them and the polling
         * lambda in run may run on different threads; the session is over once either one is
         * non-null.
         */
        volatile Bundle userData;
        volatile ErrorInfo error;
        OHQDevice device;

        public void onVitalData(OGSCDevice d, Bundle v) { records.add(v); }
        public void onFinish(OGSCDevice d, Bundle u) { userData = u; }
        public void onError(OGSCDevice d, ErrorInfo e) { error = e; }

        /**
         * Each record is keyed by user id as a string, so record(0, "1") is user 1's part of the
         * first record.
         */
        Bundle record(int i, String user) { return records.get(i).getBundle(user); }
    }

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.freshLibrary();
    }

    /** Finds and connects the device, runs a session of the profile on it, disconnects. */
    static Result run(int profile, HealthDeviceStandIn device, Bundle params) throws Exception {
        Result result = new Result();
        result.device = LibraryTestSupport.scanAndConnect(device.install());
        OGSCDevice session = OGSCDeviceCreator.createDevice(profile, result.device);
        // startSession reports only whether the session began; the outcome arrives later through
        // the listener.
        assertTrue(session.startSession(params, result).isSuccess());
        // Each poll lets queued main-looper work run for 100 ms of shadow time before checking
        // whether the session has ended.
        LibraryTestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return result.userData != null || result.error != null;
        });
        // Disconnects whatever the outcome, so the next run can connect again.
        LibraryTestSupport.disconnect(result.device);
        return result;
    }

    /**
     * Wraps the ids as the "userIds" list of a new params Bundle.
     */
    static Bundle users(Integer... ids) {
        Bundle b = new Bundle();
        b.putIntegerArrayList("userIds", new ArrayList<>(Arrays.asList(ids)));
        return b;
    }

    /**
     * Reads the measurement of the item with the given code; it throws NullPointerException if the
     * record lacks that item.
     */
    static long value(Bundle record, String code) {
        return record.getBundle(code).getLong("measurement");
    }

    @Test
    public void bloodPressureReadingsComeOutPerUser() throws Exception {
        BloodPressureMonitorStandIn monitor = new BloodPressureMonitorStandIn("BP", "00:00:00:00:20:01", 0x07,
                new Reading(1, 128, 82, 97, 66, 0x0004, "20240301073000"),
                new Reading(2, 141, 90, 107, 72, 0x0001, "20240302081500"),
                new Reading(1, 119, 77, 91, 61, 0x0002, "20240303210000"));
        // Users 1 and 2 are both selected, so all three readings come out, in device order.
        Result r = run(OGSCDeviceCreator.PROFILE_BLP, monitor, users(1, 2));
        assertNull(r.error);
        assertNotNull(r.userData);
        assertEquals(3, r.records.size());
        Bundle first = r.record(0, "1");
        assertEquals(128, value(first, "0001"));
        assertEquals(82, value(first, "0002"));
        assertEquals(97, value(first, "0010"));
        assertEquals(66, value(first, "0003"));
        assertEquals(20496, first.getBundle("0001").getInt("unit"));
        assertEquals("20240301073000", first.getString("startDate"));
        assertEquals(1, value(first, "000d"));
        assertEquals(1, value(first, "000f"));
        // The first blood pressure record has sequenceNo 0.
        assertEquals(0, first.getInt("sequenceNo"));
        assertEquals(1, value(r.record(1, "2"), "000e"));
        // cuff fit is reported inverted: the loose-cuff bit gives 0
        assertEquals(0, value(r.record(2, "1"), "000f"));
    }

    @Test
    public void bloodPressureRules() throws Exception {
        Reading user1 = new Reading(1, 128, 82, 97, 66, 0x0005, "20240301073000");
        Reading user2 = new Reading(2, 141, 90, 107, 72, 0x0001, "20240302081500");
        // a user not selected is skipped
        Result r = run(OGSCDeviceCreator.PROFILE_BLP, new BloodPressureMonitorStandIn("BP", "00:00:00:00:20:02", 0x07, user1, user2), users(2));
        assertEquals(1, r.records.size());
        assertEquals(141, value(r.record(0, "2"), "0001"));
        // without feature support no status item is read
        r = run(OGSCDeviceCreator.PROFILE_BLP, new BloodPressureMonitorStandIn("BP", "00:00:00:00:20:03", 0x00, user1), users(1));
        Bundle rec = r.record(0, "1");
        assertNull(rec.getBundle("000e"));
        assertNull(rec.getBundle("000d"));
        // The item keyed "0003" needs no feature support and is still reported.
        assertNotNull(rec.getBundle("0003"));
    }

    @Test
    public void glucoseRecordsPairedAndResumed() throws Exception {
        // The meter numbers its records 1 to 3, and each record's sequenceNo repeats that number.
        GlucoseMeterStandIn meter = new GlucoseMeterStandIn("GL", "00:00:00:00:20:04",
                new GlucoseMeterStandIn.Record(1, 95, 1, "20240301070000"),
                new GlucoseMeterStandIn.Record(2, 142, 2, "20240301093000"),
                new GlucoseMeterStandIn.Record(3, 110, 3, "20240301190000"));
        Result r = run(OGSCDeviceCreator.PROFILE_GLP, meter, users(1));
        assertNull(r.error);
        assertEquals(3, r.records.size());
        Bundle second = r.record(1, "1");
        assertEquals(2, second.getInt("sequenceNo"));
        assertEquals("20240301093000", second.getString("startDate"));
        assertEquals(142, value(second, "0901"));
        assertEquals(2, value(second, "0902"));
        // After the session, user 1's data holds "2" under "4111" and the resume point "4" under
        // "562069505", one past the last record read.
        assertEquals("2", r.userData.getBundle("1").getBundle("4111").getString("data"));
        Bundle resume = r.userData.getBundle("1").getBundle("562069505");
        assertEquals("4", resume.getString("data"));

        // a second session resumes after the records already read
        meter.records.add(new GlucoseMeterStandIn.Record(4, 101, 1, "20240302070000"));
        Bundle params = users(1);
        Bundle stored = new Bundle();
        stored.putBundle("1", resume);
        params.putBundle("userData", stored);
        // Passing the stored resume point back in userData makes the session read only record 4,
        // and the new resume point becomes 5.
        r = run(OGSCDeviceCreator.PROFILE_GLP, meter, params);
        assertEquals(1, r.records.size());
        assertEquals(4, r.record(0, "1").getInt("sequenceNo"));
        assertEquals("5", r.userData.getBundle("1").getBundle("562069505").getString("data"));

        // an empty stored value reads from the start
        stored.putBundle("1", new Bundle());
        stored.getBundle("1").putString("data", "");
        r = run(OGSCDeviceCreator.PROFILE_GLP, meter, params);
        // All four records on the meter are read again.
        assertEquals(4, r.records.size());
        // so does one that is not a number
        stored.getBundle("1").putString("data", "x");
        r = run(OGSCDeviceCreator.PROFILE_GLP, meter, params);
        assertEquals(4, r.records.size());
    }

    @Test
    public void pulseOximeterStoredRecordsReadAndDeleted() throws Exception {
        // Each pass uses its own address so the two devices are found separately; custom selects
        // the oximeter's variant.
        for (boolean custom : new boolean[]{false, true}) {
            PulseOximeterStandIn oximeter = new PulseOximeterStandIn("PLX", custom ? "00:00:00:00:20:05" : "00:00:00:00:20:06", custom,
                    new PulseOximeterStandIn.SpotCheck(97, 64, "20240301080000"),
                    new PulseOximeterStandIn.SpotCheck(95, 71, "20240302080000"));
            Bundle params = users(1);
            // With mode 1 the session reads the stored spot checks, and the meter's stored list is
            // left empty afterwards.
            params.putInt("mode", 1);
            Result r = run(OGSCDeviceCreator.PROFILE_PLXP, oximeter, params);
            assertNull(r.error);
            assertEquals(2, r.records.size());
            Bundle second = r.record(1, "1");
            assertEquals(95, value(second, "0601"));
            assertEquals(71, value(second, "0602"));
            assertEquals("20240302080000", second.getString("startDate"));
            assertTrue(oximeter.stored.isEmpty());
        }
    }

    @Test
    public void deviceErrorEndsSession() throws Exception {
        GlucoseMeterStandIn meter = new GlucoseMeterStandIn("GL", "00:00:00:00:20:07", new GlucoseMeterStandIn.Record(1, 95, 1, "20240301070000"));
        // The meter refuses writes to the record access control point, so the session fails before
        // any record arrives.
        meter.refusedWrites.add(BLEUuids.Characteristic.RECORD_ACCESS_CONTROL_POINT);
        Result r = run(OGSCDeviceCreator.PROFILE_GLP, meter, users(1));
        assertNotNull(r.error);
        // GATT_ERROR (0x85) is not among BLEErrorInfo's platform codes: it comes as the generic one
        assertTrue(r.error instanceof BLEErrorInfo);
        // The generic platform code 0x10FFFFFFFF needs more than 32 bits, so it is compared as a
        // long.
        assertEquals(0x10FFFFFFFFL, r.error.getErrorCode());
        assertNull(r.userData);
        assertTrue(r.records.isEmpty());
        // an unknown profile gives no session
        assertNull(OGSCDeviceCreator.createDevice(4, r.device));
    }
}
