/*
 * Callback interface through which the manager reports each step of a connection.
 */
package com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Interface;

/**
 * Told each connection state change: 2 connecting, 3 connected, 4 disconnecting, 5 disconnected.
 */
public interface IxdadexPeripheralManagerConnectStateListener {
    void onConnectStateChange(int state);
}
