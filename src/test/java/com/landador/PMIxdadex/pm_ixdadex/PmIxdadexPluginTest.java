/*
 * Drives the plugin's "pm_ixdadex" method channel through the Flutter engine of MainActivity under
 * Robolectric and checks each reply. Before each test, the library's singletons and static device
 * maps are reset by reflection and Phone.prepare runs; only then is the activity built, so the
 * plugin attaches to a fresh engine. call sends one method and idles the main looper to collect
 * the reply. run advances the looper in 100 ms steps with short real sleeps so device threads can
 * answer. Tests keep the order the plugin needs: initIxdadexSdk, selectDevice, scan, pair, sync,
 * then deviceInfo reads.
 */
package com.landador.PMIxdadex.pm_ixdadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvetra.syvetra.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import standin.Phone;
import standins.health.Devices;
import standins.health.BloodPressureMonitorStandIn;

/** The plugin's jobs through channel "pm_ixdadex", as the app's start attaches it. */
@RunWith(RobolectricTestRunner.class)
public class PmIxdadexPluginTest {
    private FlutterEngine engine;

    @Before
    public void start() throws Exception {
        // The library's singletons outlive Robolectric's application of the previous test.
        String lib = "jp.co.ixdadex.healthcare.communicationlibrary.";
        // Each listed class holds a static field named "instance". Nulling it makes the next use
        // build a fresh object for this test's application. A renamed class or field makes forName
        // or getDeclaredField throw, so every test would then fail in setup.
        for (String c : new String[] {"com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.LibraryManager.IxdadexPeripheralManager",
                lib + "ohq.OHQBleManager", lib + "ble.BLEManager", lib + "ohq.AppDetector",
                "androidx.localbroadcastmanager.content.LocalBroadcastManager"}) {
            Field f = Class.forName(c).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Pairs of class suffix and static map field name. The maps are cleared in place, so any
        // reference the library keeps still points at the same, now empty, map.
        for (String[] m : new String[][] {{"ble.BLEDevice", "devices"}, {"ohq.OHQBleDevice", "devices"}, {"ble.BLEScanObject", "scanObjects"}}) {
            Field f = Class.forName(lib + m[0]).getDeclaredField(m[1]);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
        // Runs before the activity is built, so what it prepares is in place when the plugin
        // attaches to the engine.
        Phone.prepare();
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    /** Sends one call as the Dart side does and returns the reply once the main looper is idle. */
    private Object call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as alternating key and value; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        // Holder array lets the anonymous Result hand back its value. "<no reply>" is left in
        // place when the plugin has not answered by the time the looper is idle.
        Object[] reply = {"<no reply>"};
        engine.getDartExecutor().getBinaryMessenger().invoke("pm_ixdadex", new MethodCall(method, args),
                new MethodChannel.Result() {
                    public void success(Object result) { reply[0] = result; }
                    public void error(String code, String message, Object details) { reply[0] = "error " + code; }
                    public void notImplemented() { reply[0] = "not implemented"; }
                });
        // Replies the plugin posts to the main looper are delivered only here; without this idle,
        // every call would return the default.
        ShadowLooper.idleMainLooper();
        return reply[0];
    }

    /** Lets the clock run for the given seconds while the devices' radio threads answer. */
    private static void run(int seconds) throws InterruptedException {
        // Each step sleeps 5 ms of real time for the radio threads, then runs 100 ms of looper
        // time. For example, run(2) is 20 steps: 2 s of looper time for about 100 ms of wall time.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** initIxdadexSdk, selectDevice and the scan calls for a model, up to its selection from the list. */
    private void selectAndScan(String model) throws InterruptedException {
        // Every reply is compared as a string; the scan calls only succeed after initIxdadexSdk
        // and selectDevice.
        assertEquals("Config File Extract Success", call("initIxdadexSdk", "apiKey", "key"));
        assertEquals(model, call("selectDevice", "device", model));
        assertEquals("addScanEvents Success", call("addScanEvents"));
        assertEquals("startScan Success", call("startScan"));
        run(2);
        // Scan results come back as the strings "true" and "false", not as Booleans.
        assertEquals("true", call("deviceIsScan"));
        assertEquals("true", call("deviceFromListScan", "device", model));
        assertEquals("removeScanEvents Success", call("stopScan"));
    }

    @Test
    public void initSdkThenSelectEachModel() {
        // Before init or selection, the scan calls answer "Device not found", getDeviceStatus
        // answers "-", and pairDevice, syncDevice and disposeDevice answer an empty string.
        assertEquals("Device not found", call("addScanEvents"));
        assertEquals("Device not found", call("removeScanEvents"));
        assertEquals("Device not found", call("startScan"));
        assertEquals("Device not found", call("stopScan"));
        assertEquals("false", call("deviceFromListScan", "device", "Viva"));
        assertEquals("false", call("deviceIsScan"));
        assertEquals("Device not found", call("deviceInfo", "type", "isPair"));
        assertEquals("-", call("getDeviceStatus"));
        assertEquals("", call("pairDevice"));
        assertEquals("", call("syncDevice"));
        assertEquals("", call("disposeDevice"));

        assertEquals("Config File Extract Success", call("initIxdadexSdk", "apiKey", "key"));
        // The expected text follows the Android level that Robolectric runs these tests at.
        assertEquals("Android 15", call("getPlatformVersion"));
        for (String name : new String[] {"Viva", "M4 Intelli IT", "M700 Intelli IT", "NightView", "Complete"}) {
            assertEquals(name, call("selectDevice", "device", name));
        }
        // A channel error would read "error " followed by a code, so the plain "error" here is a
        // successful reply carrying that text.
        assertEquals("error", call("selectDevice", "device", "Unknown"));
        // Selecting models without addScanEvents still leaves stopScan answering "Device not
        // found".
        assertEquals("Device not found", call("stopScan"));
    }

    @Test
    public void oneUserModelScansPairsAndSyncsItsReadings() throws Exception {
        // Every test that expects a find places the models first; scanThatFindsNoDeviceEndsFalse
        // leaves this out, so nothing advertises there.
        Devices.placeFiveModels();
        selectAndScan("NightView");
        assertEquals("true", call("pairDevice"));
        run(2);
        assertEquals("true", call("deviceInfo", "type", "isPair"));
        assertEquals("NightView", call("deviceInfo", "type", "ModelName"));
        assertEquals("NVA001", call("deviceInfo", "type", "SerialId"));
        assertEquals("00:11:22:33:44:18", call("deviceInfo", "type", "UUID"));
        assertEquals("-55", call("deviceInfo", "type", "RSSI"));
        assertEquals("Disconnected", call("getDeviceStatus"));

        assertEquals("true", call("syncDevice"));
        // Sync gets 6 s of looper time. JsonData then holds both stored readings, each checked by
        // its systolic value together with one other key.
        run(6);
        String json = (String) call("deviceInfo", "type", "JsonData");
        assertTrue(json, json.contains("\"IXDADEXVitalDataSystolicKey\":112") && json.contains("\"IXDADEXVitalDataMeasurementDateKey\":\"2025-03-03 02:00:00\""));
        assertTrue(json, json.contains("\"IXDADEXVitalDataSystolicKey\":109") && json.contains("\"IXDADEXVitalDataPulseKey\":56"));
        assertEquals("", call("deviceInfo", "type", "Error"));
        assertEquals("true", call("disposeDevice"));
        // After disposeDevice the device is gone, so even a deviceInfo read answers "Device not
        // found".
        assertEquals("Device not found", call("deviceInfo", "type", "JsonData"));
    }

    @Test
    public void twoUserModelPairsWithWaitAndSyncsBothUsers() throws Exception {
        Devices.placeFiveModels();
        selectAndScan("M4 Intelli IT");
        assertEquals("true", call("pairDevice"));
        run(1);
        // The connection is held until the users are chosen, 5 s later.
        assertEquals("Connected", call("getDeviceStatus"));
        assertEquals("false", call("deviceInfo", "type", "isPair"));
        // 6 more seconds passes the 5 s wait for choosing users, so pairing completes and the
        // connection drops.
        run(6);
        assertEquals("true", call("deviceInfo", "type", "isPair"));
        assertEquals("Disconnected", call("getDeviceStatus"));

        assertEquals("true", call("syncDevice"));
        run(6);
        String json = (String) call("deviceInfo", "type", "JsonData");
        // The two users' readings are told apart by the user id key, 1 and 2.
        assertTrue(json, json.contains("\"IXDADEXVitalDataSystolicKey\":128") && json.contains("\"IXDADEXVitalDataUserIdKey\":1"));
        assertTrue(json, json.contains("\"IXDADEXVitalDataSystolicKey\":141") && json.contains("\"IXDADEXVitalDataUserIdKey\":2"));
    }

    @Test
    public void scaleSyncsTheWeightsOfItsFourUsers() throws Exception {
        Devices.placeFiveModels();
        selectAndScan("Viva");
        assertEquals("true", call("pairDevice"));
        // The scale is given 7 s of looper time before isPair is checked, and 8 s for sync.
        run(7);
        assertEquals("true", call("deviceInfo", "type", "isPair"));
        assertEquals("true", call("syncDevice"));
        run(8);
        String json = (String) call("deviceInfo", "type", "JsonData");
        assertTrue(json, json.contains("\"IXDADEXWeightDataWeightKey\":72.35") && json.contains("\"IXDADEXWeightDataStartDateKey\":\"2025-03-01 07:15:00\""));
        // The weight appears as 88.00 in the JSON text, so the test relies on it being written
        // with two decimals.
        assertTrue(json, json.contains("\"IXDADEXWeightDataWeightKey\":88.00") && json.contains("\"IXDADEXWeightDataUserIdKey\":4"));
        assertEquals("", call("deviceInfo", "type", "Error"));
    }

    @Test
    public void scanThatFindsNoDeviceEndsFalse() throws Exception {
        assertEquals("Config File Extract Success", call("initIxdadexSdk", "apiKey", "key"));
        call("selectDevice", "device", "Complete");
        call("addScanEvents");
        call("startScan");
        // With no device placed, the test waits 31 s of looper time and expects the scan to have
        // ended without a find.
        run(31);
        assertEquals("false", call("deviceIsScan"));
        assertEquals("false", call("deviceFromListScan", "device", "Complete"));
    }

    @Test
    public void refusedConnectionLeavesDeviceUnpairedWithItsError() throws Exception {
        // placeFiveModels returns the devices by model name, so one can be set to refuse
        // connections before the scan.
        Devices.placeFiveModels().get("Complete").setRefuseConnection(true);
        selectAndScan("Complete");
        call("pairDevice");
        run(2);
        assertEquals("false", call("deviceInfo", "type", "isPair"));
        String error = (String) call("deviceInfo", "type", "Error");
        // The refusal surfaces through the Error field, as result code 1004 with "connection
        // failed" in its text.
        assertTrue(error, error.contains("resultCode=1004") && error.contains("connection failed"));
    }

    @Test
    public void transferErrorReachesError() throws Exception {
        // A monitor whose Blood Pressure Feature cannot be read.
        BloodPressureMonitorStandIn monitor = new BloodPressureMonitorStandIn("IXD19_CPB002", "00:11:22:33:44:29", 0x07) {
            @Override
            protected byte[] onRead(UUID characteristic) {
                return new byte[0];
            }
        };
        // Installed and advertised on its own, without placeFiveModels. Every characteristic read
        // returns an empty array, so pairing still succeeds but the transfer during sync fails.
        monitor.install();
        monitor.advertise(-55);
        selectAndScan("Complete");
        call("pairDevice");
        run(2);
        assertEquals("true", call("deviceInfo", "type", "isPair"));
        call("syncDevice");
        run(6);
        String error = (String) call("deviceInfo", "type", "Error");
        // A failed transfer leaves result code 1007 in Error, and the device status reads
        // "Connection Error...".
        assertTrue(error, error.contains("resultCode=1007") && error.contains("transfer failed"));
        assertEquals("Connection Error...", call("getDeviceStatus"));
    }
}
