/*
 * Single-method callback that is called once per scan result and is also used to report the end of
 * a scan through its ErrorInfo.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces;

import android.os.Bundle;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/** Receives scan results (device, RSSI, advertisement Bundle) and the scan's end as an error. */
public interface BLEOnScanListener {
    void onScan(BLEDevice bleDevice, int rssi, Bundle advertisementData, ErrorInfo errorInfo);
}
