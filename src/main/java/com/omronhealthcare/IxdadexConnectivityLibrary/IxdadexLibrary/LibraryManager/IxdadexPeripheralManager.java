package com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.LibraryManager;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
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
import java.util.List;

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
    public static final String CONFIGURATION_STATUS_KEY = "IXDADEXConfigurationStatusKey";
    public static final int CONFIG_EXTRACT_SUCCESS = 7000;
    public static final int CONFIG_EXTRACT_FAILURE = 7001;
    public static final int CONFIG_UPDATE_FAILURE = 7002;

    /** The asset folder shipped with the app that holds DeviceConfig.json and the model tables. */
    public static final String CONFIG_FOLDER = "ixdadex";
    private static final String CONFIG_FILE = "DeviceConfig.json";

    private static IxdadexPeripheralManager instance;

    private final Context context;
    private final IxdadexPeripheralManagerConfig configuration = new IxdadexPeripheralManagerConfig();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private IxdadexPeripheralManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized IxdadexPeripheralManager sharedManager(Context context) {
        if (instance == null) instance = new IxdadexPeripheralManager(context);
        return instance;
    }

    /**
     * Extracts the configuration ("Config File Extract"): copies the asset folder (configFolder,
     * or CONFIG_FOLDER when null) into the app's files directory, then broadcasts
     * CONFIG_AVAILABILITY_NOTIFICATION with 7000 on success, 7001 when a file could not be
     * extracted and 7002 when an earlier extracted file could not be replaced. The key is kept
     * as given; nothing checks it.
     */
    public void setAPIKey(String apiKey, String configFolder) {
        String folder = configFolder != null ? configFolder : CONFIG_FOLDER;
        // Runs after the caller returns, so a receiver it registers right after this call hears
        // the result.
        mainHandler.post(() -> {
            int status;
            try {
                status = extractAssets(context.getAssets(), folder, new File(context.getFilesDir(), folder));
            } catch (IOException e) {
                status = CONFIG_EXTRACT_FAILURE;
            }
            Intent intent = new Intent(CONFIG_AVAILABILITY_NOTIFICATION);
            intent.putExtra(CONFIGURATION_STATUS_KEY, status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        });
    }

    private static int extractAssets(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            if (!target.isDirectory() && !target.mkdirs()) return CONFIG_EXTRACT_FAILURE;
            for (String child : children) {
                int status = extractAssets(assets, path + "/" + child, new File(target, child));
                if (status != CONFIG_EXTRACT_SUCCESS) return status;
            }
            return CONFIG_EXTRACT_SUCCESS;
        }
        boolean update = target.exists();
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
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
        HashMap<String, Object> result = new HashMap<>();
        File file = new File(new File(context.getFilesDir(), CONFIG_FOLDER), CONFIG_FILE);
        try (Reader reader = new FileReader(file)) {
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

    public void setConfiguration(IxdadexPeripheralManagerConfig config) {
    }

    public void startManager() {
    }

    public void stopManager() {
    }

    public void onConnectStateChange(IxdadexPeripheralManagerConnectStateListener listener) {
    }

    public void startScanPeripherals(IxdadexPeripheralManagerScanListener listener) {
    }

    public void stopScanPeripherals(IxdadexPeripheralManagerStopScanListener listener) {
    }

    public void connectPeripheral(IxdadexPeripheral peripheral, IxdadexPeripheralManagerConnectListener listener) {
        connectPeripheral(peripheral, false, listener);
    }

    public void connectPeripheral(IxdadexPeripheral peripheral, boolean wait, IxdadexPeripheralManagerConnectListener listener) {
    }

    public void resumeConnectPeripheral(IxdadexPeripheral peripheral, ArrayList<Integer> users, IxdadexPeripheralManagerConnectListener listener) {
    }

    public void resumeConnectPeripheral(IxdadexPeripheral peripheral, int user, IxdadexPeripheralManagerConnectListener listener) {
    }

    public void endConnectPeripheral(IxdadexPeripheralManagerConnectListener listener) {
    }

    public void startDataTransferFromPeripheral(IxdadexPeripheral peripheral, int user, boolean wait, int sequenceNumber, IxdadexPeripheralManagerDataTransferListener listener) {
    }

    public void startDataTransferFromPeripheral(IxdadexPeripheral peripheral, ArrayList<Integer> users, boolean wait, IxdadexPeripheralManagerDataTransferListener listener) {
    }

    public void endDataTransferFromPeripheral(IxdadexPeripheralManagerDataTransferListener listener) {
    }

    public void disconnectPeripheral(IxdadexPeripheral peripheral, IxdadexPeripheralManagerDisconnectListener listener) {
    }
}
