/*
 * Single-method callback reporting each BLEDevice connection change as a BLEDevice.STATE_* int
 * together with an ErrorInfo.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/** Receives connection states of a device (BLEDevice.STATE_*); CONNECTED comes once services are discovered. */
public interface BLEOnConnectionStateChangeListener {
    void onConnectionStateChange(BLEDevice device, int state, ErrorInfo errorInfo);
}
