/*
 * Routes the ogsc package's log calls to DebugLog with an Android log priority. Each public method
 * only fixes the priority (Log.DEBUG, ERROR, WARN or INFO) and whether a Throwable is attached,
 * then reaches write(). The names are aliases, so both families give identical output.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import android.util.Log;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

/**
 * Logger of the ogsc package. Its callers use two families of names
 * (log / logError / logWarning / logInfo / logException and error / errorException / warn /
 * warnException / info); the second family calls the first, which writes through one method.
 */
public final class OGSCLogger {

    private OGSCLogger() {
    }

    /**
     * Every method ends here, so changing how the package logs means changing only this call.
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

    public static void logWarning(String tag, DebugLog.eLogKind kind, Object... args) {
        write(Log.WARN, tag, kind, null, args);
    }

    public static void logInfo(String tag, DebugLog.eLogKind kind, Object... args) {
        write(Log.INFO, tag, kind, null, args);
    }

    /**
     * ERROR with a Throwable attached; logError passes none.
     */
    public static void logException(String tag, DebugLog.eLogKind kind, Throwable tr, Object... args) {
        write(Log.ERROR, tag, kind, tr, args);
    }

    public static void error(String tag, DebugLog.eLogKind kind, Object... args) {
        logError(tag, kind, args);
    }

    public static void errorException(String tag, DebugLog.eLogKind kind, Throwable tr, Object... args) {
        logException(tag, kind, tr, args);
    }

    public static void warn(String tag, DebugLog.eLogKind kind, Object... args) {
        logWarning(tag, kind, args);
    }

    /**
     * Goes to write() directly, at WARN with the Throwable, because the first family has no
     * warning method that takes a Throwable.
     */
    public static void warnException(String tag, DebugLog.eLogKind kind, Throwable tr, Object... args) {
        write(Log.WARN, tag, kind, tr, args);
    }

    public static void info(String tag, DebugLog.eLogKind kind, Object... args) {
        logInfo(tag, kind, args);
    }
}
