/*
 * Configures one device model for the shared device base class: selectDevice stores a fixed entry
 * of the full device list and returns its model name, selectUsers sets a single user slot, and
 * requestPermissions asks Android for Bluetooth and fine-location access.
 */
package com.landador.PMIxdadex.pm_ixdadex.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class Complete extends IxdadexDevice {
    public static final String model = "Complete";
    public static final String series = "HEM-7530T-E3";
    private String TAG = "Complete";

    public Complete(Activity activity, Context context) {
        this.activity = activity;
        this.context  = context;
    }

    @Override
    public String selectDevice() {
        // Index 19 is fixed, and the entry's "modelName" value is what the caller receives.
        device = getFullDeviceList().get(19);
        return device.get("modelName");
    }

    @Override
    public void selectUsers() {
        selectedUsers = new ArrayList<>();
        selectedUsers.add(1);
    }

    @Override
    public void requestPermissions() {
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
