/*
 * Runs one Bluetooth health-device session through the shared IxdadexPeripheralManager singleton.
 * addScanEvents configures and starts the manager, scan fills mPeripheralList, deviceFromListScan
 * picks mSelectedPeripheral, pairDevice connects, and syncDevice resets the caches and starts a
 * data transfer. Multi-user devices add a wait-and-resume connect step. Transferred vital data is
 * deduplicated by date and serialized with Gson into jsonData and jsonSleepData. Many library
 * callbacks hop to the UI thread through activity.runOnUiThread before writing the shared fields
 * isScan, isPair, error, statusDevice and the JSON strings, which callers poll rather than being
 * called back. context and activity must be assigned by the caller before any method runs, since
 * every manager call and UI hop uses them.
 */
package com.landador.PMIxdadex.pm_ixdadex.device;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.DeviceConfiguration.IxdadexPeripheralManagerConfig;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface.IxdadexPeripheralManagerConnectListener;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface.IxdadexPeripheralManagerConnectStateListener;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface.IxdadexPeripheralManagerDataTransferListener;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface.IxdadexPeripheralManagerDisconnectListener;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface.IxdadexPeripheralManagerScanListener;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface.IxdadexPeripheralManagerStopScanListener;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.LibraryManager.IxdadexPeripheralManager;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexErrorInfo;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexPeripheral;
import com.landador.PMIxdadex.pm_ixdadex.PreferencesManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Wraps the shared IxdadexPeripheralManager for one selected device. Public methods return strings
 * ("true", "false", "" or data) and start asynchronous work. Results land in fields read later
 * through deviceIsScan, deviceInfo and getDeviceStatus. device, a map with "category", "noOfUsers"
 * and "modelSeries" as strings, must be set before scanning, pairing or syncing.
 */
public class IxdadexDevice {

    /**
     * Passed to every IxdadexPeripheralManager.sharedManager call and to the permission check, so
     * it must be set before any scan, pair or sync.
     */
    Context context;
    /**
     * Posts callback work to the UI thread, owns the LocalBroadcastManager registration and the
     * PreferencesManager, and is the target of the runtime permission request in scan.
     */
    Activity activity;
    /**
     * Replaced wholesale by each accepted scan result, and null until the first one;
     * deviceFromListScan searches only this list.
     */
    ArrayList<IxdadexPeripheral> mPeripheralList;
    /**
     * Lazily filled from the manager's "DeviceConfig" entry; disposeDevice nulls it, so the next
     * getFullDeviceList call loads it again.
     */
    List<HashMap<String,String>> fullDeviceList;
    /**
     * Keys read in this class are category, noOfUsers and modelSeries, plus the two group ID keys
     * that decide whether it becomes the scan filter.
     */
    HashMap<String, String> device = null;
    /**
     * addScanEvents sets this to an empty map, so getActivitySettings passes its null-check but
     * reads null height, weight and stride unless the caller fills those keys first.
     */
    HashMap<String, String> personalSettings = null;
    /**
     * Set by deviceFromListScan, then overwritten by connect and transfer callbacks with the
     * peripheral object the library hands back.
     */
    IxdadexPeripheral mSelectedPeripheral;
    /**
     * User numbers sent to the device; a size above 1 selects the multi-user transfer and resume
     * calls, while resumeConnection's single-user branch reads element 0 and so expects at least
     * one entry.
     */
    ArrayList<Integer> selectedUsers = new ArrayList<>();
    /**
     * Boxed so it can be null before the first scan; deviceIsScan treats null as false.
     */
    Boolean isScan;
    /**
     * Cleared to "" when a scan or transfer starts, then holds the toString of the latest
     * IxdadexErrorInfo written by a callback.
     */
    String error;
    /**
     * Delay in milliseconds before uploadData runs continueDataTransfer when its cont flag is
     * true.
     */
    int TIME_INTERVAL = 1000;
    PreferencesManager preferencesManager = null;
    private Bundle weightBundle;
    /**
     * Blood-pressure and weight records in arrival order, each admitted only if its date string is
     * not yet in cacheM.
     */
    ArrayList<HashMap<String, Object>> vitalDataList = new ArrayList<>();
    /**
     * Sleep records, deduplicated through cacheSleep, kept apart from vitalDataList.
     */
    ArrayList<HashMap<String, Object>> sleepvitalDataList = new ArrayList<>();
    ArrayList<HashMap<String, Object>> recordDataList = new ArrayList<>();
    /**
     * Maps a record's date string to the record; the key's presence alone marks the date as
     * already stored.
     */
    HashMap<String,Object> cacheM = new HashMap<>();
    HashMap<String,Object> cacheSleep = new HashMap<>();
    /**
     * Gson JSON array of vitalDataList, rewritten in full after every insert batch rather than
     * appended.
     */
    String jsonData;
    String jsonSleepData;
    private String TAG = "IxdadexDevice";
    IxdadexDevice currentDevice;
    /**
     * Holds the latest Handler used for delayed continuation or resume posts; uploadData's
     * cont=false path uses it to cancel a pending continuation.
     */
    Handler mHandler;
    Runnable mRunnable;

    /**
     * Starts as "-" and is reset to "-" at every scan; the connect-state listener and the error
     * paths write it, and getDeviceStatus reads it.
     */
    private String statusDevice = "-";

    /**
     * Becomes true only when a non-waiting connect completes with a local name, and false on any
     * failed connect result.
     */
    Boolean isPair = false;
    String MY_PERMISSIONS_WANTED = "";

     /**
      * The unchecked cast trusts that the manager configuration stores a list of string maps under
      * "DeviceConfig". The result is cached, so later configuration changes are not seen until
      * disposeDevice clears the field.
      */
     public List<HashMap<String, String>> getFullDeviceList() {
        if (fullDeviceList == null) {
            fullDeviceList = (List<HashMap<String, String>>) IxdadexPeripheralManager.sharedManager(context).retrieveManagerConfiguration(context).get("DeviceConfig");
        }
        return fullDeviceList;
    }

    public String selectDevice() {
        return "";
    }

