package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import static jp.co.ixdadex.healthcare.communicationlibrary.ohq.LibraryTestSupport.freshLibrary;
import static jp.co.ixdadex.healthcare.communicationlibrary.ohq.LibraryTestSupport.take;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLECharacteristic;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEErrorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEErrorInfoConst;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnCharacteristicListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnConnectionStateChangeListener;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;
import standin.ble.StandInPeripheral;

@RunWith(RobolectricTestRunner.class)
public class OHQDeviceGattTest {
    private static final UUID SVC = BLEUuids.Service.BLOOD_PRESSURE;
    private static final UUID FEATURE = BLEUuids.Characteristic.BLOOD_PRESSURE_FEATURE;
    private static final UUID MEASUREMENT = BLEUuids.Characteristic.BLOOD_PRESSURE_MEASUREMENT;
    private static final UUID CONTROL = BLEUuids.Characteristic.RECORD_ACCESS_CONTROL_POINT;
    private static final String ADDRESS = "00:00:00:00:10:01";

    /**
     * Every callback lands in this single queue. An event left unconsumed would make the next
     * next() call see the wrong kind.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final OHQOnConnectionStateChangeListener connection = (d, state, e) -> events.add(new Object[]{"state", state, e});
    private final OHQOnCharacteristicListener operations = new OHQOnCharacteristicListener() {
        public void onCharacteristicRead(OHQDevice d, BLECharacteristic c, byte[] v, ErrorInfo e) {
            events.add(new Object[]{"read", v, e});
        }

        public void onCharacteristicWrite(OHQDevice d, BLECharacteristic c, byte[] v, ErrorInfo e) {
            events.add(new Object[]{"write", v, e});
        }

        public void onNotificationSet(OHQDevice d, BLECharacteristic c, boolean on, ErrorInfo e) {
            events.add(new Object[]{"notify-set", on, e});
        }

        public void onCharacteristicChanged(OHQDevice d, BLECharacteristic c, byte[] v) {
            events.add(new Object[]{"changed", v, null});
        }
    };

    /**
     * Blocks up to 5 s for the next event and fails if its kind is not the one expected.
     */
    private Object[] next(String kind) throws InterruptedException {
        Object[] e = (Object[]) take(events);
        assertEquals(kind, e[0]);
        return e;
    }

    private void connect(OHQDevice device) throws InterruptedException {
        assertTrue(device.connect(connection).isSuccess());
        Object[] s = next("state");
        assertEquals(OHQDevice.STATE_CONNECTED, s[1]);
    }

    private void disconnect(OHQDevice device) throws InterruptedException {
        device.disconnect();
        assertEquals(OHQDevice.STATE_DISCONNECTED, next("state")[1]);
    }

