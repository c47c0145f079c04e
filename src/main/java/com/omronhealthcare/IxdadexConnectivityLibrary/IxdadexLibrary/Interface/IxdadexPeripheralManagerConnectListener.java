/*
 * Callback interface for the manager's connect, resume and end-connection calls.
 */
package com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface;

import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexErrorInfo;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexPeripheral;

/**
 * Told when a connect, resume or end of a connection has completed; the peripheral is null on failure.
 */
public interface IxdadexPeripheralManagerConnectListener {
    /**
     * On success the peripheral is the one kept from the last scan, not necessarily the instance
     * the caller passed in.
     */
    void onConnectCompleted(IxdadexPeripheral peripheral, IxdadexErrorInfo resultInfo);
}