    /**
     * Prepares the session before scanning. preferencesManager is created once here because the
     * transfer callbacks call it unguarded. personalSettings is reset to an empty map before the
     * manager starts, so the activity settings see fresh values. The manager then starts with
     * all-data-read off. device must already be set, since starting the manager parses its
     * category.
     */
    public void addScanEvents() {
        if (preferencesManager == null) {
            preferencesManager = new PreferencesManager(activity);
        }
        selectUsers();
        personalSettings = new HashMap<>();
        requestPermissions();
        startIxdadexPeripheralManager(false);
    }

    /**
     * Only stops the shared manager; the state receiver and connect-state listener registered
     * elsewhere are not touched here.
     */
    public void removeScanEvents() {
        IxdadexPeripheralManager.sharedManager(context).stopManager();
    }

    /**
     * Logs and returns; the actual runtime Bluetooth permission request is made in scan.
     */
    public void requestPermissions() {
        Log.d(TAG, "START requestPermissions");
    }

    /**
     * The filter, settings, timeout, hash and all-data-read fields are static on
     * IxdadexPeripheralManagerConfig. Each value stays in force until overwritten, and
     * setConfiguration must come after all of them. device must be non-null with an integer
     * "category" string, since the settings builders and the all-data-read check parse it without
     * a null check.
     */
    private void startIxdadexPeripheralManager(boolean enableAllDataRead) {
        // Set configuration on all the defined parameters
        IxdadexPeripheralManagerConfig managerConfig = IxdadexPeripheralManager.sharedManager(context).getConfiguration();
        /* Set device filter */
        // Restrict scanning and connecting to the selected device
        if (device != null && device.get("deviceGroupIDKey") != null && device.get("deviceGroupIncludedGroupIDKey") != null) {
            // A one-element list holding the device map itself, so the library sees the same keys
            // the caller supplied.
            List<HashMap<String, String>> deviceSettings = new ArrayList<>();
            deviceSettings.add(device);
            IxdadexPeripheralManagerConfig.deviceFilters = deviceSettings;
        }
        // Each builder appends only for its own category: "0" gives one blood-pressure map, "1"
        // gives two body-composition maps, "2" gives six activity maps, and any other value, such
        // as "6", leaves the list empty.
        ArrayList<HashMap> deviceLocalSettings = new ArrayList<>();
        deviceLocalSettings = getBloodPressureSettings(deviceLocalSettings);
        deviceLocalSettings = getActivitySettings(deviceLocalSettings);
        deviceLocalSettings = getBCMSettings(deviceLocalSettings);
        IxdadexPeripheralManagerConfig.deviceSettings = deviceLocalSettings;

        // Setting time interval between connection timeout in seconds
        IxdadexPeripheralManagerConfig.timeoutInterval = 30;

        // Setting User Id Hash
        // Set hash ID of the visible personal identification information.
        IxdadexPeripheralManagerConfig.userHashId = "<email_address_of_user>";

        // For category "2" the flag is not written. If a category "0" sync set it to true,
        // switching to an activity device leaves it true, even though transferData passes false.
        if (Integer.parseInt(device.get("category")) != 2)//Activity
            IxdadexPeripheralManagerConfig.enableAllDataRead = enableAllDataRead;  // All Data Read

        // Hands back the same config object fetched at the top; the static fields assigned above
        // are what carry the new values.
        IxdadexPeripheralManager.sharedManager(context).setConfiguration(managerConfig);

        // Called on every configuration pass, so transferData restarts the manager with freshly
        // built settings before each transfer.
        IxdadexPeripheralManager.sharedManager(context).startManager();

        // Each call registers mMessageReceiver again for the central-manager state broadcast; the
        // receiver removes itself on its first delivery.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("OMRONBLECentralManagerDidUpdateStateNotification"));
    }

    /**
     * One-shot receiver: it unregisters before reading, so only the first state broadcast after
     * each registration reaches it.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mMessageReceiver != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
            // Reads the configuration status extra with 0 as the default when the key is absent.
            intent.getIntExtra("IXDADEXConfigurationStatusKey", 0);
        }
    };

    /**
     * Entries nest three levels deep: IXDADEXDevicePersonalSettingsKey, then
     * IXDADEXDevicePersonalSettingsBloodPressureKey, then the TruRead values.
     */
    private ArrayList<HashMap> getBloodPressureSettings(ArrayList<HashMap> deviceLocalSettings) {
        // Only category "0" adds these settings; any other integer string returns the list
        // unchanged.
        if (Integer.parseInt(device.get("category")) == 0) {

            // Personal settings for blood pressure devices: TruRead enable and interval
            HashMap<String, Object> truReadValues = new HashMap<String, Object>();
            // Both TruRead entries are fixed at 1 rather than taken from personalSettings.
            truReadValues.put("IXDADEXDevicePersonalSettingsBloodPressureTruReadEnableKey", 1);
            truReadValues.put("IXDADEXDevicePersonalSettingsBloodPressureTruReadIntervalKey", 1);

            HashMap<String, Object> bloodpressure = new HashMap<String, Object>();
            bloodpressure.put("IXDADEXDevicePersonalSettingsBloodPressureKey", truReadValues);

            HashMap<String, Object> personalsettings = new HashMap<String, Object>();
            personalsettings.put("IXDADEXDevicePersonalSettingsKey", bloodpressure);
            deviceLocalSettings.add(personalsettings);
        }
        return deviceLocalSettings;
    }

