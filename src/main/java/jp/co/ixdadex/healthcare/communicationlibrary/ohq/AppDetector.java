/*
 * Counts, for each Bluetooth device address, how often the system broadcasts a UUID result or an
 * ACL connection, and keeps the counts in a private shared-preferences store. The single instance
 * registers its receiver when it is built. Each matching broadcast then goes through addAppCnt and
 * loadAddAndSave, which read the stored record, raise one counter and write the record back. Only
 * addresses that already have a stored record are counted, so a record must first be written with
 * saveDeviceInfo. addAddress and removeAddress keep two exclusion sets, one for each broadcast
 * kind, and the receiver skips the addresses in them.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppDetector.
 * Counts Bluetooth broadcasts per registered device address and keeps the counts in shared preferences.
 */
public final class AppDetector {
    /** Log tag. */
    private static final String TAG = "OHQAppDetector";

    /**
     * Detection type
     */
    protected enum DetectionType {
        /**
         * The constant names double as the JSON keys of the stored record. Renaming one makes
         * earlier records fail to parse, so some or all of their counts read back as zero.
         */
        BROADCAST_ACTION_UUID,
        BROADCAST_ACL_CONNECTED
    }

    /**
     * Device information
     */
    public static final class DeviceInfo {
        /** device address */
        public String address;
        /** actionUuidCnt */
        public int actionUuidCnt = 0;
        /** aclConnectedCnt */
        public int aclConnectedCnt = 0;

        /**
         * Constructor
         *
         * @param address
         *            device address
         */
        public DeviceInfo(String address) {
            this.address = address;
        }

        /**
         * toString method
         * 
         * @return string device information
         */
        @Override
        public final String toString() {
            // For example, address "X" with one UUID broadcast and no ACL connection prints
            // DeviceInfo{address='X', actionUuidCnt=1, aclConnectedCnt=0}.
            return "DeviceInfo{"
                    + "address='" + address + '\''
                    + ", actionUuidCnt=" + actionUuidCnt
                    + ", aclConnectedCnt=" + aclConnectedCnt
                    + '}';
        }
    }

    /** The prefs. */
    SharedPreferences prefs = null;

    /** The UUID addresses (not counted on ACTION_UUID). */
    private Set<String> uuidAddresses = new HashSet<String>();

