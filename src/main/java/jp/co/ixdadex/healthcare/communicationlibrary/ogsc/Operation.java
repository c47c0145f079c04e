/*
 * Three-valued phase marker; NONE means no phase is running.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

/**
 * Phase a session is running: reading the device settings (user data) first, then the vital data.
 */
public enum Operation {
    NONE,
    GET_DEVICE_SETTING,
    GET_VITAL_DATA
}