    /**
     * For category "2", appends six top-level maps in a fixed order. They hold user values,
     * notification sources, alarms, time format, sleep settings and notification enable. Nothing
     * is appended when personalSettings is null.
     */
    private ArrayList<HashMap> getActivitySettings(ArrayList<HashMap> deviceLocalSettings) {
        if (Integer.parseInt(device.get("category")) == 2) {
            // With the empty map from addScanEvents this check passes, so the three user values
            // below become null entries rather than being skipped.
            if (personalSettings == null) return deviceLocalSettings;

            // Create IXDADEXDevicePersonalSettingsKey . Set user height, weight, stride, target
            // sleep, target steps
            HashMap<String, Object> personalValues = new HashMap<String, Object>();
            personalValues.put("IXDADEXDevicePersonalSettingsUserHeightKey", personalSettings.get("personalHeight"));
            personalValues.put("IXDADEXDevicePersonalSettingsUserWeightKey", personalSettings.get("personalWeight"));
            personalValues.put("IXDADEXDevicePersonalSettingsUserStrideKey", personalSettings.get("personalStride"));
            // Sleep and step targets are fixed strings, not read from personalSettings.
            personalValues.put("IXDADEXDevicePersonalSettingsTargetSleepKey",
                    "120");
            personalValues.put("IXDADEXDevicePersonalSettingsTargetStepsKey",
                    "2000");

            HashMap<String, Object> userkey = new HashMap<String, Object>();
            userkey.put("IXDADEXDevicePersonalSettingsKey", personalValues);

            // Create IXDADEXDeviceNotificationSettingsKey
            List<String> arrapps = new ArrayList<String>();
            // Intent actions and package names go through as plain strings; the library decides
            // which notifications they match.
            arrapps.add("android.intent.action.PHONE_STATE");
            arrapps.add("com.google.android.gm");
            arrapps.add("android.provider.Telephony.SMS_RECEIVED");
            arrapps.add("com.omronhealthcare.IxdadexConnectivitySample");
            HashMap<String, Object> appsetkey = new HashMap<String, Object>();
            appsetkey.put("IXDADEXDeviceNotificationSettingsKey", arrapps);

            // Create IXDADEXDeviceTimeSettingsKey
            HashMap<String, Object> timesettings = new HashMap<String, Object>();
            // Time format is a fixed integer 1, wrapped one level under the time-settings key.
            timesettings.put("IXDADEXDeviceTimeSettingsFormatKey", 1);
            HashMap<String, Object> timeformat = new HashMap<String, Object>();
            timeformat.put("IXDADEXDeviceTimeSettingsKey", timesettings);

            // Create IXDADEXDeviceSleepSettingsKey
            HashMap<String, Object> sleepsettings = new HashMap<String, Object>();
            // Automatic sleep is 0, while start and stop are still sent as the strings "19" and
            // "20".
            sleepsettings.put("IXDADEXDeviceSleepSettingsAutomaticKey",
                    0);
                    
            sleepsettings.put("IXDADEXDeviceSleepSettingsAutomaticStartTimeKey",
                    "19");
            sleepsettings.put("IXDADEXDeviceSleepSettingsAutomaticStopTimeKey",
                    "20");

            HashMap<String, Object> arrsleepsettings = new HashMap<String, Object>();
            arrsleepsettings.put("IXDADEXDeviceSleepSettingsKey", sleepsettings);

            // Create IXDADEXDeviceAlarmSettingsKey
            HashMap<String, Object> alarmtime = new HashMap<String, Object>();
            alarmtime.put("IXDADEXDeviceAlarmSettingsHourKey",
                    "15");
            alarmtime.put("IXDADEXDeviceAlarmSettingsMinuteKey",
                    "33");

            // Each weekday maps to 0 or 1; here only Thursday is 1, and alarm2 uses the same day
            // pattern.
            HashMap<String, Object> arralarmdic = new HashMap<String, Object>();
            arralarmdic.put("IXDADEXDeviceAlarmSettingsSundayKey", 0);
            arralarmdic.put("IXDADEXDeviceAlarmSettingsMondayKey", 0);
            arralarmdic.put("IXDADEXDeviceAlarmSettingsTuesdayKey", 0);
            arralarmdic.put("IXDADEXDeviceAlarmSettingsWednesdayKey", 0);
            arralarmdic.put("IXDADEXDeviceAlarmSettingsThursdayKey", 1);
            arralarmdic.put("IXDADEXDeviceAlarmSettingsFridayKey", 0);
            arralarmdic.put("IXDADEXDeviceAlarmSettingsSaturdayKey", 0);

            HashMap<String, Object> alarm1 = new HashMap<String, Object>();
            alarm1.put("IXDADEXDeviceAlarmSettingsDaysKey", arralarmdic);
            alarm1.put("IXDADEXDeviceAlarmSettingsTimeKey", alarmtime);
            // Type 0x01 here and 0x02 on alarm2 distinguish the two alarms, set to 15:33 and 15:34
            // as hour and minute strings.
            alarm1.put("IXDADEXDeviceAlarmSettingsTypeKey", 0x01);

            HashMap<String, Object> alarmtime2 = new HashMap<String, Object>();
            
            alarmtime2.put("IXDADEXDeviceAlarmSettingsHourKey",
                    "15");
            alarmtime2.put("IXDADEXDeviceAlarmSettingsMinuteKey",
                    "34");
            HashMap<String, Object> arralarmdic2 = new HashMap<String, Object>();
            arralarmdic2.put("IXDADEXDeviceAlarmSettingsSundayKey", 0);
            arralarmdic2.put("IXDADEXDeviceAlarmSettingsMondayKey", 0);
            arralarmdic2.put("IXDADEXDeviceAlarmSettingsTuesdayKey", 0);
            arralarmdic2.put("IXDADEXDeviceAlarmSettingsWednesdayKey", 0);
            arralarmdic2.put("IXDADEXDeviceAlarmSettingsThursdayKey", 1);
            arralarmdic2.put("IXDADEXDeviceAlarmSettingsFridayKey", 0);
            arralarmdic2.put("IXDADEXDeviceAlarmSettingsSaturdayKey", 0);

            HashMap<String, Object> alarm2 = new HashMap<String, Object>();
            alarm2.put("IXDADEXDeviceAlarmSettingsDaysKey", arralarmdic2);
            alarm2.put("IXDADEXDeviceAlarmSettingsTimeKey", alarmtime2);
            alarm2.put("IXDADEXDeviceAlarmSettingsTypeKey", 0x02);

            // List order is alarm1 then alarm2, so the library receives them in that order.
            List<HashMap<String, Object>> alarmSettings = new ArrayList<HashMap<String, Object>>();
            alarmSettings.add(alarm1);
            alarmSettings.add(alarm2);

            HashMap<String, Object> alarmList = new HashMap<String, Object>();
            alarmList.put("IXDADEXDeviceAlarmSettingsKey", alarmSettings);

            //NotificationStatus

            HashMap<String, Object> notificationstatus = new HashMap<String, Object>();
            // Notification status is 1, nested under the enable-settings key like the other
            // wrappers.
            notificationstatus.put("IXDADEXDeviceNotificationStatusKey", 1);

            HashMap<String, Object> notificationenable = new HashMap<String, Object>();
            notificationenable.put("IXDADEXDeviceNotificationEnableSettingsKey", notificationstatus);



            // add settings to the array
            deviceLocalSettings.add(userkey);
            // Final order after userkey: app sources, alarms, time format, sleep, notification
            // enable.
            deviceLocalSettings.add(appsetkey);
            deviceLocalSettings.add(alarmList);
            deviceLocalSettings.add(timeformat);
            deviceLocalSettings.add(arrsleepsettings);
            deviceLocalSettings.add(notificationenable);

        }
        return deviceLocalSettings;
    }

