/*
 * Gives each new instance a serial number from a shared counter so log lines can tell instances
 * apart; toString prints it as "#n".
 */
package jp.co.ixdadex.healthcare.communicationlibrary.utility;

/**
 * Marker object a class holds to name itself in its log lines: each instance gets its own
 * serial number.
 */
public class DebugObject {

    private static int counter = 0;

    private final int serial;

    public DebugObject() {
        synchronized (DebugObject.class) {
            // The class lock stops two threads from taking the same number; the first instance
            // gets 1.
            serial = ++counter;
        }
    }

    @Override
    public String toString() {
        return "#" + serial;
    }
}
