/*
 * Holds the helper that fills the detail part of a 64-bit error code.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.utility;

/**
 * Builds error codes: the upper 32 bits carry the module / category, the lower 32 bits the
 * detail code (0 = success, see ErrorInfo.isSuccess).
 */
public final class ErrorInfoConst {

    private ErrorInfoConst() {
    }

    /**
     * Merges a sub code into the low 32 bits of an error code. Unlike a plain OR, a negative sub
     * code does not spill into the upper 32 bits.
     */
    public static long createError(long errCode, int subErrCode) {
        // Example: subErrCode -1 becomes 0xFFFFFFFF, which sets only the low 32 bits and leaves
        // the bits already set in errCode as they are.
        return errCode | (subErrCode & 0xFFFFFFFFL);
    }
}
