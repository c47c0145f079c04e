/*
 * Configures one device model for the shared base class. It differs from its siblings only in the
 * list index it selects and in registering two user slots, 1 and 2.
 */
package com.landador.PMIxdadex.pm_ixdadex.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class M4IntelliIT extends IxdadexDevice {
    public static final String model  = "M4 Intelli IT";
    public static final String series = "HEM-7155T-D";
    private String TAG = "M4IntelliIT";

    public M4IntelliIT(Activity activity, Context context) {
        this.activity = activity;
        this.context  = context;
    }

    @Override
    public String selectDevice() {
        // Hard-wired to position 12 of the full device list; the "modelName" lookup assumes that
        // entry exists.
        device = getFullDeviceList().get(12);
        return device.get("modelName");
    }

    @Override
    public void selectUsers() {
        // A fresh list replaces any earlier selection, so repeated calls leave exactly users 1 and
        // 2 rather than appending duplicates.
        selectedUsers = new ArrayList<>();
        selectedUsers.add(1);
        selectedUsers.add(2);
    }

    @Override
    public void requestPermissions() {
        // The request is asynchronous, and the outcome arrives in the activity's permission-result
        // callback under code 100.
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
