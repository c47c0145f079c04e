/*
 * Callback for a BLEDevice's characteristic traffic: three methods report the outcome of a read,
 * write or notification-setting request with an ErrorInfo, and one delivers values the device
 * pushes.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLECharacteristic;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/** Receives the results of characteristic operations and notified / indicated values. */
public interface BLEOnCharacteristicListener {
    void onCharacteristicRead(BLEDevice device, BLECharacteristic characteristic, byte[] value, ErrorInfo errorInfo);

    void onCharacteristicWrite(BLEDevice device, BLECharacteristic characteristic, byte[] value, ErrorInfo errorInfo);

    void onNotificationSet(BLEDevice device, BLECharacteristic characteristic, boolean enable, ErrorInfo errorInfo);

    /**
     * Pushed values carry no ErrorInfo, unlike the request results above.
     */
    void onCharacteristicChanged(BLEDevice device, BLECharacteristic characteristic, byte[] value);
}
