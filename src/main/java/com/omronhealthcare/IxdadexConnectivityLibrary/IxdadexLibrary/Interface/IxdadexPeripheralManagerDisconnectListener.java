/*
 * Callback interface for the result of disconnectPeripheral.
 */
package com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface;

import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexErrorInfo;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexPeripheral;

/**
 * Told when a disconnect has completed.
 */
public interface IxdadexPeripheralManagerDisconnectListener {
    /**
     * The peripheral given to the disconnect call is handed back as it was passed.
     */
    void onDisconnectCompleted(IxdadexPeripheral peripheral, IxdadexErrorInfo resultInfo);
}