    /**
     * For category "1", appends a personal-settings map and a weight-unit map; other categories
     * return the list as given.
     */
    private ArrayList<HashMap> getBCMSettings(ArrayList<HashMap> deviceLocalSettings) {
        if (Integer.parseInt(device.get("category")) == 1) {

            // Personal settings for body composition devices; user data only for multi-user devices
            HashMap<String, Object> weightValues = new HashMap<String, Object>();
            // A fixed value always present, whatever the user count.
            weightValues.put("IXDADEXDevicePersonalSettingsWeightDCIKey", -1);

            HashMap<String, Object> personalValues = new HashMap<String, Object>();
            personalValues.put("IXDADEXDevicePersonalSettingsWeightKey", weightValues);

            // Only multi-user devices get the fixed height, gender and date-of-birth entries; for
            // noOfUsers "1" the personal map holds just the weight entry, and a non-integer string
            // throws NumberFormatException.
            if (Integer.parseInt(device.get("noOfUsers")) > 1) {
                personalValues.put("IXDADEXDevicePersonalSettingsUserHeightKey",
                        185);
                personalValues.put("IXDADEXDevicePersonalSettingsUserGenderKey",
                        1);
                personalValues.put("IXDADEXDevicePersonalSettingsUserDateOfBirthKey", "19830429");
               
            }

            HashMap<String, Object> personalsettings = new HashMap<String, Object>();
            personalsettings.put("IXDADEXDevicePersonalSettingsKey", personalValues);

            HashMap<String, Object> unitValues = new HashMap<String, Object>();
            // Unit is fixed at 0x00 under the weight-settings key.
            unitValues.put("IXDADEXDeviceWeightSettingsUnitKey", 0x00);

            HashMap<String, Object> weightSettings = new HashMap<String, Object>();
            weightSettings.put("IXDADEXDeviceWeightSettingsKey", unitValues);

            //ADD Settings
            deviceLocalSettings.add(personalsettings);
            deviceLocalSettings.add(weightSettings);
        }

        return deviceLocalSettings;
    }

    /**
     * Matches selectedItem against each peripheral's model name, exactly or upper-cased, so "abc"
     * matches "ABC". The loop runs to the end, so with several matches the last one wins. On a
     * match it stores that peripheral and returns "true"; with no list or no match it returns
     * "false" and leaves the previous selection in place.
     */
    public String deviceFromListScan(String selectedItem) {
        int idx = -1;
        if (mPeripheralList != null) {
            for (int i = 0; i < mPeripheralList.size(); i++) {
                if (mPeripheralList.get(i).getModelName().equals(selectedItem) || mPeripheralList.get(i).getModelName().equals(selectedItem.toUpperCase())) {
                    idx = i;
                }
            }
            // idx is only ever set to a valid index inside the loop, so the first test alone
            // decides.
            if (idx != -1 && idx < mPeripheralList.size()) {
                mSelectedPeripheral = mPeripheralList.get(idx);
                return "true";
            }
        }
        return "false";
    }

    /**
     * Compares the boxed value only after the null check, so an unset flag reads as "false" rather
     * than throwing.
     */
    public String deviceIsScan() {
        if (isScan != null && isScan == true) return "true";
        else return "false";
    }

    /**
     * The two JSON keys are answered before the peripheral check, so they work with nothing
     * selected: "" after syncDevice's reset and null after disposeDevice. Every other key,
     * including isPair and Error, needs mSelectedPeripheral and returns "" without it. Unknown
     * keys also return "".
     */
    public String deviceInfo(String key) {
        if (key.equals("JsonData")) return jsonData;
        if (key.equals("JsonSleepData")) return jsonSleepData;
        if (mSelectedPeripheral != null) {
            switch (key) {
                case "UUID":
                    return mSelectedPeripheral.getUuid();
                case "RSSI":
                    // The numeric RSSI is converted with String.valueOf, so it comes back as a
                    // decimal string.
                    return String.valueOf(mSelectedPeripheral.getRssi());
                case "ModelName":
                    return mSelectedPeripheral.getModelName();
                case "SerialId":
                    return mSelectedPeripheral.getSerialId();
                case "DeviceGroupIDKey":
                    return mSelectedPeripheral.getDeviceGroupIDKey();
                case "DeviceGroupIncludedGroupIDKey":
                    return mSelectedPeripheral.getDeviceGroupIncludedGroupIDKey();
                case "ModelSeries":
                    return mSelectedPeripheral.getModelSeries();
                case "isPair":
                    return String.valueOf(isPair);
                case "Error":
                    if (error != null) return error;
                    else return "";
                default:
                    return "";
            }
        }
        return "";
    }