    @Test
    public void connectDiscoverReadWriteNotifyDisconnectAndRecogniseSavedServices() throws Exception {
        Context context = freshLibrary();
        StandInPeripheral monitor = new StandInPeripheral("BLEsmart_BP", ADDRESS).advertiseService(SVC);
        // FEATURE always reads as {0x21, 0x00}. CONTROL accepts a write only when its first byte
        // is 0x01, and returns GATT_REQUEST_NOT_SUPPORTED for anything else.
        monitor.addCharacteristic(SVC, FEATURE, BluetoothGattCharacteristic.PROPERTY_READ,
                (dev, c) -> new byte[]{0x21, 0x00}, null);
        monitor.addCharacteristic(SVC, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE, null, null);
        monitor.addCharacteristic(SVC, CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                null, (dev, c, v) -> v[0] == 0x01 ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        monitor.install();

        // found by a scan
        OHQBleManager manager = OHQBleManager.getInstance(context);
        LinkedBlockingQueue<OHQDevice> found = new LinkedBlockingQueue<>();
        // Only devices whose name starts with "BLEsmart_" are reported. stopScan(null) below ends
        // the scan without a listener.
        manager.startScan(new String[]{"BLEsmart_"}, null, 0, (d, rssi, ad, e) -> {
            if (d != null) {
                found.add(d);
            }
        });
        monitor.advertise(-55);
        OHQDevice device = take(found);
        manager.stopScan(null);
        device.setOnCharacteristicListener(operations);

        connect(device);
        assertEquals(1, monitor.discoveryCount());
        assertEquals(1, device.getServices(new UUID[]{SVC}).length);

        assertTrue(device.readCharacteristic(device.getCharacteristic(SVC, FEATURE)).isSuccess());
        Object[] read = next("read");
        assertTrue(((ErrorInfo) read[2]).isSuccess());
        assertArrayEquals(new byte[]{0x21, 0x00}, (byte[]) read[1]);

        BLECharacteristic control = device.getCharacteristic(SVC, CONTROL);
        // Both writes are issued without waiting in between. Their results come back in the same
        // order, so the first "write" event belongs to {0x01, 0x01} and the second to {0x07}.
        device.writeCharacteristic(control, new byte[]{0x01, 0x01}, OHQDevice.WRITE_TYPE_DEFAULT);
        device.writeCharacteristic(control, new byte[]{0x07}, OHQDevice.WRITE_TYPE_DEFAULT);
        assertTrue(((ErrorInfo) next("write")[2]).isSuccess());
        // the device refuses the unknown op code: its GATT status comes back as the error
        ErrorInfo refused = (ErrorInfo) next("write")[2];
        // The device's GATT status is combined with the PLATFORM_ERROR bits to form the error
        // code.
        assertEquals(BLEErrorInfoConst.PLATFORM_ERROR | BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, refused.getErrorCode());
        assertTrue(refused instanceof BLEErrorInfo);
        assertArrayEquals(new byte[]{0x01, 0x01}, monitor.writtenValues().get(0));

        device.setNotification(device.getCharacteristic(SVC, MEASUREMENT), true);
        assertTrue(((ErrorInfo) next("notify-set")[2]).isSuccess());
        assertTrue(monitor.isSubscribed(MEASUREMENT));
        assertTrue(monitor.notify(SVC, MEASUREMENT, new byte[]{0x1E, 0x78, 0x00}));
        assertArrayEquals(new byte[]{0x1E, 0x78, 0x00}, (byte[]) next("changed")[1]);
        // FEATURE was only given the READ property, so notifying on it returns false.
        assertFalse(monitor.notify(SVC, FEATURE, new byte[]{1}));

        // our own connection is not counted by AppDetector; another app's is, after we let go
        BluetoothDevice bt = monitor.device();
        // Sent while our own connection is up, so AppDetector does not count it. That is why the
        // counts below are 2 and 1, not 3 and 1.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bt));
        shadowOf(Looper.getMainLooper()).idle();
        disconnect(device);
        assertFalse(monitor.isConnected());
        for (String action : new String[]{BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_UUID,
                BluetoothDevice.ACTION_ACL_CONNECTED}) {
            context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, bt));
        }
        shadowOf(Looper.getMainLooper()).idle();
        AppDetector.DeviceInfo info = AppDetector.getInstance(context).loadDeviceInfo(ADDRESS);
        // The two ACL_CONNECTED broadcasts and the one ACTION_UUID sent after disconnecting are
        // the ones counted.
        assertEquals(2, info.aclConnectedCnt);
        assertEquals(1, info.actionUuidCnt);

        // next connection: the saved services are there, one discovery
        connect(device);
        // The count rises by just one, so the services saved from the first connection were still
        // found.
        assertEquals(2, monitor.discoveryCount());
        disconnect(device);

        // the device lost a used service: discovered again after a cache refresh
        monitor.removeService(SVC);
        monitor.addCharacteristic(BLEUuids.Service.WEIGHT_SCALE, BLEUuids.Characteristic.CURRENT_TIME,
                BluetoothGattCharacteristic.PROPERTY_READ, null, null);
        connect(device);
        // Two more discoveries: one that finds the service the library uses is missing, and one
        // after the cache refresh. The blood pressure service then no longer appears.
        assertEquals(4, monitor.discoveryCount());
        assertEquals(0, device.getServices(new UUID[]{SVC}).length);
        disconnect(device);
    }

    @Test
    public void refusedConnectionAndOperationsWhileDisconnectedFail() throws Exception {
        Context context = freshLibrary();
        StandInPeripheral scale = new StandInPeripheral("BLEsmart_WS", "00:00:00:00:10:02");
        scale.addCharacteristic(BLEUuids.Service.WEIGHT_SCALE, BLEUuids.Characteristic.CURRENT_TIME,
                BluetoothGattCharacteristic.PROPERTY_READ, null, null);
        // The device stays known to the system but refuses every connection attempt.
        scale.install().setRefuseConnection(true);
        // Retrieved by address with no scan; connect still reports through the listener.
        OHQDevice device = OHQBleManager.getInstance(context).retrieve("00:00:00:00:10:02");
        device.connect(connection);
        Object[] s = next("state");
        // A refused connect comes back as a DISCONNECTED state event carrying the error, not as a
        // failed return value.
        assertEquals(OHQDevice.STATE_DISCONNECTED, s[1]);
        assertEquals(0x10FFFFFFFFL, ((ErrorInfo) s[2]).getErrorCode());
        // With no connection, the read is refused when it is called instead of being queued.
        assertFalse(device.readCharacteristic(device.getCharacteristic(BLEUuids.Service.WEIGHT_SCALE,
                BLEUuids.Characteristic.CURRENT_TIME)).isSuccess());
    }
}
