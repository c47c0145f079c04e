/*
 * Configures one device model for the shared base class: selectDevice stores entry 15 of the full
 * device list and returns its model name, selectUsers sets user slots 1 and 2, and
 * requestPermissions asks for Bluetooth and fine-location access.
 */
package com.landador.PMIxdadex.pm_ixdadex.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class M7IntelliIT extends IxdadexDevice {
    public static final String model  = "M700 Intelli IT";
    public static final String series = "HEM-7361T-EBK";
    private String TAG = "M7IntelliIT";

    public M7IntelliIT(Activity activity, Context context) {
        this.activity = activity;
        this.context  = context;
    }

    @Override
    public String selectDevice() {
        device = getFullDeviceList().get(15);
        return device.get("modelName");
    }

    @Override
    public void selectUsers() {
        // The list is rebuilt on each call, so the selection never accumulates across calls.
        selectedUsers = new ArrayList<>();
        selectedUsers.add(1);
        selectedUsers.add(2);
    }

    @Override
    public void requestPermissions() {
        // Results come back asynchronously through the activity's permission callback.
        activity.requestPermissions(
            new String[]{
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_PRIVILEGED,
                Manifest.permission.ACCESS_FINE_LOCATION,
            },
            100 // this is a "request code"
        );
    }

}
