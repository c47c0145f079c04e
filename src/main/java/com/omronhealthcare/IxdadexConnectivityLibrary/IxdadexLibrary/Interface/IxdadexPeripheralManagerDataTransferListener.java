/*
 * Callback interface for the result of a data transfer or of ending a held transfer.
 */
package com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface;

import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexErrorInfo;
import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model.IxdadexPeripheral;

/**
 * Told when a transfer has completed (the peripheral then carries its vital data) or has failed.
 */
public interface IxdadexPeripheralManagerDataTransferListener {
    /**
     * The peripheral is null whenever resultInfo carries a failure code.
     */
    void onDataTransferCompleted(IxdadexPeripheral peripheral, IxdadexErrorInfo resultInfo);
}