    /** The ACL addresses (not counted on ACTION_ACL_CONNECTED). */
    private Set<String> aclAddresses = new HashSet<String>();
    /** BroadcastReceiver */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // A broadcast without a device extra is ignored, because there is no address to count
            // against.
            if (device == null) {
                return;
            }
            String address = device.getAddress();
            // Only the two registered actions reach a case, and any other action falls through to
            // default untouched.
            switch (action) {
                case BluetoothDevice.ACTION_UUID:
                    // The set's lock is held across the whole read, increment and save, so
                    // UUID-path updates run one at a time, and addAddress or removeAddress for
                    // this set waits for them.
                    synchronized (uuidAddresses) {
                        // An address in this set is excluded, so it gets no log entry and no count
                        // for this broadcast.
                        if (uuidAddresses.contains(address)) {
                            return;
                        }
                        LogHelper.logInfo(TAG, DebugLog.eLogKind.M, "ACTION_UUID ", address);
                        addAppCnt(address,
                                AppDetector.DetectionType.BROADCAST_ACTION_UUID);
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    // This mirrors the UUID path, but with its own set and lock. The ACL path is
                    // therefore serialised only against itself and against changes to
                    // aclAddresses.
                    synchronized (aclAddresses) {
                        if (aclAddresses.contains(address)) {
                            return;
                        }
                        LogHelper.logInfo(TAG, DebugLog.eLogKind.M, "ACTION_ACL_CONNECTED ", address);
                        addAppCnt(address,
                                AppDetector.DetectionType.BROADCAST_ACL_CONNECTED);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /** The instance. */
    private static AppDetector instance;

    /**
     * Instantiates a new app detector.
     *
     * @param context
     *            the context
     */
    private AppDetector(Context context) {
        // In this preferences file, each key is a device address and each value is that device's
        // JSON count record.
        prefs = context.getSharedPreferences("OHQAppDetector", Context.MODE_PRIVATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        // Registration happens once, when the single instance is built, so counting starts on the
        // first getInstance call.
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * Gets the single instance of AppDetector.
     *
     * @param context
     *            the context
     * @return single instance of AppDetector
     */
    public static synchronized AppDetector getInstance(Context context) {
        // Only the first caller's context is used to build the instance, and later contexts are
        // ignored.
        if (null == instance) {
            instance = new AppDetector(context);
        }
        return instance;
    }

    /**
     * Adds the address.
     *
     * @param address
     *            the address
     * @param detectionType
     *            the detection type
     */
    public void addAddress(String address, DetectionType detectionType) {
        // A null type is rejected before either set is touched or locked.
        if (detectionType == null) {
            throw new IllegalArgumentException("DetectionType is illegal.");
        }
        switch (detectionType) {
            case BROADCAST_ACTION_UUID:
                synchronized (uuidAddresses) {
                    // Adding an address that is already present changes nothing, because the set
                    // holds each address at most once.
                    uuidAddresses.add(address);
                }
                break;
            case BROADCAST_ACL_CONNECTED:
                synchronized (aclAddresses) {
                    aclAddresses.add(address);
                }
                break;
            default :
                break;
        }
    }

    /**
     * Adds the app count
     *
     * @param address
     *            the address
     * @param detectionType
     *            the detection type
     */
    private void addAppCnt(String address, DetectionType detectionType) {
        if (detectionType == null) {
            throw new IllegalArgumentException("DetectionType is illegal.");
        }
        // The null check above makes sure the switch in loadAddAndSave never sees a null type.
        loadAddAndSave(address, detectionType);
    }

    /**
     * Load add and save
     * 
     * @param address
     *            BT device address
     * @param detectionType
     *            detection type
     */
    private void loadAddAndSave(String address, DetectionType detectionType) {
        /** Load existing deviceInfo */
        DeviceInfo deviceInfo = loadDeviceInfo(address);

        // An address with no stored record is not counted, and no record is created for it here.
        if (deviceInfo == null) {
            return;
        }

        /** Add app count */
        switch (detectionType) {
            case BROADCAST_ACTION_UUID:
                // For example, a stored UUID count of "3" reads as 3, becomes 4 here, and is
                // written back as "4".
                deviceInfo.actionUuidCnt++;
                break;
            case BROADCAST_ACL_CONNECTED:
                deviceInfo.aclConnectedCnt++;
                break;
            default :
                break;
        }

        /** Save added data */
        saveDeviceInfo(deviceInfo);
    }

    /**
     * Removes the address.
     *
     * @param address
     *            the address
     * @param detectionType
     *            the detection type
     */
    public void removeAddress(String address, DetectionType detectionType) {
        if (detectionType == null) {
            throw new IllegalArgumentException("DetectionType is illegal.");
        }

        switch (detectionType) {
            case BROADCAST_ACTION_UUID:
                synchronized (uuidAddresses) {
                    // Removing an absent address is a no-op. After removal, this kind of broadcast
                    // is counted again for the address, provided it has a stored record.
                    uuidAddresses.remove(address);
                }
                break;
            case BROADCAST_ACL_CONNECTED:
                synchronized (aclAddresses) {
                    aclAddresses.remove(address);
                }
                break;
            default :
                break;
        }
    }

    /**
     * Load the connected device information of the arguments.
     * 
     * @param address
     *            BT device address
     * @return DeviceInfo device information
     */
    public DeviceInfo loadDeviceInfo(String address) {
        // A missing key means the address is not tracked, and the caller gets null.
        if (!prefs.contains(address)) {
            return null;
        }

        DeviceInfo deviceInfo = new DeviceInfo(address);
        try {
            // Counts are stored as strings, and JSONObject.getInt converts numeric strings, so "3"
            // reads as 3.
            JSONObject jsonObj = new JSONObject(prefs.getString(address, ""));
            deviceInfo.actionUuidCnt = jsonObj
                    .getInt(DetectionType.BROADCAST_ACTION_UUID.name());
            deviceInfo.aclConnectedCnt = jsonObj
                    .getInt(DetectionType.BROADCAST_ACL_CONNECTED.name());
        } catch (JSONException e) {
            // After a parse failure, any count already read is kept and the rest stay zero. A
            // record is still returned rather than null.
            LogHelper.logWarning(TAG, DebugLog.eLogKind.M, String.format("%s : %s, %s",e.getClass().getSimpleName(),e.getCause(),e.getMessage()));
        }

        return deviceInfo;
    }

    /**
     * Save device information.
     *
     * @param deviceInfo
     *            the device info
     */
    void saveDeviceInfo(DeviceInfo deviceInfo) {
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject jsonObj = new JSONObject();
        try {
            // This produces, for example,
            // {"BROADCAST_ACTION_UUID":"4","BROADCAST_ACL_CONNECTED":"1"} under the device's
            // address.
            jsonObj.put(DetectionType.BROADCAST_ACTION_UUID.name(),
                    String.valueOf(deviceInfo.actionUuidCnt));
            jsonObj.put(DetectionType.BROADCAST_ACL_CONNECTED.name(),
                    String.valueOf(deviceInfo.aclConnectedCnt));
        } catch (JSONException e) {
            LogHelper.logWarning(TAG, DebugLog.eLogKind.M, String.format("save End %s : %s, %s",e.getClass().getSimpleName(),e.getCause(),e.getMessage()));
            // On failure, nothing is written and the previous record stays as it was.
            return;
        }
        editor.putString(deviceInfo.address, jsonObj.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next loadDeviceInfo already sees the new counts.
        editor.apply();
    }
}
