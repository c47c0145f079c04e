/*
 * Adapts a BLEDevice to the OHQDevice interface. Most calls pass straight through, but connect
 * also keeps the AppDetector address lists in step with the connection. A relay listener,
 * registered once in the constructor, forwards every characteristic result with this wrapper as
 * the device. create keeps one wrapper per BLEDevice, so each BLEDevice has one relay, and
 * sessions swap their own listener through setOnCharacteristicListener.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.content.Context;

import java.util.UUID;
import java.util.WeakHashMap;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLECharacteristic;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEService;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces.BLEOnCharacteristicListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces.BLEOnConnectionStateChangeListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.constant.OHQErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnCharacteristicListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnConnectionStateChangeListener;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * OHQDevice over a BLEDevice. While the library holds a connection to the device, AppDetector does
 * not count that device's broadcasts (they are our own); the device is registered with AppDetector
 * on its first connection.
 */
public class OHQBleDevice extends OHQDevice {
    private static final String TAG = OHQBleDevice.class.getSimpleName();

    /**
     * Maps each BLEDevice to its wrapper; accessed only inside the synchronized create.
     */
    private static final WeakHashMap<BLEDevice, OHQBleDevice> devices = new WeakHashMap<>();

    private final BLEDevice bleDevice;
    /**
     * Used to reach the AppDetector singleton, both in connect and on disconnection.
     */
    private final Context context;
    /**
     * Read and written only under the wrapper's lock; while it is null, results are dropped.
     */
    private OHQOnCharacteristicListener characteristicListener = null;

    private OHQBleDevice(BLEDevice bleDevice, Context context) {
        this.bleDevice = bleDevice;
        this.context = context;
        // Results that arrive before any session listener is set are dropped by the relay.
        bleDevice.setOnCharacteristicListener(bleCharacteristicListener);
    }

    /** The OHQDevice of bleDevice (one per BLEDevice), or null for a null device. */
    public static synchronized OHQDevice create(BLEDevice bleDevice, Context context) {
        if (bleDevice == null) {
            return null;
        }
        // Reusing the existing wrapper means two callers never register competing relays on the
        // same BLEDevice.
        OHQBleDevice d = devices.get(bleDevice);
        if (d == null) {
            d = new OHQBleDevice(bleDevice, context);
            devices.put(bleDevice, d);
        }
        return d;
    }

    @Override
    public String getAddress() {
        return bleDevice.getAddress();
    }

    @Override
    public String getLocalName() {
        return bleDevice.getLocalName();
    }

    @Override
    public int getRssi() {
        return bleDevice.getRssi();
    }

    @Override
    public int getConnectionState() {
        return bleDevice.getConnectionState();
    }

    @Override
    public ErrorInfo connect(final OHQOnConnectionStateChangeListener listener) {
        OHQLog.debug(TAG, DebugLog.eLogKind.S, getAddress());
        final String address = getAddress();
        AppDetector detector = AppDetector.getInstance(context);
        // Device info is saved only the first time this address connects.
        if (detector.loadDeviceInfo(address) == null) {
            detector.saveDeviceInfo(new AppDetector.DeviceInfo(address));
        }
        // Addresses are added before the connection attempt, so broadcasts sent while connecting
        // are already ignored.
        detector.addAddress(address, AppDetector.DetectionType.BROADCAST_ACL_CONNECTED);
        detector.addAddress(address, AppDetector.DetectionType.BROADCAST_ACTION_UUID);
        ErrorInfo e = bleDevice.connect(new BLEOnConnectionStateChangeListener() {
            @Override
            public void onConnectionStateChange(BLEDevice device, int state, ErrorInfo errorInfo) {
                // Any DISCONNECTED report removes the address from both detection lists.
                if (state == BLEDevice.STATE_DISCONNECTED) {
                    AppDetector d = AppDetector.getInstance(context);
                    d.removeAddress(address, AppDetector.DetectionType.BROADCAST_ACL_CONNECTED);
                    d.removeAddress(address, AppDetector.DetectionType.BROADCAST_ACTION_UUID);
                }
                if (listener != null) {
                    OHQLog.callback(TAG, "onConnectionStateChange", DebugLog.eLogKind.S, state, errorInfo);
                    // The caller's listener receives this wrapper, not the BLEDevice.
                    listener.onConnectionStateChange(OHQBleDevice.this, state, errorInfo);
                }
            }
        });
        // When the request itself fails, the addresses added above are removed here rather than
        // left until a DISCONNECTED report.
        if (!e.isSuccess()) {
            detector.removeAddress(address, AppDetector.DetectionType.BROADCAST_ACL_CONNECTED);
            detector.removeAddress(address, AppDetector.DetectionType.BROADCAST_ACTION_UUID);
        }
        return e;
    }

