/*
 * Single callback, invoked once per scan result, carrying the device, its signal strength, the
 * advertisement bundle and an ErrorInfo.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces;

import android.os.Bundle;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/** Receives scan results; advertisementData holds "parseDatas" and the parsed MSD under "parseMsd". */
public interface OHQOnScanListener {
    void onScan(OHQDevice device, int rssi, Bundle advertisementData, ErrorInfo errorInfo);
}
