/*
 * Configures one device model for the shared base class: it selects entry 18 of the full device
 * list, sets a single user slot, and requests Bluetooth and fine-location access, logging under
 * its TAG before doing so.
 */
package com.landador.PMIxdadex.pm_ixdadex.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class NightView extends IxdadexDevice {
    public static final String model = "NightView";
    public static final String series = "HEM-9601T_E3";
    private String TAG = "NightView";

    public NightView(Activity activity, Context context) {
        this.activity = activity;
        this.context  = context;
    }

    @Override
    public String selectDevice() {
        // Overwrites the inherited device field on each call, and the returned name comes from
        // that entry's "modelName" key.
        device = getFullDeviceList().get(18);
        return device.get("modelName");
    }

    @Override
    public void selectUsers() {
        selectedUsers = new ArrayList<>();
        selectedUsers.add(1);
    }

    @Override
    public void requestPermissions() {
        Log.d(TAG, "NEW PERMISSIONS NEW");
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
