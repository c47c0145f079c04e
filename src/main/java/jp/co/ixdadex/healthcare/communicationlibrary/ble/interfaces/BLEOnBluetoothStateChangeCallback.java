/*
 * Single-method callback that receives the new Bluetooth state as an int whenever it changes.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces;

/** Receives the Bluetooth state (see BLEManager.getBluetoothState) when it changes. */
public interface BLEOnBluetoothStateChangeCallback {
    void onBluetoothStateChange(int state);
}
