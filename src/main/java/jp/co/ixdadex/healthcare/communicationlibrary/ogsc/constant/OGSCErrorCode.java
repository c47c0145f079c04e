package jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * Error codes of the ogsc package: the module code in the upper 32 bits, the detail code
 * (0 = success) in the lower 32 bits.
 */
public final class OGSCErrorCode {

    /** Module code of the ogsc package. */
    public static final long MODULE = 0x0000000300000000L;

    private OGSCErrorCode() {
    }

    /**
     * Creates the error for a detail code; makeError(0) is a success.
     */
    public static ErrorInfo makeError(int code) {
        return new ErrorInfo(MODULE, code);
    }
}
