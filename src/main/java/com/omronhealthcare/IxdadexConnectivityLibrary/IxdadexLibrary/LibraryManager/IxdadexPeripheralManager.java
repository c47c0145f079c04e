/*
 * Drives a device from configuration to data. setAPIKey copies the bundled configuration and the
 * model tables out of the app's assets. startScanPeripherals matches advertised local names
 * against the configuration entries and collects the matches by address, and the connect and
 * transfer calls then open a Connection to one of those found peripherals. A transfer picks a
 * session profile from the device's services and resumes from the user data of the same device's
 * previous session. Library events are reposted onto the main looper, where scanResults,
 * resumeData and held change; the public methods touch the same fields without locking.
 */
package com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.LibraryManager;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.DeviceConfiguration.IxdadexPeripheralManagerConfig;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface.IxdadexPeripheralManagerConnectListener;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface.IxdadexPeripheralManagerConnectStateListener;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface.IxdadexPeripheralManagerDataTransferListener;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface.IxdadexPeripheralManagerDisconnectListener;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface.IxdadexPeripheralManagerScanListener;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface.IxdadexPeripheralManagerStopScanListener;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexErrorInfo;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexPeripheral;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.OGSCDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.OGSCDeviceCreator;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQBleManager;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnConnectionStateChangeListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnScanListener;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * The top of the communication library: one shared manager that extracts the device
 * configuration, scans for the configured devices, connects to them and reads their data through
 * the library's sessions. Results come back through the listeners on the main looper; the
 * configuration and central-manager states come as local broadcasts.
 */
public class IxdadexPeripheralManager {
    /** Local broadcast after setAPIKey, with IXDADEXConfigurationStatusKey 7000 / 7001 / 7002. */
    public static final String CONFIG_AVAILABILITY_NOTIFICATION = "OMRONBLEConfigDeviceAvailabilityNotification";
    /** Local broadcast after startManager, with the Bluetooth state. */
    public static final String CENTRAL_MANAGER_STATE_NOTIFICATION = "OMRONBLECentralManagerDidUpdateStateNotification";
    /**
     * Extra key under which both broadcasts put their int value.
     */
    public static final String CONFIGURATION_STATUS_KEY = "IXDADEXConfigurationStatusKey";
    /**
     * Status values of CONFIG_AVAILABILITY_NOTIFICATION; extraction stops at the first file whose
     * status is not 7000.
     */
    public static final int CONFIG_EXTRACT_SUCCESS = 7000;
    public static final int CONFIG_EXTRACT_FAILURE = 7001;
    public static final int CONFIG_UPDATE_FAILURE = 7002;

    /** The asset folder shipped with the app that holds DeviceConfig.json and the model tables. */
    public static final String CONFIG_FOLDER = "ixdadex";
    /**
     * Read from the CONFIG_FOLDER copy under the app's files directory, not from the assets.
     */
    private static final String CONFIG_FILE = "DeviceConfig.json";
    /** The asset folder of the wellness-link models' tables, one folder per model name. */
    private static final String MODEL_TABLES_FOLDER = "wlp";

    /**
     * Created by the first sharedManager call and kept for the life of the process.
     */
    private static IxdadexPeripheralManager instance;

    /**
     * The application context, so the manager does not keep an activity alive.
     */
    private final Context context;
    /**
     * Returned by getConfiguration; all its fields are static, so it holds no state of its own.
     */
    private final IxdadexPeripheralManagerConfig configuration = new IxdadexPeripheralManagerConfig();
    /**
     * Every library callback and every listener notification is posted here, which gives the
     * manager's state one thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private IxdadexPeripheralManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized, so two first calls on different threads still create one instance; the context
     * passed to later calls is ignored.
     */
    public static synchronized IxdadexPeripheralManager sharedManager(Context context) {
        if (instance == null) instance = new IxdadexPeripheralManager(context);
        return instance;
    }

