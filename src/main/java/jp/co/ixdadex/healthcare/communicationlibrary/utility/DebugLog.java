/*
 * Formats every log line of the library as "[kind] arg arg ..." and writes it through
 * android.util.Log.println, adding the stack trace when a Throwable is given.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.utility;

import android.util.Log;

/**
 * Common log writer of the library. Every logger of the library (UtilityDebugLog, BleLogger,
 * OGSCLogger, ...) formats its lines here and writes them through android.util.Log.
 */
public final class DebugLog {

    /**
     * Kind of a log line: S = start of a method, E = end of a method, SE = a method that starts
     * and ends in the same line, M = a message.
     */
    public enum eLogKind {
        S,
        E,
        SE,
        M
    }

    private DebugLog() {
    }

    /**
     * Writes one line "[kind] arg1arg2..." with the given priority (android.util.Log.VERBOSE..ERROR).
     */
    public static void write(int priority, String tag, eLogKind kind, Throwable tr, Object... args) {
        StringBuilder text = new StringBuilder();
        // A null kind is written as M.
        text.append('[').append(kind == null ? eLogKind.M : kind).append(']');
        if (args != null) {
            for (Object arg : args) {
                // Each argument gets a leading space and is printed through its toString; a null
                // argument prints as "null".
                text.append(' ').append(arg);
            }
        }
        if (tr != null) {
            text.append('\n').append(Log.getStackTraceString(tr));
        }
        // A null tag is replaced by an empty one, and the priority is passed on unchanged.
        Log.println(priority, tag == null ? "" : tag, text.toString());
    }

    public static void write(int priority, String tag, eLogKind kind, Object... args) {
        // The cast selects the overload with a Throwable, so the null does not end up inside args.
        write(priority, tag, kind, (Throwable) null, args);
    }
}
