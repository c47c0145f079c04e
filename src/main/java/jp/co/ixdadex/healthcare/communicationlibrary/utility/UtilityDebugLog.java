/*
 * Writes log lines of the utility package at verbose or warning priority by passing them to
 * DebugLog.write.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.utility;

import android.util.Log;

/**
 * Logger of the utility package.
 */
public final class UtilityDebugLog {

    private UtilityDebugLog() {
    }

    public static void v(String tag, DebugLog.eLogKind kind, Object... args) {
        DebugLog.write(Log.VERBOSE, tag, kind, args);
    }

    public static void w(String tag, DebugLog.eLogKind kind, Object... args) {
        DebugLog.write(Log.WARN, tag, kind, args);
    }
}