    /**
     * Extracts the configuration ("Config File Extract"): copies the asset folder (configFolder,
     * or CONFIG_FOLDER when null) and the models' tables into the app's files directory, then broadcasts
     * CONFIG_AVAILABILITY_NOTIFICATION with 7000 on success, 7001 when a file could not be
     * extracted and 7002 when an earlier extracted file could not be replaced. The key is kept
     * as given; nothing checks it.
     */
    public void setAPIKey(String apiKey, String configFolder) {
        // The same name is used for the directory created under the files directory.
        String folder = configFolder != null ? configFolder : CONFIG_FOLDER;
        // Runs after the caller returns, so a receiver it registers right after this call hears
        // the result.
        mainHandler.post(() -> {
            int status;
            try {
                // The model tables are copied only when the configuration folder succeeded, so a
                // 7001 or 7002 from the first copy is broadcast as it is.
                status = extractAssets(context.getAssets(), folder, new File(context.getFilesDir(), folder));
            if (status == CONFIG_EXTRACT_SUCCESS) {
                status = extractAssets(context.getAssets(), MODEL_TABLES_FOLDER, new File(context.getFilesDir(), MODEL_TABLES_FOLDER));
            }
            } catch (IOException e) {
                // A failed asset listing also counts as an extraction failure.
                status = CONFIG_EXTRACT_FAILURE;
            }
            Intent intent = new Intent(CONFIG_AVAILABILITY_NOTIFICATION);
            intent.putExtra(CONFIGURATION_STATUS_KEY, status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        });
    }

    /**
     * Copies one asset path to target, recursing depth first: a path whose listing has children is
     * treated as a directory, and any other path is opened as a file. It returns the first status
     * that is not 7000 and leaves the files already copied in place. Example: ixdadex with the
     * child DeviceConfig.json is copied to files/ixdadex/DeviceConfig.json.
     */
    private static int extractAssets(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            // An existing directory is reused; a directory that is neither present nor creatable
            // fails with 7001.
            if (!target.isDirectory() && !target.mkdirs()) return CONFIG_EXTRACT_FAILURE;
            for (String child : children) {
                int status = extractAssets(assets, path + "/" + child, new File(target, child));
                if (status != CONFIG_EXTRACT_SUCCESS) return status;
            }
            return CONFIG_EXTRACT_SUCCESS;
        }
        // Checked before opening the file, because FileOutputStream creates it; this tells a
        // failed replacement (7002) from a failed first copy (7001).
        boolean update = target.exists();
        // A listing may name a nested file ("Viva/OtherInfo.json") directly.
        target.getParentFile().mkdirs();
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read reports the end of the asset.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            return update ? CONFIG_UPDATE_FAILURE : CONFIG_EXTRACT_FAILURE;
        }
        return CONFIG_EXTRACT_SUCCESS;
    }

    /**
     * The extracted configuration: "DeviceConfig" holds the list of device entries (string
     * values: modelName, modelSeries, category, noOfUsers, deviceGroupIDKey,
     * deviceGroupIncludedGroupIDKey, identifier = the advertised local-name prefix). Before a
     * successful extraction the map holds no "DeviceConfig".
     */
    public HashMap<String, Object> retrieveManagerConfiguration(Context context) {
        // A new map on every call, and the file is read and parsed each time, including for every
        // scan find through scannedEntries.
        HashMap<String, Object> result = new HashMap<>();
        File file = new File(new File(context.getFilesDir(), CONFIG_FOLDER), CONFIG_FILE);
        try (Reader reader = new FileReader(file)) {
            // The TypeToken gives Gson the generic list type, so each entry is parsed into a
            // HashMap of strings.
            List<HashMap<String, String>> devices = new Gson().fromJson(reader,
                    new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType());
            result.put("DeviceConfig", devices);
        } catch (IOException e) {
            // Not extracted yet: no "DeviceConfig".
        }
        return result;
    }

    public IxdadexPeripheralManagerConfig getConfiguration() {
        return configuration;
    }

    /**
     * Takes the values now in IxdadexPeripheralManagerConfig's fields; the following scans,
     * connections and transfers use them.
     */
    public void setConfiguration(IxdadexPeripheralManagerConfig config) {
        // The argument is not read; the static fields are. The lists are taken by reference, so
        // later edits to the same list are seen, while a newly assigned list is seen only after
        // another setConfiguration call.
        deviceFilters = IxdadexPeripheralManagerConfig.deviceFilters;
        deviceSettings = IxdadexPeripheralManagerConfig.deviceSettings;
        // Example: the default 30 seconds becomes 30000 ms, which is used for the scan timeout and
        // the session timeout.
        timeoutMillis = IxdadexPeripheralManagerConfig.timeoutInterval * 1000;
        enableAllDataRead = IxdadexPeripheralManagerConfig.enableAllDataRead;
    }

    /**
     * Starts the library's Bluetooth manager and broadcasts CENTRAL_MANAGER_STATE_NOTIFICATION with
     * its Bluetooth state (1 off, 2 on, 0 other) under CONFIGURATION_STATUS_KEY, the key its
     * receivers read.
     */
    public void startManager() {
        // Kept for the manager's life; scans and connections need it, so startScanPeripherals
        // calls this method while it is still null.
        ohq = OHQBleManager.getInstance(context);
        // Posted like setAPIKey's result, so a receiver registered right after this call still
        // gets the state, which is read when the task runs.
        mainHandler.post(() -> {
            Intent intent = new Intent(CENTRAL_MANAGER_STATE_NOTIFICATION);
            intent.putExtra(CONFIGURATION_STATUS_KEY, ohq.getBluetoothState());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        });
    }

    /** Ends a running scan. */
    public void stopManager() {
        // A non-null scanListener marks a running scan; clearing it first makes onScanResult
        // ignore any events that are still posted.
        if (ohq != null && scanListener != null) {
            scanListener = null;
            ohq.stopScan(ohqScanListener);
        }
    }

    /** The listener told of states 2 connecting, 3 connected, 4 disconnecting, 5 disconnected. */
    public void onConnectStateChange(IxdadexPeripheralManagerConnectStateListener listener) {
        // One listener at a time: a later call replaces it, and null stops the reports.
        connectStateListener = listener;
    }

    private void reportState(int state) {
        // Copied to a local, so the posted task uses the listener that was set when the state was
        // reported.
        IxdadexPeripheralManagerConnectStateListener l = connectStateListener;
        if (l != null) mainHandler.post(() -> l.onConnectStateChange(state));
    }

    //------------------------------------------------------------------
    // scan
    //------------------------------------------------------------------

    /**
     * Scans for the devices of the configured filters (all configured devices without filters)
     * for timeoutInterval. The listener gets the list of devices found so far on each new find,
     * and at the end of the scan the list again with success, or RESULT_NO_DEVICE_FOUND when
     * nothing was found.
     */
    public void startScanPeripherals(IxdadexPeripheralManagerScanListener listener) {
        // Starting the manager here also sends the Bluetooth state broadcast.
        if (ohq == null) startManager();
        // Ends any earlier scan, so its listener hears nothing more.
        stopManager();
        // Peripherals of earlier scans are dropped, so connect and transfer calls accept only
        // devices found by this scan.
        scanResults.clear();
        scanListener = listener;
        List<String> names = new ArrayList<>();
        for (HashMap<String, String> entry : scannedEntries()) {
            // Each identifier becomes a quoted prefix pattern; for example, the identifier XY-1
            // gives ^\QXY-1\E.*, which matches the name XY-1A23.
            names.add("^" + Pattern.quote(entry.get("identifier")) + ".*");
        }
        // No address filter is given; the library reports each find and the end of the scan
        // through ohqScanListener.
        ErrorInfo e = ohq.startScan(names.toArray(new String[0]), null, timeoutMillis, ohqScanListener);
        if (!e.isSuccess()) {
            scanListener = null;
            // The listener gets an empty list, and the library's code is appended to the message.
            post(() -> listener.onScanCompleted(new ArrayList<>(), error(RESULT_SCAN_FAILED, "scan not started", e)));
        }
    }

    /** The configuration entries the filters bring in: those sharing both group keys with one. */
    private List<HashMap<String, String>> scannedEntries() {
        List<HashMap<String, String>> all = configEntries();
        // With no filters every configuration entry is used; before extraction that list is empty,
        // so no device is reported.
        if (deviceFilters == null || deviceFilters.isEmpty()) return all;
        List<HashMap<String, String>> result = new ArrayList<>();
        for (HashMap<String, String> entry : all) {
            for (HashMap<String, String> filter : deviceFilters) {
                // Objects.equals treats two missing keys as equal, so a filter lacking both keys
                // also matches entries that lack them.
                if (Objects.equals(entry.get("deviceGroupIDKey"), filter.get("deviceGroupIDKey"))
                        && Objects.equals(entry.get("deviceGroupIncludedGroupIDKey"), filter.get("deviceGroupIncludedGroupIDKey"))) {
                    result.add(entry);
                    // One matching filter is enough, and the break keeps an entry from being added
                    // twice.
                    break;
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private List<HashMap<String, String>> configEntries() {
        // The unchecked cast relies on retrieveManagerConfiguration storing the Gson-parsed list
        // under this key.
        List<HashMap<String, String>> entries = (List<HashMap<String, String>>) retrieveManagerConfiguration(context).get("DeviceConfig");
        return entries != null ? entries : new ArrayList<>();
    }

    /**
     * Kept in one field, so the same listener object is handed to both startScan and stopScan.
     */
    private final OHQOnScanListener ohqScanListener = new OHQOnScanListener() {
        @Override
        public void onScan(OHQDevice device, int rssi, Bundle advertisementData, ErrorInfo errorInfo) {
            // Moved to the main looper, where scanResults and scanListener are changed.
            mainHandler.post(() -> onScanResult(device, rssi, errorInfo));
        }
    };

    private void onScanResult(OHQDevice device, int rssi, ErrorInfo errorInfo) {
        IxdadexPeripheralManagerScanListener l = scanListener;
        // No caller's scan is running, for example after stopManager.
        if (l == null) return;
        if (errorInfo != null && !errorInfo.isSuccess()) {
            // The end of the scan: the timeout, Bluetooth turned off, or a stop from elsewhere.
            scanListener = null;
            // The mask keeps the low 32 bits as a non-negative long, so the library's code
            // compares equal whatever its sign. A stop ends the scan silently, because
            // stopScanPeripherals reports through its own listener.
            if ((errorInfo.getErrorCode() & 0xFFFFFFFFL) == BLEErrorCode.RESULT_SCAN_STOPPED) return;
            // Example: a timeout after two finds reports both with success, while a timeout with
            // no finds reports an empty list with 1002.
            IxdadexErrorInfo result = scanResults.isEmpty()
                    ? error(RESULT_NO_DEVICE_FOUND, "no device found", errorInfo) : success();
            l.onScanCompleted(new ArrayList<>(scanResults.values()), result);
            return;
        }
        // A find without a local name cannot be matched against any identifier.
        if (device == null || device.getLocalName() == null) return;
        IxdadexPeripheral peripheral = peripheralFor(device);
        // A local name that no entry's identifier starts is dropped.
        if (peripheral == null) return;
        // Replaces the RSSI that peripheralFor set with the value reported for this find.
        peripheral.setRssi(rssi);
        // A repeat find of the same address replaces its peripheral but keeps its place, because
        // LinkedHashMap keeps the order of first insertion.
        scanResults.put(device.getAddress(), peripheral);
        // Every find, new or repeated, reports the whole list again.
        l.onScanCompleted(new ArrayList<>(scanResults.values()), success());
    }

    /** The peripheral of a found device, from the configuration entry its local name starts with. */
    private IxdadexPeripheral peripheralFor(OHQDevice device) {
        String name = device.getLocalName();
        // The first entry in configuration order whose identifier starts the name wins; with the
        // identifiers XY and XY-1, the name XY-1A matches whichever of them is listed first.
        for (HashMap<String, String> entry : scannedEntries()) {
            String identifier = entry.get("identifier");
            if (identifier != null && name.startsWith(identifier)) {
                IxdadexPeripheral peripheral = new IxdadexPeripheral(name, device.getAddress());
                peripheral.setConfigEntry(entry);
                // Example: the name XY-1A23 with the identifier XY-1 gives the serial id A23.
                peripheral.setSerialId(name.substring(identifier.length()));
                peripheral.setRssi(device.getRssi());
                return peripheral;
            }
        }
        return null;
    }

    public void stopScanPeripherals(IxdadexPeripheralManagerStopScanListener listener) {
        // Runs even when no scan is running, and the listener is told success either way.
        stopManager();
        post(() -> listener.onStopScanCompleted(success()));
    }

    //------------------------------------------------------------------
    // connection
    //------------------------------------------------------------------

    /** Connects to a found peripheral, reads what it tells of itself and disconnects. */
    public void connectPeripheral(IxdadexPeripheral peripheral, IxdadexPeripheralManagerConnectListener listener) {
        connectPeripheral(peripheral, false, listener);
    }

    /**
     * Connects to a found peripheral. Without wait the connection ends before the listener is
     * told; with wait it is held until resumeConnectPeripheral (which records the device users
     * chosen) or endConnectPeripheral.
     */
    public void connectPeripheral(IxdadexPeripheral peripheral, boolean wait, IxdadexPeripheralManagerConnectListener listener) {
        // Looked up by UUID in the last scan's results, so only a peripheral found since the last
        // startScanPeripherals connects; any other fails in connect with 1003.
        IxdadexPeripheral found = peripheral != null ? scanResults.get(peripheral.getUuid()) : null;
        connect(found, new Connection() {
            @Override
            void onConnected(OHQDevice device) {
                // Fills the information map of the found peripheral, which is the object the
                // listener receives.
                found.getDeviceInformation().putAll(deviceInformation(found, device));
                if (wait) {
                    // Kept for resumeConnectPeripheral, endConnectPeripheral or
                    // disconnectPeripheral, with the link still open.
                    held = this;
                    listener.onConnectCompleted(found, success());
                } else {
                    // The listener hears of success only after the disconnect completes or fails
                    // to start.
                    disconnect(() -> listener.onConnectCompleted(found, success()));
                }
            }

            @Override
            void onFailed(IxdadexErrorInfo error) {
                // Failure callbacks always carry a null peripheral.
                listener.onConnectCompleted(null, error);
            }
        });
    }

    /** Ends the held connection, recording the device users chosen for the peripheral. */
    public void resumeConnectPeripheral(IxdadexPeripheral peripheral, ArrayList<Integer> users, IxdadexPeripheralManagerConnectListener listener) {
        Connection c = held;
        held = null;
        // held is taken and cleared before the checks, so a call for another peripheral leaves
        // nothing held and reports 1005.
        if (c == null || peripheral == null || !c.peripheralUuid.equals(peripheral.getUuid())) {
            post(() -> listener.onConnectCompleted(null, error(RESULT_NOT_CONNECTED, "no connection held for the peripheral", null)));
            return;
        }
        IxdadexPeripheral found = scanResults.get(peripheral.getUuid());
        // Example: the users [1, 2] are stored as the string 1,2 in the found peripheral's
        // settings.
        found.getDeviceSettings().put("IXDADEXDeviceSettingsUserNumbersKey", TextUtils.join(",", users));
        c.disconnect(() -> listener.onConnectCompleted(found, success()));
    }

    /**
     * Single-user form: wraps the user in a one-element list.
     */
    public void resumeConnectPeripheral(IxdadexPeripheral peripheral, int user, IxdadexPeripheralManagerConnectListener listener) {
        ArrayList<Integer> users = new ArrayList<>();
        users.add(user);
        resumeConnectPeripheral(peripheral, users, listener);
    }

    /** Ends the held connection. */
    public void endConnectPeripheral(IxdadexPeripheralManagerConnectListener listener) {
        Connection c = held;
        held = null;
        if (c == null) {
            post(() -> listener.onConnectCompleted(null, error(RESULT_NOT_CONNECTED, "no connection held", null)));
            return;
        }
        // Null when a scan has been started since the connection was held, because scanResults is
        // cleared.
        IxdadexPeripheral found = scanResults.get(c.peripheralUuid);
        c.disconnect(() -> listener.onConnectCompleted(found, success()));
    }

    /**
     * Reports success whether or not the given peripheral had a held connection; only a held
     * connection for the same UUID is actually disconnected.
     */
    public void disconnectPeripheral(IxdadexPeripheral peripheral, IxdadexPeripheralManagerDisconnectListener listener) {
        Connection c = held;
        held = null;
        if (c == null || peripheral == null || !c.peripheralUuid.equals(peripheral.getUuid())) {
            post(() -> listener.onDisconnectCompleted(peripheral, success()));
            return;
        }
        c.disconnect(() -> listener.onDisconnectCompleted(peripheral, success()));
    }

    /**
     * Combines the live device's name and address with the model name and serial id that the
     * peripheral kept from the scan.
     */
    private static HashMap<String, String> deviceInformation(IxdadexPeripheral peripheral, OHQDevice device) {
        HashMap<String, String> info = new HashMap<>();
        info.put("IXDADEXDeviceInformationLocalNameKey", device.getLocalName());
        info.put("IXDADEXDeviceInformationUUIDKey", device.getAddress());
        info.put("IXDADEXDeviceInformationModelNameKey", peripheral.getModelName());
        info.put("IXDADEXDeviceInformationSerialIdKey", peripheral.getSerialId());
        return info;
    }

    /**
     * One connection to a device: reports states 2..5, and tells its owner when it is up (services
     * discovered), when it failed, and when a disconnect it asked for has completed.
     */
    private abstract class Connection implements OHQOnConnectionStateChangeListener {
        /**
         * The device's address, used to match resume, end and disconnect calls and to find the
         * peripheral in scanResults.
         */
        String peripheralUuid;
        OHQDevice device;
        /**
         * Set on the first connected report; it tells a failed connection (never up) from a later
         * drop.
         */
        boolean connected;
        /**
         * Runs once a requested disconnect completes; null when no disconnect was asked for.
         */
        Runnable afterDisconnect;
        /**
         * The running transfer session, which is handed an unexpected disconnect; null outside a
         * transfer.
         */
        OGSCDevice session;

        abstract void onConnected(OHQDevice device);

        abstract void onFailed(IxdadexErrorInfo error);

        @Override
        public void onConnectionStateChange(OHQDevice d, int state, ErrorInfo errorInfo) {
            // Moved from the library's thread to the main looper, so state reports and completions
            // run in order with the manager's other work.
            mainHandler.post(() -> onState(state, errorInfo));
        }

        private void onState(int state, ErrorInfo errorInfo) {
            // Only the first connected report counts, so onConnected runs once for each
            // connection.
            if (state == OHQDevice.STATE_CONNECTED && !connected) {
                connected = true;
                reportState(3);
                onConnected(device);
            } else if (state == OHQDevice.STATE_DISCONNECTED) {
                reportState(5);
                // A held connection that drops is no longer held, so a later end call reports
                // 1005.
                if (held == this) held = null;
                Runnable after = afterDisconnect;
                afterDisconnect = null;
                // Completions are posted, so the listener hears of state 5 first.
                if (after != null) {
                    post(after);
                } else if (session != null) {
                    // A drop during a transfer is handed to the running session.
                    session.onDisconnected(errorInfo);
                } else if (!connected) {
                    post(() -> onFailed(error(RESULT_CONNECTION_FAILED, "connection failed", errorInfo)));
                }
                // Reset, so a later connected report on this object counts again.
                connected = false;
            }
        }

        /**
         * Asks the device to disconnect and runs then when the disconnected state arrives; if the
         * request itself fails, state 5 is reported and then runs at once, on the caller's thread.
         */
        void disconnect(Runnable then) {
            afterDisconnect = then;
            reportState(4);
            ErrorInfo e = device.disconnect();
            if (!e.isSuccess()) {
                afterDisconnect = null;
                reportState(5);
                then.run();
            }
        }
    }

    /**
     * Starts a connection to the scanned peripheral's device, with results coming through c's
     * onConnected and onFailed. A peripheral that is null or unknown to the library fails with
     * 1003 and no state report.
     */
    private void connect(IxdadexPeripheral peripheral, Connection c) {
        OHQDevice device = peripheral != null ? ohq.getOhqBleDevice(peripheral.getUuid()) : null;
        if (device == null) {
            post(() -> c.onFailed(error(RESULT_UNKNOWN_PERIPHERAL, "peripheral not found by a scan", null)));
            return;
        }
        c.peripheralUuid = peripheral.getUuid();
        c.device = device;
        // State 2 is reported before connecting, so a connect that fails at once reports 2 and
        // then 5.
        reportState(2);
        ErrorInfo e = device.connect(c);
        if (!e.isSuccess()) {
            reportState(5);
            // Posted, so the failure reaches the listener after the state reports.
            post(() -> c.onFailed(error(RESULT_CONNECTION_FAILED, "connection not started", e)));
        }
    }

    //------------------------------------------------------------------
    // data transfer
    //------------------------------------------------------------------

    public void startDataTransferFromPeripheral(IxdadexPeripheral peripheral, int user, boolean wait, int mode, IxdadexPeripheralManagerDataTransferListener listener) {
        ArrayList<Integer> users = new ArrayList<>();
        users.add(user);
        transfer(peripheral, users, wait, mode, listener);
    }

    public void startDataTransferFromPeripheral(IxdadexPeripheral peripheral, ArrayList<Integer> users, boolean wait, IxdadexPeripheralManagerDataTransferListener listener) {
        // The multi-user form always uses mode 0.
        transfer(peripheral, users, wait, 0, listener);
    }

    /**
     * Connects to the peripheral and runs the library's session for the profile its services
     * offer, for the users given: the peripheral then carries the vital data read, and the held
     * connection (with wait) ends with endDataTransferFromPeripheral. Unless all-data-read is set,
     * each user's reading resumes where the previous transfer from the same device ended.
     */
    private void transfer(IxdadexPeripheral peripheral, ArrayList<Integer> users, boolean wait, int mode,
                          IxdadexPeripheralManagerDataTransferListener listener) {
        // The same lookup as in connectPeripheral: only peripherals of the last scan can transfer.
        IxdadexPeripheral found = peripheral != null ? scanResults.get(peripheral.getUuid()) : null;
        connect(found, new Connection() {
            @Override
            void onConnected(OHQDevice device) {
                // Example: a device that offers both the blood-pressure and the glucose service
                // gets the blood-pressure profile, which is checked first.
                int profile = profileOf(device);
                // -1 means no known service; both that case and a null session end in 1006 after
                // disconnecting.
                session = profile < 0 ? null : OGSCDeviceCreator.createDevice(profile, device);
                if (session == null) {
                    fail(error(RESULT_UNSUPPORTED_DEVICE, "no profile for the device's services", null));
                    return;
                }
                // Collects only this session's readings and is set on the peripheral when the
                // session finishes.
                HashMap<String, Object> vitalData = new HashMap<>();
                // Inside the session listener, this names the listener, so the connection is
                // captured here for held.
                Connection connection = this;
                ErrorInfo e = session.startSession(sessionParameters(found, profile, users, mode), new OGSCDevice.SessionListener() {
                    @Override
                    public void onVitalData(OGSCDevice d, Bundle data) {
                        // Posted to the same handler as onFinish, so every reading posted before
                        // onFinish has been added before vitalData is set on the peripheral.
                        mainHandler.post(() -> VitalDataConverter.add(vitalData, profile, data));
                    }

                    @Override
                    public void onFinish(OGSCDevice d, Bundle userData) {
                        mainHandler.post(() -> {
                            session = null;
                            // Stored by address, so the next transfer from this device resumes
                            // from here unless all-data-read is set; the map lives only in memory.
                            resumeData.put(found.getUuid(), userData);
                            found.getDeviceInformation().putAll(deviceInformation(found, device));
                            found.setVitalData(vitalData);
                            // With wait the link stays open until endDataTransferFromPeripheral.
                            if (wait) {
                                held = connection;
                                listener.onDataTransferCompleted(found, success());
                            } else {
                                disconnect(() -> listener.onDataTransferCompleted(found, success()));
                            }
                        });
                    }

                    @Override
                    public void onError(OGSCDevice d, ErrorInfo error) {
                        mainHandler.post(() -> {
                            session = null;
                            // session is cleared before failing, so a later disconnect report is
                            // not routed to the ended session.
                            fail(error(RESULT_TRANSFER_FAILED, "transfer failed", error));
                        });
                    }
                });
                // The session refused to start, so the manager disconnects and reports 1007.
                if (!e.isSuccess()) {
                    session = null;
                    fail(error(RESULT_TRANSFER_FAILED, "transfer not started", e));
                }
            }

            // Every failure after connecting disconnects first, then reports a null peripheral.
            private void fail(IxdadexErrorInfo error) {
                disconnect(() -> listener.onDataTransferCompleted(null, error));
            }

            @Override
            void onFailed(IxdadexErrorInfo error) {
                // The connection never came up, so there is nothing to disconnect.
                listener.onDataTransferCompleted(null, error);
            }
        });
    }

    /** Ends the connection a transfer with wait held; the listener gets the same peripheral. */
    public void endDataTransferFromPeripheral(IxdadexPeripheralManagerDataTransferListener listener) {
        // The same take-and-clear as in endConnectPeripheral; the found peripheral still carries
        // the vital data of the last transfer.
        Connection c = held;
        held = null;
        if (c == null) {
            post(() -> listener.onDataTransferCompleted(null, error(RESULT_NOT_CONNECTED, "no transfer held", null)));
            return;
        }
        IxdadexPeripheral found = scanResults.get(c.peripheralUuid);
        c.disconnect(() -> listener.onDataTransferCompleted(found, success()));
    }

    /** The session profile for the services the device offers. */
    private static int profileOf(OHQDevice device) {
        // The services are checked in this order, and the first one found decides the profile.
        if (device.getServices(new UUID[] {BLEUuids.Service.BLOOD_PRESSURE}).length > 0) return OGSCDeviceCreator.PROFILE_BLP;
        if (device.getServices(new UUID[] {BLEUuids.Service.GLUCOSE}).length > 0) return OGSCDeviceCreator.PROFILE_GLP;
        // Either the standard pulse oximeter service or the custom one gives the pulse-oximeter
        // profile.
        if (device.getServices(new UUID[] {BLEUuids.Service.PULSE_OXIMETER, BLEUuids.Service.IXDADEX_CUSTOM_PULSE_OXIMETER}).length > 0) {
            return OGSCDeviceCreator.PROFILE_PLXP;
        }
        if (device.getServices(new UUID[] {BLEUuids.Service.IXDADEX_WELLNESS_LINK}).length > 0) return OGSCDeviceCreator.PROFILE_WLP;
        return -1;
    }

    /**
     * Builds the session's start parameters: the users, mode, timeout and resume point, plus the
     * model's table folder and the user settings for the wellness-link profile.
     */
    private Bundle sessionParameters(IxdadexPeripheral peripheral, int profile, ArrayList<Integer> users, int mode) {
        Bundle parameters = new Bundle();
        parameters.putIntegerArrayList("userIds", users);
        parameters.putInt("mode", mode);
        parameters.putLong("timeout", timeoutMillis);
        Bundle resume = resumeData.get(peripheral.getUuid());
        // With all-data-read set, or on the first transfer from a device, no userData is passed.
        if (!enableAllDataRead && resume != null) parameters.putBundle("userData", resume);
        if (profile == OGSCDeviceCreator.PROFILE_WLP) {
            // Example: the model M1 reads its tables from files/wlp/M1, which setAPIKey copied.
            parameters.putString("configDir", new File(new File(context.getFilesDir(), MODEL_TABLES_FOLDER),
                    peripheral.getModelName()).getPath());
            Bundle settings = userSettings();
            if (!settings.isEmpty()) {
                Bundle perUser = new Bundle();
                // Every user gets the same settings bundle, keyed by the user number as a string,
                // such as 1 and 2.
                for (Integer user : users) perUser.putBundle(Integer.toString(user), settings);
                parameters.putBundle("deviceSettings", perUser);
            }
        }
        return parameters;
    }

    /**
     * The user settings of the configured personal settings (height in cm, gender, date of birth
     * "yyyyMMdd"), as the wellness-link session writes them.
     */
    private Bundle userSettings() {
        Bundle settings = new Bundle();
        // Entries without a personal-settings map are skipped, and a later entry's values replace
        // an earlier entry's.
        for (HashMap entry : deviceSettings) {
            Object personal = entry.get("IXDADEXDevicePersonalSettingsKey");
            if (!(personal instanceof Map)) continue;
            Map<?, ?> p = (Map<?, ?>) personal;
            Object height = p.get("IXDADEXDevicePersonalSettingsUserHeightKey");
            Object gender = p.get("IXDADEXDevicePersonalSettingsUserGenderKey");
            Object birth = p.get("IXDADEXDevicePersonalSettingsUserDateOfBirthKey");
            // Height carries its own unit code; the other settings use 0.
            if (height != null) settings.putBundle("height", setting(height.toString(), 0x0511));
            if (gender != null) settings.putBundle("gender", setting(gender.toString(), 0));
            // Only an 8-character date is split: 19800215 gives the year 1980, month 2 and day 15,
            // because the parse drops leading zeros. Any other length sends no birth fields.
            if (birth != null && birth.toString().length() == 8) {
                String b = birth.toString();
                settings.putBundle("birthyear", setting(b.substring(0, 4), 0));
                settings.putBundle("birthmonth", setting(Integer.toString(Integer.parseInt(b.substring(4, 6))), 0));
                settings.putBundle("birthday", setting(Integer.toString(Integer.parseInt(b.substring(6, 8))), 0));
            }
        }
        return settings;
    }

    /**
     * One setting in the form the session reads: the value as text, a unit and exponent 0.
     */
    private static Bundle setting(String data, int unit) {
        Bundle b = new Bundle();
        b.putString("data", data);
        b.putInt("unit", unit);
        b.putInt("exponent", 0);
        return b;
    }

    //------------------------------------------------------------------
    // results
    //------------------------------------------------------------------

    public static final long RESULT_SUCCESS = 0;
    /**
     * The manager's result codes; a library error code, when there is one, goes into the message
     * instead.
     */
    public static final long RESULT_SCAN_FAILED = 1001;
    public static final long RESULT_NO_DEVICE_FOUND = 1002;
    public static final long RESULT_UNKNOWN_PERIPHERAL = 1003;
    public static final long RESULT_CONNECTION_FAILED = 1004;
    public static final long RESULT_NOT_CONNECTED = 1005;
    public static final long RESULT_UNSUPPORTED_DEVICE = 1006;
    public static final long RESULT_TRANSFER_FAILED = 1007;

    private static IxdadexErrorInfo success() {
        return new IxdadexErrorInfo(RESULT_SUCCESS, "success");
    }

    /**
     * Example: code 1007 with a library error of 0x1F gives "transfer failed (library error
     * 0x1f)", since toHexString writes lowercase.
     */
    private static IxdadexErrorInfo error(long code, String message, ErrorInfo cause) {
        return new IxdadexErrorInfo(code, cause == null ? message
                : message + " (library error 0x" + Long.toHexString(cause.getErrorCode()) + ")");
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Null until startManager runs; stopManager checks it.
     */
    private OHQBleManager ohq;
    /**
     * Taken from IxdadexPeripheralManagerConfig's fields by setConfiguration; until that call the
     * defaults here apply.
     */
    private List<HashMap<String, String>> deviceFilters;
    private ArrayList<HashMap> deviceSettings = new ArrayList<>();
    /**
     * Matches the config's default timeoutInterval of 30 seconds.
     */
    private int timeoutMillis = 30000;
    private boolean enableAllDataRead;
    private IxdadexPeripheralManagerConnectStateListener connectStateListener;
    /**
     * Set while a scan runs, and cleared when the scan ends, fails to start or is stopped.
     */
    private IxdadexPeripheralManagerScanListener scanListener;
    /** Found by the last scan, by address (the peripheral's UUID), in order of finding. */
    private final LinkedHashMap<String, IxdadexPeripheral> scanResults = new LinkedHashMap<>();
    /** The user data of each device's last session, by address: where the next one resumes. */
    private final HashMap<String, Bundle> resumeData = new HashMap<>();
    /** The connection a connect or transfer with wait keeps. */
    private Connection held;
}
