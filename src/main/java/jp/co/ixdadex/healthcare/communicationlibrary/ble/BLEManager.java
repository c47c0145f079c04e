/*
 * Runs one shared BLEManager per process that reports and watches the Bluetooth adapter state,
 * merges every startScan request into a single platform scan, and exposes devices and the phone's
 * GATT services. Scan requests live in BLEScanObject, and results from BLEScanner are handed to
 * it. After any change to those requests, updatePlatformScan starts or stops the platform scan,
 * with runningScanMode telling whether one runs. Public scan methods lock the instance; settings
 * is static and locked on the class, and setParameter takes the class lock before the instance
 * lock.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces.BLEOnBluetoothStateChangeCallback;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces.BLEOnScanListener;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ObjectCopy;

/**
 * Entry point of the BLE layer: Bluetooth state, scanning (one platform scan shared by all the
 * scan requests held in BLEScanObject), devices, and the phone's own GATT services
 * (BleGattServerManager).
 */
public class BLEManager {
    private static final String TAG = BLEManager.class.getSimpleName();

    /** Bluetooth states reported by getBluetoothState. */
    public static final int BLUETOOTH_STATE_UNKNOWN = 0;
    public static final int BLUETOOTH_STATE_OFF = 1;
    public static final int BLUETOOTH_STATE_ON = 2;
    public static final int BLUETOOTH_STATE_TURNING_ON = 3;
    public static final int BLUETOOTH_STATE_TURNING_OFF = 4;

    /** Scan mode of the platform scan: 0 low power, 1 balanced, 2 low latency. */
    private static final String KEY_SETTING_BLE_SCAN_MODE = "bleScanMode";

    /**
     * Static, so it is shared by every instance and kept across getInstance calls; it defaults to
     * scan mode 2.
     */
    private static final Bundle settings;