    @Override
    public ErrorInfo disconnect() {
        return bleDevice.disconnect();
    }

    @Override
    public synchronized void setOnCharacteristicListener(OHQOnCharacteristicListener listener) {
        characteristicListener = listener;
    }

    /**
     * These synchronized reads pair with the synchronized setter, so the BLE callbacks see a
     * listener swapped on another thread.
     */
    private synchronized OHQOnCharacteristicListener listener() {
        return characteristicListener;
    }

    @Override
    public BLEService[] getServices(UUID[] uuids) {
        return bleDevice.getServices(uuids);
    }

    @Override
    public BLECharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        // Returns the matching characteristic of the first service that has one, or null when none
        // does.
        for (BLEService s : bleDevice.getServices(new UUID[]{serviceUuid})) {
            BLECharacteristic[] c = s.getBleCharacteristics(new UUID[]{characteristicUuid});
            if (c.length > 0) {
                return c[0];
            }
        }
        return null;
    }

    @Override
    public ErrorInfo readCharacteristic(BLECharacteristic characteristic) {
        return bleDevice.readCharacteristic(characteristic);
    }

    @Override
    public ErrorInfo writeCharacteristic(BLECharacteristic characteristic, byte[] data, int writeType) {
        // Null data is rejected with an invalid-argument error before it reaches the BLE layer.
        if (data == null) {
            return OHQErrorCode.makeError(OHQErrorCode.RESULT_INVALID_ARGUMENT);
        }
        return bleDevice.writeCharacteristic(characteristic, data, writeType);
    }

    @Override
    public ErrorInfo setNotification(BLECharacteristic characteristic, boolean enable) {
        return bleDevice.setNotification(characteristic, enable);
    }

    private final BLEOnCharacteristicListener bleCharacteristicListener = new BLEOnCharacteristicListener() {
        @Override
        public void onCharacteristicRead(BLEDevice device, BLECharacteristic characteristic, byte[] value, ErrorInfo errorInfo) {
            // Each callback reads the listener once, so a concurrent clear cannot null it between
            // the check and the call.
            OHQOnCharacteristicListener l = listener();
            if (l != null) {
                l.onCharacteristicRead(OHQBleDevice.this, characteristic, value, errorInfo);
            }
        }

        @Override
        public void onCharacteristicWrite(BLEDevice device, BLECharacteristic characteristic, byte[] value, ErrorInfo errorInfo) {
            OHQOnCharacteristicListener l = listener();
            if (l != null) {
                l.onCharacteristicWrite(OHQBleDevice.this, characteristic, value, errorInfo);
            }
        }

        @Override
        public void onNotificationSet(BLEDevice device, BLECharacteristic characteristic, boolean enable, ErrorInfo errorInfo) {
            OHQOnCharacteristicListener l = listener();
            if (l != null) {
                l.onNotificationSet(OHQBleDevice.this, characteristic, enable, errorInfo);
            }
        }

        @Override
        public void onCharacteristicChanged(BLEDevice device, BLECharacteristic characteristic, byte[] value) {
            OHQOnCharacteristicListener l = listener();
            if (l != null) {
                l.onCharacteristicChanged(OHQBleDevice.this, characteristic, value);
            }
        }
    };

    @Override
    public String toString() {
        return TAG + "(" + getAddress() + ", " + getLocalName() + ")";
    }
}
