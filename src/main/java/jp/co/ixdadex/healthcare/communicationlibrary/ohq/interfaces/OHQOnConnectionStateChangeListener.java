/*
 * Single callback for connection changes; the device, the new state code and an ErrorInfo arrive
 * together in one call.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/** Receives connection states (OHQDevice.STATE_*); CONNECTED comes once services are discovered. */
public interface OHQOnConnectionStateChangeListener {
    void onConnectionStateChange(OHQDevice device, int state, ErrorInfo errorInfo);
}
