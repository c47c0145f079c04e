/*
 * Builds the BLE layer's results by joining MODULE with a small code, and builds platform GATT
 * statuses as BLEErrorInfo.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble.constant;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEErrorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * Result codes of the BLE layer. makeError puts them under the BLE module code; 0 is success.
 * Errors reported by the platform's GATT stack come as BLEErrorInfo (BLEErrorInfoConst codes).
 */
public final class BLEErrorCode {
    /** Module part (upper 32 bits) of the BLE layer's codes. */
    public static final long MODULE = 0x0200000000L;

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_BLUETOOTH_OFF = 2;
    public static final int RESULT_SCAN_TIMEOUT = 3;
    public static final int RESULT_SCAN_STOPPED = 4;
    public static final int RESULT_INVALID_ARGUMENT = 5;
    public static final int RESULT_NOT_CONNECTED = 6;
    public static final int RESULT_OPERATION_TIMEOUT = 7;
    public static final int RESULT_DISCONNECTED = 8;
    public static final int RESULT_NOT_SUPPORTED = 9;

    private BLEErrorCode() {
    }

    public static ErrorInfo makeError(int code) {
        // The mask stops a negative int from sign-extending over the module bits; e.g.
        // RESULT_SCAN_TIMEOUT 3 gives 0x0200000003, and RESULT_SUCCESS gives MODULE itself.
        return new ErrorInfo(MODULE | (code & 0xFFFFFFFFL));
    }

    /** A GATT status the platform reported (BLEErrorInfoConst codes). */
    public static BLEErrorInfo makePlatformError(int gattStatus) {
        return new BLEErrorInfo(BLEErrorInfoConst.PLATFORM_ERROR, gattStatus);
    }
}
