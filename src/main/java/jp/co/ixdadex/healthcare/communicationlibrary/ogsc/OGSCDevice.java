/*
 * Declares the public side of a reading session bound to one OHQDevice: start, cancel and a
 * forwarded disconnection, with results delivered through SessionListener. The session learns of a
 * disconnection only when the caller calls onDisconnected, so the caller keeps the connection
 * handling. BaseReadingSession implements the three methods and sends its requests through the
 * device field, which is fixed at construction.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import android.os.Bundle;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * A reading session over a connected OHQDevice, created by OGSCDeviceCreator for a profile.
 * <p>
 * A caller starts it with {@link #startSession(Bundle, SessionListener)} and receives the vital
 * data records, then either the end (with the user data the session read) or an error.
 * </p>
 * Start parameters (all optional):
 * <ul>
 * <li>"userIds" (Integer ArrayList): users whose records are wanted (default: user 1)</li>
 * <li>"userData" (Bundle): per user index ("1", "2", ...) a Bundle with "data", the value the
 * previous session reported for that user under id "562069505" (where to resume reading):
 * pass that Bundle back as is</li>
 * <li>"deviceSettings" (Bundle): per user index a Bundle of settings to write, each a Bundle with
 * "data" (decimal text), "unit" and "exponent" (wellness-link devices)</li>
 * <li>"configDir" (String): folder holding the device model's tables (wellness-link devices)</li>
 * <li>"mode" (int), "maxRetries" (int), "waitTime" (ms of quiet after which a device that streams
 * its records is done, default 3000), "timeout" (ms without any answer, default 30000)</li>
 * </ul>
 */
public abstract class OGSCDevice {

    /**
     * Receives what a session reads.
     */
    public interface SessionListener {
        /**
         * One vital data record: a Bundle keyed by user index ("1".."4") whose value holds
         * "sequenceNo", "startDate", "endDate" (yyyyMMddHHmmss) and one Bundle per item code
         * ("0001" systolic, ...) with "measurement", "exponent" and "unit".
         */
        void onVitalData(OGSCDevice device, Bundle vitalData);

        /**
         * The session ended. userData is keyed by user index; each holds, keyed by equipment data id
         * in decimal (or by setting name for wellness-link devices), a Bundle with "data" (text),
         * and for settings "exponent" and "unit".
         */
        void onFinish(OGSCDevice device, Bundle userData);

        /**
         * The session ended with an error.
         */
        void onError(OGSCDevice device, ErrorInfo error);
    }

    /** The device the session talks to. */
    protected final OHQDevice device;

    /**
     * The device is fixed for the life of the session object, so another device needs another
     * session.
     */
    protected OGSCDevice(OHQDevice device) {
        this.device = device;
    }

    /**
     * Returns the same OHQDevice passed to the constructor, the one every request of the session
     * goes to.
     */
    public OHQDevice getOHQDevice() {
        return device;
    }

    /**
     * Starts the session.
     * @return success, or the error that kept it from starting
     */
    public abstract ErrorInfo startSession(Bundle parameters, SessionListener listener);

    /**
     * Ends a running session; the listener gets an error.
     */
    public abstract void cancelSession();

    /**
     * The caller forwards here a disconnection of the device it reported while a session runs.
     */
    public abstract void onDisconnected(ErrorInfo error);
}
