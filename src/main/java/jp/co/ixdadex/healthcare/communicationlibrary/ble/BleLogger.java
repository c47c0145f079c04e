/*
 * Gives the ble package one logging surface with several aliases, all of which funnel into
 * DebugLog.write with an android.util.Log priority; log writes DEBUG, warn WARN, info INFO, and
 * the error variants ERROR, with or without a Throwable.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.util.Log;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

/**
 * Logger of the ble package; every name writes through the one method below.
 */
public final class BleLogger {

    private BleLogger() {
    }

    /**
     * The single point where output leaves this class; tr is null for every call that has no
     * Throwable.
     */
    private static void write(int priority, String tag, DebugLog.eLogKind kind, Throwable tr, Object... args) {
        DebugLog.write(priority, tag, kind, tr, args);
    }

    public static void log(String tag, DebugLog.eLogKind kind, Object... args) {
        write(Log.DEBUG, tag, kind, null, args);
    }

    public static void logError(String tag, DebugLog.eLogKind kind, Object... args) {
        write(Log.ERROR, tag, kind, null, args);
    }

    public static void logException(String tag, DebugLog.eLogKind kind, Throwable tr, Object... args) {
        write(Log.ERROR, tag, kind, tr, args);
    }

    /**
     * Same as logException, kept as another name.
     */
    public static void logThrowable(String tag, DebugLog.eLogKind kind, Throwable tr, Object... args) {
        logException(tag, kind, tr, args);
    }

    /**
     * Same as logError.
     */
    public static void error(String tag, DebugLog.eLogKind kind, Object... args) {
        logError(tag, kind, args);
    }

    public static void warn(String tag, DebugLog.eLogKind kind, Object... args) {
        write(Log.WARN, tag, kind, null, args);
    }

    public static void info(String tag, DebugLog.eLogKind kind, Object... args) {
        write(Log.INFO, tag, kind, null, args);
    }
}
