package com.landador.PMIxdadex.pm_ixdadex;

import static org.junit.Assert.assertEquals;

import com.syvetra.syvetra.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import standin.Phone;
import standin.PluginDevices;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The plugin's jobs through channel "pm_ixdadex", as the app's start attaches it. */
@RunWith(RobolectricTestRunner.class)
public class PmIxdadexPluginTest {
    private FlutterEngine engine;

    @Before
    public void start() {
        Phone.prepare();
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    /** Sends one call as the Dart side does and returns the reply once the main looper is idle. */
    private Object call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        Object[] reply = {"<no reply>"};
        engine.getDartExecutor().getBinaryMessenger().invoke("pm_ixdadex", new MethodCall(method, args),
                new MethodChannel.Result() {
                    public void success(Object result) { reply[0] = result; }
                    public void error(String code, String message, Object details) { reply[0] = "error " + code; }
                    public void notImplemented() { reply[0] = "not implemented"; }
                });
        ShadowLooper.idleMainLooper();
        return reply[0];
    }

    /** Lets the clock run for the given seconds while the devices' radio threads answer. */
    private static void run(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void explore() throws Exception {
        PluginDevices.placeFiveModels();
        call("initIxdadexSdk", "apiKey", "key");
        for (String name : new String[] {"M4 Intelli IT", "NightView"}) {
            System.out.println("select " + call("selectDevice", "device", name));
            System.out.println("add " + call("addScanEvents"));
            System.out.println("scan " + call("startScan"));
            run(2);
            System.out.println("isScan " + call("deviceIsScan"));
            System.out.println("fromList " + call("deviceFromListScan", "device", name));
            System.out.println("stop " + call("stopScan"));
            System.out.println("pair " + call("pairDevice"));
            run(1);
            System.out.println("status " + call("getDeviceStatus"));
            run(6);
            for (String k : new String[] {"isPair", "ModelName", "SerialId", "UUID", "RSSI", "Error"}) System.out.println(k + " " + call("deviceInfo", "type", k));
            System.out.println("status " + call("getDeviceStatus"));
            System.out.println("sync " + call("syncDevice"));
            run(8);
            System.out.println("json " + call("deviceInfo", "type", "JsonData"));
            System.out.println("Error " + call("deviceInfo", "type", "Error"));
            System.out.println("status " + call("getDeviceStatus"));
            System.out.println("remove " + call("removeScanEvents"));
            System.out.println("dispose " + call("disposeDevice"));
        }
    }

    @Test
    public void initSdkThenSelectEachModel() {
        assertEquals("Device not found", call("addScanEvents"));
        assertEquals("Device not found", call("startScan"));
        assertEquals("false", call("deviceIsScan"));
        assertEquals("Device not found", call("deviceInfo", "type", "isPair"));
        assertEquals("-", call("getDeviceStatus"));

        assertEquals("Config File Extract Success", call("initIxdadexSdk", "apiKey", "key"));
        assertEquals("Android 15", call("getPlatformVersion"));
        for (String name : new String[] {"Viva", "M4 Intelli IT", "M700 Intelli IT", "NightView", "Complete"}) {
            assertEquals(name, call("selectDevice", "device", name));
        }
        assertEquals("error", call("selectDevice", "device", "Unknown"));
        assertEquals("Device not found", call("stopScan"));
    }
}
