/*
 * Callback for one device's characteristic traffic. The three operation results carry an ErrorInfo
 * and the value or flag involved, while onCharacteristicChanged carries no ErrorInfo because it
 * reports values pushed by the device.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLECharacteristic;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/** Receives the results of characteristic operations and notified / indicated values. */
public interface OHQOnCharacteristicListener {
    void onCharacteristicRead(OHQDevice device, BLECharacteristic characteristic, byte[] value, ErrorInfo errorInfo);

    void onCharacteristicWrite(OHQDevice device, BLECharacteristic characteristic, byte[] value, ErrorInfo errorInfo);

    void onNotificationSet(OHQDevice device, BLECharacteristic characteristic, boolean enable, ErrorInfo errorInfo);

    void onCharacteristicChanged(OHQDevice device, BLECharacteristic characteristic, byte[] value);
}
