/*
 * Builds ErrorInfo values by OR-ing a result code into the low 32 bits under the fixed module
 * prefix.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.constant;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * Result codes of the OHQ layer, under the OHQ module code; 0 is success. Errors of the BLE layer
 * below are passed up unchanged.
 */
public final class OHQErrorCode {
    /** Module part (upper 32 bits) of the OHQ layer's codes. */
    public static final long MODULE = 0x0300000000L;

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_NOT_CONNECTED = 2;
    public static final int RESULT_NOT_FOUND = 3;
    public static final int RESULT_INVALID_ARGUMENT = 8;

    private OHQErrorCode() {
    }

    public static ErrorInfo makeError(int code) {
        // Masking with 0xFFFFFFFFL keeps a negative int from sign-extending over the module bits;
        // code 3 gives 0x0300000003.
        return new ErrorInfo(MODULE | (code & 0xFFFFFFFFL));
    }
}