    /**
     * On Android 12 and later, if BLUETOOTH_SCAN is not yet granted, the method asks for
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN with request code 1. It then starts scanning at once
     * without waiting for the answer. On earlier versions no runtime check is made here. Every
     * branch resets statusDevice to "-" first.
     */
    public void scan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED) {
                statusDevice = "-";
                startScanning();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                        1);
                statusDevice = "-";
                startScanning();
            }
        } else {
            statusDevice = "-";
            startScanning();
        }
    }

    /**
     * Delegates to stopScanning, which also registers a fresh connect-state listener.
     */
    public void stopScan() {
        stopScanning();
    }

    /**
     * Fresh lists, caches and empty JSON strings make deduplication start over for this sync. It
     * returns "true" before any data arrives; the results show up later through
     * deviceInfo("JsonData") and deviceInfo("JsonSleepData"). With no peripheral selected,
     * transferData does nothing and the strings stay "".
     */
    public String syncDevice() {
        vitalDataList = new ArrayList<>();
        sleepvitalDataList = new ArrayList<>();
        recordDataList = new ArrayList<>();
        cacheM = new HashMap<>();
        cacheSleep = new HashMap<>();
        jsonData = "";
        jsonSleepData = "";
        transferData();
        return "true";
    }

    /**
     * noOfUsers is parsed before the peripheral check, so device must be set even when nothing is
     * selected. One user means a plain connect; any other count uses the wait-and-resume path. The
     * return is always "true", and the outcome arrives through isPair, error and getDeviceStatus.
     */
    public String pairDevice() {
        int users = Integer.parseInt(device.get("noOfUsers"));

        if (mSelectedPeripheral != null) {

            if (users == 1) {
                connectPeripheral(mSelectedPeripheral);
            } else {
                connectPeripheralWithWait(mSelectedPeripheral);
            }
        } else {
            setStatus("Connection Error...");
        }
        return "true";
    }

    /**
     * Drops references only and always returns "true"; the shared manager keeps running until
     * removeScanEvents, and a fresh device map must be set before the next scan or pair.
     */
    public String disposeDevice() {
        fullDeviceList = null;
        device = null;
        personalSettings = null;
        mSelectedPeripheral = null;
        mHandler = null;
        mRunnable = null;
        currentDevice = null;
        selectedUsers = null;
        mPeripheralList = null;
        preferencesManager = null;
        vitalDataList = null;
        sleepvitalDataList = null;
        recordDataList = null;
        cacheM = null;
        cacheSleep = null;
        jsonData = null;
        jsonSleepData = null;
        return "true";
    }

    /**
     * Registers the state listener before stopping, so the disconnect-related state changes still
     * update statusDevice.
     */
    private void stopScanning() {
        setStateChanges();

        IxdadexPeripheralManager.sharedManager(context).stopScanPeripherals(new IxdadexPeripheralManagerStopScanListener() {
            @Override
            public void onStopScanCompleted(IxdadexErrorInfo resultInfo) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int resultCode = (int) resultInfo.getResultCode();
                    }
                });
            }
        });
    }

    /**
     * Sets isScan true and clears error before the asynchronous scan, so deviceIsScan reports
     * "true" while results are pending. The result list is applied on the UI thread.
     */
    private void startScanning() {
        setStateChanges();
        isScan = true;
        error = "";
        IxdadexPeripheralManager.sharedManager(context).startScanPeripherals(new IxdadexPeripheralManagerScanListener() {
            @Override
            public void onScanCompleted(ArrayList<IxdadexPeripheral> peripherals, IxdadexErrorInfo resultInfo) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // modelSeries must be present; the comparison is exact and case-sensitive,
                        // so "viva" takes the result-code branch.
                        if (device.get("modelSeries").equals("VIVA")) {
                            // VIVA units keep the scanned list regardless of the result code
                            mPeripheralList = peripherals;
                        } else {
                            int resultCode = (int) resultInfo.getResultCode();

                            // On failure isScan drops to false and mPeripheralList keeps whatever
                            // an earlier scan left.
                            if (resultCode == IxdadexPeripheralManager.RESULT_SUCCESS) {
                                mPeripheralList = peripherals;
                            } else {
                                isScan = false;
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Registers a new listener on every scan, stop and transfer. Numeric states 2 to 5 map to the
     * four status strings. Any other value, such as 1, maps to "-", so statusDevice reads "-" for
     * those states.
     */
    private void setStateChanges() {
        IxdadexPeripheralManager.sharedManager(context).onConnectStateChange(new IxdadexPeripheralManagerConnectStateListener() {

                                                                               @Override
                                                                               public void onConnectStateChange(int state) {
                                                                                   activity.runOnUiThread(new Runnable() {
                                                                                       @Override
                                                                                       public void run() {
                                                                                           String stateString = "-";
                                                                                           switch (state) {
                                                                                               case 2:
                                                                                                   stateString = "Connecting...";
                                                                                                   break;
                                                                                               case 3: {
                                                                                                   stateString = "Connected";
                                                                                               }
                                                                                               break;
                                                                                               case 4: {
                                                                                                   stateString = "Disconnecting...";
                                                                                               }
                                                                                               break;
                                                                                               case 5: {
                                                                                                   stateString = "Disconnected";
                                                                                               }
                                                                                               break;
                                                                                           }

                                                                                           // A later state change overwrites a "Connection
                                                                                           // Error..." set by a failed transfer or pair,
                                                                                           // because both write statusDevice.
                                                                                           setStatus(stateString);
                                                                                       }
                                                                                   });
                                                                               }
                                                                           }
        );
    }


    /**
     * Sole writer of statusDevice apart from the "-" resets in scan.
     */
    private void setStatus(String status) {
        statusDevice = status;
    }

    /**
     * Returns the last string written, "-" if nothing has reported since the latest scan.
     */
    public String getDeviceStatus() {
        return statusDevice;
    }

   

 

   

    /**
     * Categories "2" and "6" restart the manager with all-data-read off; every other category,
     * such as "0", restarts it with the flag on. The settings are rebuilt in both cases before the
     * transfer begins.
     */
    private void transferData() {
        if (mSelectedPeripheral == null) return;
        if (Integer.parseInt(device.get("category")) == 2 || Integer.parseInt(device.get("category")) == 6) {
            startIxdadexPeripheralManager(false);
            performDataTransfer();
        } else {
            startIxdadexPeripheralManager(true);
            performDataTransfer();
        }
    }

    /**
     * Builds a new peripheral from only the selected one's local name and UUID, so the transfer
     * starts from those two identifiers. selectedUsers decides single or multi-user transfer,
     * which means it must not be null here.
     */
    private void performDataTransfer() {
        setStateChanges();
        error = "";
        IxdadexPeripheral peripheral = new IxdadexPeripheral(mSelectedPeripheral.getLocalName(),
                mSelectedPeripheral.getUuid());
        if (selectedUsers.size() > 1) transferUsersDataWithPeripheral(peripheral);
        else transferUserDataWithPeripheral(peripheral);
    }

    /**
     * Single-user transfer with fixed arguments 1, true and 0. On success it records the device
     * through preferencesManager, which addScanEvents must have created. It then either reports a
     * vital-data error and disconnects, or hands the data map to uploadData.
     */
    private void transferUserDataWithPeripheral(IxdadexPeripheral peripheral) {
        error = "";
        IxdadexPeripheralManager.sharedManager(context).startDataTransferFromPeripheral(peripheral,
                1, true, 0,
                new IxdadexPeripheralManagerDataTransferListener() {
                    @Override
                    public void onDataTransferCompleted(IxdadexPeripheral peripheral,
                                                        IxdadexErrorInfo resultInfo) {
                        // A failed result code or a null peripheral both take the error branch
                        // below.
                        if (resultInfo.getResultCode() == IxdadexPeripheralManager.RESULT_SUCCESS && peripheral != null) {
                            HashMap<String, String> deviceInfoData = peripheral.getDeviceInformation();
                            HashMap<String, String> deviceSettingsData = peripheral.getDeviceSettings();

                            mSelectedPeripheral = peripheral;
                            String localname = mSelectedPeripheral.getLocalName();
                            int category = Integer.parseInt(device.get("category"));
                            String modelname =  mSelectedPeripheral.getModelName();
                            // Stores local name, parsed category and model name for the device
                            // that was actually read.
                            preferencesManager.addDataStoredDeviceList(localname, category, modelname);

                            Object vitaldata = peripheral.getVitalData();
                            // The library can return an IxdadexErrorInfo in place of the data map.
                            // Its text goes to error and the device is disconnected instead of
                            // uploading.
                            if (vitaldata instanceof IxdadexErrorInfo) {
                                IxdadexErrorInfo errorInfo = (IxdadexErrorInfo) vitaldata;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                      
                                        error = errorInfo.toString();
                                    }
                                });
                                disconnectDevice();
                            } else {
                                HashMap<String, Object> data = (HashMap<String, Object>) vitaldata;
                                if (data != null) {
                                    // cont is true, so uploadData schedules continueDataTransfer
                                    // TIME_INTERVAL milliseconds later.
                                    uploadData(data, peripheral, true);
                                }
                            }
                        } else {
                            // The status is set at once, while error is written later on the UI
                            // thread.
                            setStatus("Connection Error...");
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                   
                                    error = resultInfo.toString();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Disconnects whatever mSelectedPeripheral holds when called. Any non-null result replaces
     * error, and because it arrives after the vital-data error post, the disconnect result text is
     * what usually remains.
     */
    private void disconnectDevice() {
        IxdadexPeripheralManager.sharedManager(context).disconnectPeripheral(mSelectedPeripheral, new IxdadexPeripheralManagerDisconnectListener() {
            @Override
            public void onDisconnectCompleted(IxdadexPeripheral peripheral, IxdadexErrorInfo resultInfo) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      
                        if (resultInfo != null) {
                            error = resultInfo.toString();
                        }
                    }
                });
            }
        });
    }

    /**
     * Ends the pending connection; on success the returned peripheral becomes mSelectedPeripheral
     * on the UI thread.
     */
    private void endConnection() {
        IxdadexPeripheralManager.sharedManager(context).endConnectPeripheral(new IxdadexPeripheralManagerConnectListener() {
            @Override
            public void onConnectCompleted(IxdadexPeripheral peripheral, IxdadexErrorInfo resultInfo) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resultInfo.getResultCode() == IxdadexPeripheralManager.RESULT_SUCCESS && peripheral != null) {
                            mSelectedPeripheral = peripheral;
                            peripheral.getLocalName();
                        }
                    }
                });
            }
        });
    }

    /**
     * Multi-user counterpart that sends the whole selectedUsers list. On a vital-data error it
     * disconnects without copying that error's text into error, unlike the single-user path.
     */
    private void transferUsersDataWithPeripheral(IxdadexPeripheral peripheral) {
        error = "";
        Log.d(TAG, "transferUsersDataWithPeripheral 01");
        IxdadexPeripheralManager.sharedManager(context).startDataTransferFromPeripheral(peripheral,
                selectedUsers, true, new IxdadexPeripheralManagerDataTransferListener() {
                    @Override
                    public void onDataTransferCompleted(IxdadexPeripheral peripheral,
                                                        IxdadexErrorInfo resultInfo) {
                        // resultInfo is dereferenced here before the null check in the failure
                        // branch, so the library must always supply it.
                        if (resultInfo.getResultCode() == IxdadexPeripheralManager.RESULT_SUCCESS && peripheral != null) {
                            Log.d(TAG, "transferUsersDataWithPeripheral 02");
                            HashMap<String, String> deviceInfoData = peripheral.getDeviceInformation();
                            HashMap<String, String> deviceSettingsData = peripheral.getDeviceSettings();

                            mSelectedPeripheral = peripheral;
                            String localname = mSelectedPeripheral.getLocalName();
                            int category = Integer.parseInt(device.get("category"));
                            String modelname =  mSelectedPeripheral.getModelName();
                            preferencesManager.addDataStoredDeviceList(localname, category, modelname);

                            Object vitaldata = peripheral.getVitalData();
                            if (vitaldata instanceof IxdadexErrorInfo) {
                                IxdadexErrorInfo errorInfo = (IxdadexErrorInfo) vitaldata;
                                disconnectDevice();
                            } else {
                                HashMap<String, Object> data = (HashMap<String, Object>) vitaldata;
                                if (data != null) {
                                    uploadData(data, peripheral, true);
                                }
                            }
                        } else {
                            setStatus("Connection Error...");
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (resultInfo != null) {
                                        error = resultInfo.toString();
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Keeps the first record seen for each measurement date string and skips later ones with the
     * same string. For example, two records whose dates print identically add one entry. The whole
     * of vitalDataList is then reserialized, so jsonData also keeps earlier batches and weight
     * records.
     */
    private void insertVitalDataToDB(ArrayList<HashMap<String, Object>> bloodPressureList, HashMap<String, String> deviceinfo) {
        for (final HashMap<String, Object> bloodpressuredata : bloodPressureList) { 
            final Object date = bloodpressuredata.get("IXDADEXVitalDataMeasurementDateKey"); 
            Object existDate = cacheM.get(date.toString()); 
            if (existDate == null) { 
                cacheM.put(date.toString(), bloodpressuredata); 
                vitalDataList.add(bloodpressuredata);
            }
        }
        Gson gson = new Gson();
        jsonData = gson.toJson(vitalDataList);
    }

    private void insertRecordToDB(ArrayList<HashMap<String, Object>> recordList, HashMap<String, String> deviceinfo) {
    }

    private void insertActivityToDB(HashMap<String, Object> activitydata, HashMap<String, String> deviceInfo, String activitytype) {
        Log.d(TAG, "insertActivityToDB 2");
        
    }

    void setJsonData(String data) {

    }

    /**
     * Same first-wins rule as the blood-pressure insert, but with its own cache, so a sleep record
     * sharing a date string with a blood-pressure record is still stored. jsonSleepData is rebuilt
     * from the full sleepvitalDataList.
     */
    private void insertSleepToDB(ArrayList<HashMap<String, Object>> sleepList, HashMap<String, String> deviceinfo) {
        for (final HashMap<String, Object> sleepdata : sleepList) { 
            final Object date = sleepdata.get("IXDADEXVitalDataMeasurementDateKey"); 
            Object existDate = cacheSleep.get(date.toString()); 
            if (existDate == null) { 
                cacheSleep.put(date.toString(), sleepdata); 
                sleepvitalDataList.add(sleepdata);
            }
        }
        Gson gson = new Gson();
        jsonSleepData = gson.toJson(sleepvitalDataList);
    }

    void setJsonSleepData(String data) {

    }

    /**
     * Weight records share cacheM with blood-pressure records, keyed by start date string instead
     * of measurement date, so a key already cached by either kind is skipped. They join the
     * blood-pressure records in vitalDataList, so jsonData holds both.
     */
    private void insertWeightToDB(ArrayList<HashMap<String, Object>> weightList, HashMap<String, String> deviceinfo) {
        for (final HashMap<String, Object> weightsdata : weightList) { 
            final Object date = weightsdata.get("IXDADEXWeightDataStartDateKey");
            Object existDate = cacheM.get(date.toString());
            if (existDate == null) {
                cacheM.put(date.toString(), weightsdata);
                vitalDataList.add(weightsdata);
            }
        }
        Gson gson = new Gson();
        jsonData = gson.toJson(vitalDataList);
    }

    /**
     * Pulls each category's list out of the vital-data map by key and routes it to its insert
     * method. Blood pressure, activity, sleep and records need a non-empty list, while weight and
     * pulse oximetry need only a non-null one. It then either schedules or runs
     * continueDataTransfer.
     */
    private void uploadData(HashMap<String, Object> data,
                            IxdadexPeripheral peripheral, boolean cont) {
        HashMap<String, String> deviceinfo = peripheral.getDeviceInformation();
        // The unchecked cast assumes the library stores a list of maps under this key; a non-list
        // value would throw ClassCastException.
        ArrayList<HashMap<String, Object>> bloodPressureList = (ArrayList<HashMap<String, Object>>) data.get("IXDADEXVitalDataBloodPressureKey");
        if (bloodPressureList != null && bloodPressureList.size() != 0) {
            insertVitalDataToDB(bloodPressureList, deviceinfo);
        }
        ArrayList<HashMap<String, Object>> activityList = (ArrayList<HashMap<String, Object>>) data.get("IXDADEXVitalDataActivityKey");
        if (activityList != null && activityList.size() != 0) {

            // From each activity entry, only the four per-day keys, compared case-insensitively,
            // are forwarded, with the matched key passed as the activity type. Each such value
            // must be a map.
            for (int i = 0; i < activityList.size(); i++) {
                HashMap<String, Object> activityData = activityList.get(i);
                ArrayList<String> keys = new ArrayList<String>(activityData.keySet());
                for (String keyAD : keys) {
                    if (keyAD.equalsIgnoreCase("IXDADEXActivityAerobicStepsPerDay") ||
                            keyAD.equalsIgnoreCase("IXDADEXActivityStepsPerDay") ||
                            keyAD.equalsIgnoreCase("IXDADEXActivityDistancePerDay") ||
                            keyAD.equalsIgnoreCase("IXDADEXActivityWalkingCaloriesPerDay")) {
                        HashMap<String, Object> activitydata = (HashMap<String, Object>) activityData.get(keyAD);
                        insertActivityToDB(activitydata, deviceinfo, keyAD);
                    }
                }
            }
        }
        ArrayList<HashMap<String, Object>> sleeplist = (ArrayList<HashMap<String, Object>>) data.get("IXDADEXVitalDataSleepKey");
        if (sleeplist != null && sleeplist.size() != 0) {
            insertSleepToDB(sleeplist, deviceinfo);
        }
        ArrayList<HashMap<String, Object>> recordlist = (ArrayList<HashMap<String, Object>>) data.get("IXDADEXVitalDataRecordKey");
        if (recordlist != null && recordlist.size() != 0) {
            insertRecordToDB(recordlist, deviceinfo);
        }
        ArrayList<HashMap<String, Object>> weightList = (ArrayList<HashMap<String, Object>>) data.get("IXDADEXVitalDataWeightKey");
        // Unlike the lists above, an empty weight list passes this check. insertWeightToDB then
        // rewrites jsonData from the records kept so far, "[]" right after a syncDevice reset.
        if (weightList != null) {
            insertWeightToDB(weightList, deviceinfo);
        }
        // Pulse-oximeter records are only logged, so they never reach jsonData.
        ArrayList<HashMap<String, Object>> pulseoxymeterlist = (ArrayList<HashMap<String, Object>>) data.get("IXDADEXVitalDataPulseOximeterKey");
        if (pulseoxymeterlist != null) {
            for (final HashMap<String, Object> oxydata : pulseoxymeterlist) {
                Log.d("Pulse Oximeter - ", oxydata.toString());
            }
        }

        // Both callers pass true, so the continuation runs about 1000 ms later on the Looper of
        // the calling thread, since Handler() binds to it. The false branch cancels a pending
        // continuation and ends the transfer at once.
        if (cont) {
            mHandler = new Handler();
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    continueDataTransfer();
                }
            };
            mHandler.postDelayed(mRunnable, TIME_INTERVAL);
        } else {
            if (mHandler != null) mHandler.removeCallbacks(mRunnable);
            continueDataTransfer();
        }
    }

    /**
     * Ends the transfer and reads the peripheral's vital data once more on the UI thread. Only
     * blood-pressure records are merged, through the same cacheM check, so records already stored
     * by uploadData are skipped. Sleep and weight data at this stage are not read.
     */
    private void continueDataTransfer() {
        IxdadexPeripheralManager.sharedManager(context).endDataTransferFromPeripheral(new IxdadexPeripheralManagerDataTransferListener() {
            @Override
            public void onDataTransferCompleted(IxdadexPeripheral peripheral, IxdadexErrorInfo resultInfo) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resultInfo.getResultCode() == IxdadexPeripheralManager.RESULT_SUCCESS && peripheral != null) {
                            HashMap<String, String> deviceinfo = peripheral.getDeviceInformation();
                            HashMap<String, String> deviceSettings = peripheral.getDeviceSettings();

                            Object vitaldata = peripheral.getVitalData();
                            if (vitaldata instanceof IxdadexErrorInfo) {
                                IxdadexErrorInfo errorInfo = (IxdadexErrorInfo) vitaldata;
                                if (errorInfo != null) {
                                    error = errorInfo.toString();
                                }
                            } else {
                                HashMap<String, Object> data = (HashMap<String, Object>) vitaldata;
                                if (data != null) {
                                    ArrayList<HashMap<String, Object>> bloodPressureItemList = (ArrayList<HashMap<String, Object>>) data.get("IXDADEXVitalDataBloodPressureKey");

                                    if (bloodPressureItemList != null) {
                                        HashMap<String, String> devInfo = peripheral.getDeviceInformation();
                                        // An empty list is skipped, so jsonData is not rewritten
                                        // when the final read has no blood-pressure records.
                                        if (bloodPressureItemList.size() > 0) {
                                            Log.d(TAG, "continueDataTransfer >> SIZE >>" + bloodPressureItemList.size());
                                            insertVitalDataToDB(bloodPressureItemList, devInfo);
                                        }
                                    }

                                }
                            }
                        } else {
                            if (resultInfo != null) {
                                error = resultInfo.toString();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Logs the given list on the UI thread without changing any state.
     */
    private void showVitalDataResult(final ArrayList<HashMap<String, Object>> bloodPressureItemList) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "showVitalDataResult BASE");
                Log.d(TAG, "DATA >>" + bloodPressureItemList.toString());
            }
        });
    }

    /**
     * Sets the selection before the asynchronous connect, so deviceInfo already answers for this
     * peripheral while connecting. The result goes to connectionUpdateWithPeripheral with
     * multiple=false, which sets isPair.
     */
    private void connectPeripheral(final IxdadexPeripheral ixdadexPeripheral) {
        mSelectedPeripheral = ixdadexPeripheral;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IxdadexPeripheralManager.sharedManager(context).connectPeripheral(ixdadexPeripheral, new IxdadexPeripheralManagerConnectListener() {
                    @Override
                    public void onConnectCompleted(IxdadexPeripheral peripheral, IxdadexErrorInfo resultInfo) {
                        connectionUpdateWithPeripheral(peripheral, resultInfo, false);
                    }
                });
            }
        });
    }

    /**
     * Sets "Connecting..." and calls the connect overload with true. Success routes with
     * multiple=true, so isPair waits until resumeConnection completes.
     */
    private void connectPeripheralWithWait(final IxdadexPeripheral ixdadexPeripheral) {
        mSelectedPeripheral = ixdadexPeripheral;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStatus("Connecting...");
                IxdadexPeripheralManager.sharedManager(context).connectPeripheral(ixdadexPeripheral, true, new IxdadexPeripheralManagerConnectListener() {
                    @Override
                    public void onConnectCompleted(IxdadexPeripheral peripheral, IxdadexErrorInfo resultInfo) {
                        connectionUpdateWithPeripheral(peripheral, resultInfo, true);
                    }
                });
            }
        });
    }

    /**
     * On success with a non-null local name, a waiting connect schedules resumeConnection 5000 ms
     * later and leaves isPair as it is, while a plain connect sets isPair true. Any failure sets
     * isPair false. Example: noOfUsers "2" leads to a wait connect, then resume after 5 s, then
     * this method again with multiple=false, which sets isPair true. error is replaced with the
     * result text even on success.
     */
    private void connectionUpdateWithPeripheral(final IxdadexPeripheral peripheral, final IxdadexErrorInfo resultInfo, final boolean multiple) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultInfo.getResultCode() == IxdadexPeripheralManager.RESULT_SUCCESS && peripheral != null) {
                    mSelectedPeripheral = peripheral;
                    String localName = peripheral.getLocalName();
                    if (localName != null) {
                        HashMap<String, String> deviceinfo = peripheral.getDeviceInformation();
                        HashMap<String, String> deviceSettings = mSelectedPeripheral.getDeviceSettings();

                        // The Handler is created inside the UI-thread runnable, so the 5000 ms
                        // resume is posted to the main Looper.
                        final IxdadexPeripheralManagerConfig configs = IxdadexPeripheralManager.sharedManager(context).getConfiguration();

                        if (multiple) {
                            mHandler = new Handler();
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    resumeConnection(peripheral);
                                }
                            }, 5000);
                        } else {
                            isPair = true;
                        }

                    }
                } else {
                    isPair = false;
                }
                if (resultInfo != null) {
                    error = resultInfo.toString();
                }
            }
        });
    }

    /**
     * With more than one selected user it resumes with the whole list; otherwise it resumes with
     * the single user number at index 0. Either result comes back through
     * connectionUpdateWithPeripheral with multiple=false.
     */
    private void resumeConnection(final IxdadexPeripheral peripheral) {
        if (selectedUsers.size() > 1) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IxdadexPeripheralManager.sharedManager(context).resumeConnectPeripheral(peripheral, selectedUsers, new IxdadexPeripheralManagerConnectListener() {
                        public void onConnectCompleted(IxdadexPeripheral peripheral, IxdadexErrorInfo resultInfo) {
                            connectionUpdateWithPeripheral(peripheral, resultInfo, false);
                        }
                    });
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IxdadexPeripheralManager.sharedManager(context).resumeConnectPeripheral(peripheral, selectedUsers.get(0).intValue(), new IxdadexPeripheralManagerConnectListener() {
                        public void onConnectCompleted(IxdadexPeripheral peripheral, IxdadexErrorInfo resultInfo) {
                          
                            connectionUpdateWithPeripheral(peripheral, resultInfo, false);
                        }
                    });
                }
            });
        }
    }

    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss" using the default locale and time zone,
     * for example "2000-01-31 09:05:07".
     */
    private String getDate() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dt.format(now.getTime());
    }

    public void selectUsers() {

    }
}
