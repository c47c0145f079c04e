/*
 * Callback interface for stopScanPeripherals, which always reports success.
 */
package com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface;

import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexErrorInfo;

/**
 * Told when a scan stop has been carried out.
 */
public interface IxdadexPeripheralManagerStopScanListener {
    void onStopScanCompleted(IxdadexErrorInfo resultInfo);
}
