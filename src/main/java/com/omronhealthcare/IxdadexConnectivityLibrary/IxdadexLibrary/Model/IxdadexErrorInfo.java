/*
 * Immutable pair of a result code and a message that manager operations return; a peripheral also
 * holds one as its vital data when a transfer fails.
 */
package com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model;

/**
 * Result of a manager operation: code 0 is success; any other code comes with a message naming
 * the failure (and, where the communication library reported it, that layer's error code).
 */
public class IxdadexErrorInfo {
    private final long resultCode;
    private final String messageInfo;

    public IxdadexErrorInfo(long resultCode, String messageInfo) {
        this.resultCode = resultCode;
        this.messageInfo = messageInfo;
    }

    public long getResultCode() {
        return resultCode;
    }

    public String getMessageInfo() {
        return messageInfo;
    }

    @Override
    public String toString() {
        // Prints both fields for logs; a null message prints as null.
        return "IxdadexErrorInfo{resultCode=" + resultCode + ", messageInfo=" + messageInfo + "}";
    }
}
