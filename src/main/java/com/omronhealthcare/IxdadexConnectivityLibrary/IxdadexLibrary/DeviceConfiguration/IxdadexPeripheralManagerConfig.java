package com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.DeviceConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The manager's configuration. Callers set the static fields and then hand an instance to
 * IxdadexPeripheralManager.setConfiguration; the manager reads the fields when it scans,
 * connects and transfers.
 */
public class IxdadexPeripheralManagerConfig {
    /**
     * Configuration entries ("DeviceConfig") to scan for; each brings in every entry with the same
     * deviceGroupIDKey and deviceGroupIncludedGroupIDKey. Null or empty scans for every entry.
     */
    public static List<HashMap<String, String>> deviceFilters = null;
    /** Settings maps handed to the device in a transfer (personal, weight, ... settings). */
    public static ArrayList<HashMap> deviceSettings = new ArrayList<>();
    /** Seconds a scan, connection or transfer may take. */
    public static int timeoutInterval = 30;
    /** Hash of the user's identity, kept with the transferred data. */
    public static String userHashId = null;
    /** Read every stored record, not only those not yet read. */
    public static boolean enableAllDataRead = false;
}
