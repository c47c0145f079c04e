/*
 * Builds ErrorInfo results for the ogsc package from small detail codes, keeping success as a
 * plain zero.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfoConst;

/**
 * Error codes of the ogsc package: the module code in the upper 32 bits, the detail code in the
 * lower 32 bits. Success is the plain code 0 (callers compare getErrorCode() with 0).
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
        // Zero skips createError, so a success carries no module code and equals 0; every other
        // code is combined with MODULE.
        return new ErrorInfo(0 == code ? 0L : ErrorInfoConst.createError(MODULE, code));
    }
}
