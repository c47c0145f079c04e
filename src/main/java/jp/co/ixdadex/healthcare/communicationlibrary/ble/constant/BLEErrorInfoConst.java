/*
 * Holds the platform-dependent GATT codes, each being the PLATFORM_ERROR flag joined with the
 * matching BluetoothGatt status constant. The flag sits at a higher bit than BLEErrorCode.MODULE,
 * so these codes never overlap codes built by makeError.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble.constant;

import android.bluetooth.BluetoothGatt;

/**
 * Platform (GATT status) error codes: the platform flag 0x1000000000 with the status the OS
 * reports in its low bits.
 */
public final class BLEErrorInfoConst {

    /** Flag of a platform-dependent error code. */
    public static final long PLATFORM_ERROR = 0x1000000000L;

    /**
     * GATT_SUCCESS is 0 in the platform, so this constant equals PLATFORM_ERROR alone.
     */
    public static final long GATT_SUCCESS = PLATFORM_ERROR | BluetoothGatt.GATT_SUCCESS;
    public static final long GATT_READ_NOT_PERMITTED = PLATFORM_ERROR | BluetoothGatt.GATT_READ_NOT_PERMITTED;
    public static final long GATT_WRITE_NOT_PERMITTED = PLATFORM_ERROR | BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    public static final long GATT_INSUFFICIENT_AUTHENTICAION = PLATFORM_ERROR | BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
    public static final long GATT_REQUEST_NOT_SUPPORTED = PLATFORM_ERROR | BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
    public static final long GATT_INVALID_OFFSET = PLATFORM_ERROR | BluetoothGatt.GATT_INVALID_OFFSET;
    public static final long GATT_INVALID_ATTRIBUTE_LENGTH = PLATFORM_ERROR | BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
    public static final long GATT_INSUFFICIENT_ENCRYPTION = PLATFORM_ERROR | BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION;
    public static final long GATT_CONNECTION_CONGESTED = PLATFORM_ERROR | BluetoothGatt.GATT_CONNECTION_CONGESTED;
    /**
     * The platform's GATT_FAILURE is 0x101, so this is 0x1000000101.
     */
    public static final long GATT_FAILURE = PLATFORM_ERROR | BluetoothGatt.GATT_FAILURE;

    private BLEErrorInfoConst() {
    }
}
