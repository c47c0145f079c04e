/*
 * Configures one device model for the shared base class: it selects entry 11 of the full device
 * list, registers four user slots, and requests only fine-location access rather than the
 * Bluetooth set its siblings ask for.
 */
package com.landador.PMIxdadex.pm_ixdadex.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class Viva extends IxdadexDevice {
    public static final String model = "Viva";
    public static final String series = "VIVA";
    private String TAG = "Viva";

    public Viva(Activity activity, Context context) {
        this.activity = activity;
        this.context  = context;
    }

    @Override
    public String selectDevice() {
        device = getFullDeviceList().get(11);
        return device.get("modelName");
    }

    @Override
    public void selectUsers() {
        // Slots 1 through 4 are set afresh on every call, replacing any earlier list.
        selectedUsers = new ArrayList<>();
        selectedUsers.add(1);
        selectedUsers.add(2);
        selectedUsers.add(3);
        selectedUsers.add(4);
    }

    @Override
    public void requestPermissions() {
        activity.requestPermissions(
            new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
            },
            100 // this is a "request code"
        );
    }


}
