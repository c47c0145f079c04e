/*
 * Callback interface for scan progress, called many times during one scan.
 */
package com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface;

import java.util.ArrayList;

import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexErrorInfo;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexPeripheral;

/**
 * Receives the peripherals found so far on each new find, and once more when the scan ends (its result code then tells why).
 */
public interface IxdadexPeripheralManagerScanListener {
    /**
     * Each call gets a new list, so the receiver may keep it or change it; the final call's list
     * is empty when nothing was found.
     */
    void onScanCompleted(ArrayList<IxdadexPeripheral> peripherals, IxdadexErrorInfo resultInfo);
}