    static {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_SETTING_BLE_SCAN_MODE, 2);
        settings = bundle;
    }

    private static BLEManager instance = null;

    private final Context context;
    private final BLEScanner scanner;
    private final BleGattServerManager gattServerManager;
    /**
     * Set by setScanFilters; scanFilters holds the filters the running platform scan was started
     * with, and startScan compares the two by reference.
     */
    private List<ScanFilter> defaultScanFilters = null;
    private List<ScanFilter> scanFilters = null;
    /** Scan mode of the running platform scan, -1 when none runs. */
    private int runningScanMode = -1;
    private BLEOnBluetoothStateChangeCallback stateCallback = null;
    private boolean stateReceiverRegistered = false;

    private BLEManager(Context c) {
        // Keeps the application context when there is one, because the singleton outlives the
        // caller's context.
        context = (c.getApplicationContext() != null) ? c.getApplicationContext() : c;
        scanner = BLEScanner.createScanner(new BLEScanner.ScanResultListener() {
            @Override
            public void onDeviceFound(BluetoothDevice aDevice, int rssi, byte[] advertisementData) {
                // Every device the platform scan reports is parsed once here and passed with its
                // raw data to BLEScanObject, which holds every scan request.
                Bundle parseDatas = BLEScanner.parseAdvertisement(advertisementData);
                BLEScanObject.notifyScanResult(aDevice, rssi, advertisementData, parseDatas, context);
            }
        });
        gattServerManager = new BleGattServerManager(context);
    }

    public static synchronized BLEManager getInstance(Context c) {
        // The context is needed only on the first call; later calls return the existing instance
        // even when c is null.
        if (instance == null) {
            if (c == null) {
                throw new IllegalArgumentException("context = null");
            }
            instance = new BLEManager(c);
        }
        return instance;
    }

    /** Copies the keys this layer knows ("bleScanMode"); a running scan takes a new mode at once. */
    public static synchronized void setParameter(Bundle parameter) {
        if (parameter == null) {
            return;
        }
        // Settings are updated first, so the restart below reads the new mode; e.g. a scan running
        // in mode 2 with bleScanMode set to 0 is stopped and started again in mode 0.
        settings.putAll(ObjectCopy.SelectCopy(parameter, settings.keySet()));
        if (instance != null) {
            instance.restartPlatformScanIfModeChanged();
        }
    }

    /** The values of keyset (null: all keys). */
    public static synchronized Bundle getParameter(Collection<String> keyset) {
        return ObjectCopy.SelectCopy(settings, (keyset == null) ? settings.keySet() : keyset);
    }

    private static synchronized int scanMode() {
        return settings.getInt(KEY_SETTING_BLE_SCAN_MODE);
    }

    /** Platform filters used when startScan is given no service UUIDs. */
    public synchronized void setScanFilters(List<ScanFilter> filters) {
        // The copy means later changes to the caller's list do not reach the scanner, and its new
        // reference makes the next startScan without UUIDs restart the platform scan.
        defaultScanFilters = (filters == null) ? null : new ArrayList<>(filters);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager m = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth service; callers treat that as Bluetooth off or
        // unknown.
        return (m == null) ? null : m.getAdapter();
    }

    private static int mapAdapterState(int adapterState) {
        switch (adapterState) {
            case BluetoothAdapter.STATE_OFF:
                return BLUETOOTH_STATE_OFF;
            case BluetoothAdapter.STATE_ON:
                return BLUETOOTH_STATE_ON;
            case BluetoothAdapter.STATE_TURNING_ON:
                return BLUETOOTH_STATE_TURNING_ON;
            case BluetoothAdapter.STATE_TURNING_OFF:
                return BLUETOOTH_STATE_TURNING_OFF;
            default:
                return BLUETOOTH_STATE_UNKNOWN;
        }
    }

    public int getBluetoothState() {
        BluetoothAdapter a = adapter();
        return (a == null) ? BLUETOOTH_STATE_UNKNOWN : mapAdapterState(a.getState());
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A missing extra gives BluetoothAdapter.ERROR, which maps to BLUETOOTH_STATE_UNKNOWN.
            int state = mapAdapterState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
            if (state == BLUETOOTH_STATE_TURNING_OFF || state == BLUETOOTH_STATE_OFF) {
                // The radio goes away: every scan ends.
                synchronized (BLEManager.this) {
                    BLEScanObject.stopScanWithError(null, BLEErrorCode.RESULT_BLUETOOTH_OFF);
                    // After every request has ended with the error, this stops the platform scan.
                    updatePlatformScan();
                }
            }
            BLEOnBluetoothStateChangeCallback cb;
            // The callback is read under the lock but called outside it, so user code never runs
            // while the manager is locked.
            synchronized (BLEManager.this) {
                cb = stateCallback;
            }
            if (cb != null) {
                cb.onBluetoothStateChange(state);
            }
        }
    };

    public synchronized void setOnBluetoothStateChangeCallback(BLEOnBluetoothStateChangeCallback callback) {
        stateCallback = callback;
        // The receiver is registered once; later calls only swap the callback, and a null callback
        // leaves the receiver in place with nobody notified.
        if (!stateReceiverRegistered) {
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            stateReceiverRegistered = true;
        }
    }

    /**
     * Starts a scan for listener: devices whose name matches one of deviceModelNames (regular
     * expressions; null: any), advertising one of serviceUuids (null: the filters of
     * setScanFilters). timeout in ms (0 or less: none); the end comes to the listener as an error
     * (RESULT_SCAN_TIMEOUT, RESULT_SCAN_STOPPED, RESULT_BLUETOOTH_OFF).
     */
    public synchronized ErrorInfo startScan(String[] deviceModelNames, String[] serviceUuids, int timeout,
                                            BLEOnScanListener listener) {
        BleLogger.log(TAG, DebugLog.eLogKind.S, deviceModelNames, serviceUuids, timeout);
        if (listener == null) {
            return BLEErrorCode.makeError(BLEErrorCode.RESULT_INVALID_ARGUMENT);
        }
        BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled()) {
            return BLEErrorCode.makeError(BLEErrorCode.RESULT_BLUETOOTH_OFF);
        }
        List<ScanFilter> filters = defaultScanFilters;
        if (serviceUuids != null && serviceUuids.length > 0) {
            filters = new ArrayList<>();
            try {
                for (String uuid : serviceUuids) {
                    // A malformed UUID string makes UUID.fromString throw IllegalArgumentException
                    // and a null entry throws NullPointerException; either returns an
                    // invalid-argument error before any scan state changes.
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(uuid))).build());
                }
            } catch (IllegalArgumentException | NullPointerException e) {
                return BLEErrorCode.makeError(BLEErrorCode.RESULT_INVALID_ARGUMENT);
            }
        }
        // A list built from UUIDs is always a new reference, so such a request always stops the
        // running platform scan; updatePlatformScan below restarts it with the new filters.
        if (scanFilters != filters) {
            scanFilters = filters;
            stopPlatformScan();
        }
        BLEScanObject.startScan(listener, null, deviceModelNames, timeout, new BLEScanObject.ScanTimeoutListener() {
            @Override
            public void onTimeout(BLEOnScanListener callback, BLEScanObject scanObject) {
                synchronized (BLEManager.this) {
                    // A timed-out request is removed and the platform scan is re-evaluated under
                    // the same lock the public methods use.
                    BLEScanObject.removeScanObject(callback, scanObject);
                    updatePlatformScan();
                }
            }
        });
        updatePlatformScan();
        return BLEErrorCode.makeError(BLEErrorCode.RESULT_SUCCESS);
    }

    /** Ends listener's scan (null: all scans); the listener gets RESULT_SCAN_STOPPED. */
    public synchronized void stopScan(BLEOnScanListener listener) {
        BleLogger.log(TAG, DebugLog.eLogKind.S, listener);
        BLEScanObject.stopScanWithError(listener, BLEErrorCode.RESULT_SCAN_STOPPED);
        updatePlatformScan();
    }

    /** Runs the platform scan while any scan request is registered. */
    private void updatePlatformScan() {
        if (BLEScanObject.isScanning()) {
            // The mode is read only when a scan starts; later setParameter changes reach a running
            // scan through restartPlatformScanIfModeChanged.
            if (runningScanMode < 0) {
                runningScanMode = scanMode();
                scanner.startScan(adapter(), scanFilters, runningScanMode);
            }
        } else {
            stopPlatformScan();
        }
    }

    private void stopPlatformScan() {
        if (runningScanMode >= 0) {
            scanner.stopScan(adapter());
            runningScanMode = -1;
            // The scan log is flushed only when a scan actually ran and was stopped.
            BLEScanObject.flushScanLog();
        }
    }

    private synchronized void restartPlatformScanIfModeChanged() {
        // Restarts only when a scan is running and its mode differs from the setting; with no scan
        // running, the next start simply reads the new mode.
        if (runningScanMode >= 0 && runningScanMode != scanMode()) {
            stopPlatformScan();
            updatePlatformScan();
        }
    }

    /** The device of a known address, without scanning (null for an invalid address). */
    public BLEDevice retrieve(String address) {
        BLEDevice d = BLEDevice.find(address);
        if (d != null) {
            return d;
        }
        BluetoothAdapter a = adapter();
        // The address format is checked first because getRemoteDevice rejects an invalid address
        // with an exception.
        if (a == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        BluetoothDevice device = a.getRemoteDevice(address);
        // A retrieved device has no advertisement and an rssi of 0, since no scan saw it.
        return BLEDevice.create(device, null, 0, context);
    }

    /** A device found by a scan (or retrieved before), or null. */
    public BLEDevice getBleDevice(String address) {
        // Unlike retrieve, this never creates a device.
        return BLEDevice.find(address);
    }

    //--------------------------------------------------------------------------------------------
    // The phone's GATT services

    /** Starts the phone's GATT services: bit 0x01 current time, bit 0x02 alert notification. */
    public void startGattServices(int targetGattServices) {
        // The bits combine; 0x03 starts both services.
        gattServerManager.startServices(targetGattServices);
    }

    /**
     * Notifies value on the alert characteristic to every device that enabled its notification.
     * @return number of devices the value was sent to
     */
    public int notifyNewAlert(byte[] value) {
        BluetoothGattCharacteristic c = gattServerManager.findCharacteristic(
                BLEUuids.Service.IXDADEX_CUSTOM_ALERT_NOTIFICATION, BLEUuids.Characteristic.IXDADEX_CUSTOM_NEW_ALERT);
        if (c == null) {
            return 0;
        }
        List<BluetoothDevice> targets;
        // The device list is copied under its own lock so the notify loop below does not hold it.
        synchronized (gattServerManager.notifyingDevices) {
            targets = new ArrayList<>(gattServerManager.notifyingDevices);
        }
        int sent = 0;
        synchronized (gattServerManager.cansLock) {
            if (gattServerManager.cansGattServer == null) {
                return 0;
            }
            // The value is set once and shared by every notification; false asks for
            // notifications, not indications.
            c.setValue(value);
            for (BluetoothDevice d : targets) {
                if (gattServerManager.cansGattServer.notifyCharacteristicChanged(d, c, false)) {
                    // Only devices whose notify call returned true are counted; failures are
                    // logged and skipped.
                    sent++;
                } else {
                    BleLogger.logError(TAG, DebugLog.eLogKind.M, "notify failed:", d.getAddress());
                }
            }
        }
        return sent;
    }
}
