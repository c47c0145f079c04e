/*
 * Thin static wrappers that hand a log level, tag, log kind and arguments to DebugLog.write.
 * debug, warn and error map to the matching Android log levels, and callback logs at INFO with the
 * callback name placed before the other arguments.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.util.Log;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

/**
 * Logger of the OHQ layer; callback() marks calls into the application.
 */
final class OHQLog {

    private OHQLog() {
    }

    static void debug(String tag, DebugLog.eLogKind kind, Object... args) {
        DebugLog.write(Log.DEBUG, tag, kind, args);
    }

    static void warn(String tag, DebugLog.eLogKind kind, Object... args) {
        DebugLog.write(Log.WARN, tag, kind, args);
    }

    static void error(String tag, DebugLog.eLogKind kind, Object... args) {
        DebugLog.write(Log.ERROR, tag, kind, args);
    }

    static void callback(String tag, String name, DebugLog.eLogKind kind, Object... args) {
        // A null args array gives a one-element array holding only name, so the name is always
        // logged.
        Object[] all = new Object[(args == null ? 0 : args.length) + 1];
        all[0] = name;
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        DebugLog.write(Log.INFO, tag, kind, all);
    }
}
