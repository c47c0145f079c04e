/*
 * Shared helpers for the Robolectric tests. freshLibrary must run first in each test: it nulls the
 * library's static singletons, empties its static device and scan maps through reflection, and
 * switches the shadow Bluetooth adapter on. The other helpers block the test thread: take and
 * await wait on real time for up to 5 s, and advance moves Robolectric's clock. scanAndConnect and
 * disconnect chain these helpers into one blocking step each.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnScanListener;
import standin.ble.StandInPeripheral;

/** Test support: a fresh library per test (its singletons outlive Robolectric's per-test app). */
public final class LibraryTestSupport {
    private LibraryTestSupport() {
    }

    /**
     * Returns the current test's Application, for getInstance calls made after the reset.
     * Singletons rebuilt from that context start with no devices, scans or handlers from an
     * earlier test.
     */
    public static Context freshLibrary() throws Exception {
        String p = "jp.co.ixdadex.healthcare.communicationlibrary.";
        setStatic(p + "ohq.OHQBleManager", "instance", null);
        setStatic(p + "ble.BLEManager", "instance", null);
        setStatic(p + "ohq.AppDetector", "instance", null);
        setStatic(p + "ohq.OHQNotificationService", "context", null);
        setStatic(p + "ble.BLEScanObject", "timeoutHandler", null);
        setStatic(p + "ble.BLEScanObject", "callbackHandler", null);
        // Each named field must be a static Map; anything else fails the cast and throws
        // ClassCastException before the adapter is set up.
        for (String[] m : new String[][]{{"ble.BLEDevice", "devices"}, {"ohq.OHQBleDevice", "devices"},
                {"ble.BLEScanObject", "scanObjects"}}) {
            Field f = Class.forName(p + m[0]).getDeclaredField(m[1]);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
        Context c = RuntimeEnvironment.getApplication();
        BluetoothAdapter a = ((BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Both the enabled flag and STATE_ON are set, so either kind of check in the library sees
        // a working adapter.
        shadowOf(a).setEnabled(true);
        shadowOf(a).setState(BluetoothAdapter.STATE_ON);
        return c;
    }

    /**
     * Reflection on class and field names: renaming any of these in the library makes freshLibrary
     * throw ClassNotFoundException or NoSuchFieldException.
     */
    private static void setStatic(String cls, String field, Object value) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static <T> T take(BlockingQueue<T> q) throws InterruptedException {
        // A null from poll means the 5 s ran out. The queues used here cannot hold nulls, so null
        // never stands for a real element.
        T t = q.poll(5, TimeUnit.SECONDS);
        if (t == null) {
            throw new AssertionError("nothing came within 5 s");
        }
        return t;
    }

    /** Moves the (Robolectric) clock on, so delayed work of every looper becomes due. */
    static void advance(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Waits until cond holds (up to 5 s). */
    public static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // The deadline and the 10 ms sleeps use wall-clock time and do not move Robolectric's
        // clock. Conditions that need delayed looper work must call advance themselves, as the
        // scan test does.
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached within 5 s");
            }
            Thread.sleep(10);
        }
    }

    /** Finds the installed device by an OHQBleManager scan (it advertises) and connects it. */
    public static OHQDevice scanAndConnect(StandInPeripheral device) throws Exception {
        OHQBleManager manager = OHQBleManager.getInstance(RuntimeEnvironment.getApplication());
        BlockingQueue<OHQDevice> found = new LinkedBlockingQueue<>();
        // Other devices may advertise during the scan, so only the one with this address is
        // queued.
        OHQOnScanListener listener = (d, rssi, ad, e) -> {
            if (d != null && d.getAddress().equals(device.getAddress())) {
                found.add(d);
            }
        };
        // The scan is started before the device advertises, so its advert cannot arrive before a
        // listener is registered.
        manager.startScan(null, null, new OHQBleManager.MsdOrFilterBuilder().pairingMode(false).build(), 0, listener);
        device.advertise(-55);
        OHQDevice d = take(found);
        manager.stopScan(listener);
        // No connection listener is passed, so the connected state is found by polling
        // getConnectionState instead of by a callback.
        if (!d.connect(null).isSuccess()) {
            throw new AssertionError("connect refused");
        }
        await(() -> d.getConnectionState() == OHQDevice.STATE_CONNECTED);
        return d;
    }

    public static void disconnect(OHQDevice device) throws InterruptedException {
        device.disconnect();
        await(() -> device.getConnectionState() == OHQDevice.STATE_DISCONNECTED);
    }
}
