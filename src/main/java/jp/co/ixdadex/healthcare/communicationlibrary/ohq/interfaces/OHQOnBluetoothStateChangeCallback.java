/*
 * Single-method callback, usable as a lambda, for the integer state codes.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces;

/** Receives the Bluetooth state: 1 off, 2 on, 0 other. */
public interface OHQOnBluetoothStateChangeCallback {
    void onBluetoothStateChange(int state);
}
