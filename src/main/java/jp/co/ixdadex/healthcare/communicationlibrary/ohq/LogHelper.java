/*
 * Forwards the OHQ layer's log calls to DebugLog with the matching android.util.Log priority.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.util.Log;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

/**
 * Logger of the notification classes of the OHQ layer (NewAlert, AppDetector, ...).
 */
final class LogHelper {

    private LogHelper() {
    }

    static void logInfo(String tag, DebugLog.eLogKind kind, Object... args) {
        DebugLog.write(Log.INFO, tag, kind, args);
    }

    static void logWarning(String tag, DebugLog.eLogKind kind, Object... args) {
        DebugLog.write(Log.WARN, tag, kind, args);
    }

    static void logError(String tag, DebugLog.eLogKind kind, Object... args) {
        DebugLog.write(Log.ERROR, tag, kind, args);
    }

    /**
     * Exceptions log at ERROR priority, with the throwable passed along.
     */
    static void logException(String tag, DebugLog.eLogKind kind, Throwable tr, Object... args) {
        DebugLog.write(Log.ERROR, tag, kind, tr, args);
    }
}
