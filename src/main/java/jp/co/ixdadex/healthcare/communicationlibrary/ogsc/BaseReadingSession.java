/*
 * Runs one reading session against an OHQDevice as a chain of phases held in a StateHolder: every
 * setState lands in update(), which calls the profile hook for the new phase, and the hooks move
 * the session on by posting events. Device results and events are posted to one main-looper
 * Handler and handled there one at a time, in order. The cancelled flag and the IDLE phase turn
 * anything still queued after the end into a no-op. Two timers guard a running session: a
 * no-answer timeout restarted by every device result and, for devices that stream records, a quiet
 * timer whose expiry completes the session. A session ends only through finish() or notifyError(),
 * which both call end() to clear the timers, the device listener and the gathered state before the
 * caller is told.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLECharacteristic;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.constant.OGSCErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnCharacteristicListener;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * Session engine shared by the profile sessions. A session runs three phases, each entered through
 * a StateHolder whose transitions this class observes:
 * <ol>
 * <li>PREPARING: the prepare hook (enableMeasurementNotification / detectServiceType); when it
 * wrote a notification setting, the phase ends with that write's result.</li>
 * <li>READING_DEVICE_SETTING (operation GET_DEVICE_SETTING): readDeviceSetting /
 * readDeviceSettings / beginDeviceSetting, events go to handleSetupEvent, until
 * GET_DEVICE_SETTING_OK.</li>
 * <li>READING_VITAL_DATA (operation GET_VITAL_DATA): startFeatureCheck / beginSession /
 * beginVitalData, events go to handleEvent; GET_VITAL_DATA_OK hands a record to the listener,
 * GET_VITAL_DATA_COMPLETED_OK ends the session.</li>
 * </ol>
 * The subclasses name the same operations differently; each has one implementation here and the
 * other names call it.
 */
public abstract class BaseReadingSession extends OGSCDevice implements Observer {
    private static final String TAG = "BaseReadingSession";

    /** Default ms of quiet after which a device that streams its records is done. */
    private static final long DEFAULT_WAIT_TIME = 3000;
    /** Default ms without any answer from the device after which the session fails. */
    private static final long DEFAULT_TIMEOUT = 30000;
    /** Default number of times a refused notification setting is written again. */
    private static final int DEFAULT_MAX_RETRIES = 3;

    /**
     * update() reads the new phase from the observer's Bundle with getParcelable, so the phase has
     * to be Parcelable.
     */
    private enum Phase implements Parcelable {
        IDLE, PREPARING, READING_DEVICE_SETTING, READING_VITAL_DATA;

        public static final Creator<Phase> CREATOR = new Creator<Phase>() {
            public Phase createFromParcel(Parcel in) {
                // Parcels carry the ordinal (see writeToParcel), so reordering the constants
                // changes which phase a parcel decodes to, and an ordinal outside 0..3 throws
                // ArrayIndexOutOfBoundsException.
                return Phase.values()[in.readInt()];
            }

            public Phase[] newArray(int size) {
                return new Phase[size];
            }
        };

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(ordinal());
        }
    }

    /**
     * The device's requests as the subclasses name them; each notes that a request is out.
     */
    protected final class BleController {
        public ErrorInfo setNotificationValue(BLECharacteristic characteristic, boolean enable) {
            // Every request marks requestIssued; after the prepare hook, update() checks it to
            // decide whether to wait for SET_NOTIFICATION_OK or to enter READING_DEVICE_SETTING at
            // once.
            requestIssued = true;
            return device.setNotification(characteristic, enable);
        }

        public ErrorInfo readCharacteristic(BLECharacteristic characteristic) {
            requestIssued = true;
            return device.readCharacteristic(characteristic);
        }

        public ErrorInfo writeCharacteristic(BLECharacteristic characteristic, byte[] data, int writeType) {
            requestIssued = true;
            return device.writeCharacteristic(characteristic, data, writeType);
        }
    }

    /** The device, as the subclasses' BLE requests name it. */
    protected final BleController bleController = new BleController();
    /** Users whose records the caller wants. */
    protected ArrayList<Integer> userIds = null;
    /** Set once the notifications a profile needs are enabled. */
    protected boolean notificationEnabled = false;
    /** Caller-given transfer mode. */
    protected int mode = 0;
    /** Times a step may be retried; a negative value retries without limit. */
    protected int maxRetries = DEFAULT_MAX_RETRIES;
    /** Set when the session was reset; events that arrive afterwards are dropped. */
    protected boolean cancelled = true;
    /** Start parameters of the running session. */
    protected Bundle parameters = new Bundle();

    /**
     * Starts IDLE; this session observes each setState (it registers in the constructor) and acts
     * on it in update().
     */
    private final StateHolder<Phase> phase = new StateHolder<>(Phase.IDLE);
    /**
     * Bound to the main looper, so queued events, device results and both timers run on the main
     * thread in the order they were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Chooses the event handler in processEvent: GET_DEVICE_SETTING goes to handleSetupEvent, and
     * anything else, NONE included, goes to handleEvent.
     */
    private Operation operation = Operation.NONE;
    private SessionListener listener = null;
    private Bundle userDataIn = new Bundle();
    private Bundle userDataOut = new Bundle();
    /**
     * True while a streaming notification is on; it arms the quiet timer and turns a disconnection
     * during vital data into a normal end.
     */
    private boolean waitForMore = false;
    private boolean requestIssued = false;
    /**
     * Counts consecutive refused notification settings; a success or reset() sets it back to 0.
     */
    private int notificationRetries = 0;
    private long waitTime = DEFAULT_WAIT_TIME;
    private long timeout = DEFAULT_TIMEOUT;

    /**
     * Fires waitTime ms after the last streamed value and completes the session; restartQuietTimer
     * keeps at most one of these pending.
     */
    private final Runnable quietRunnable = new Runnable() {
        @Override
        public void run() {
            postEvent(Event.GET_VITAL_DATA_COMPLETED_OK, null);
        }
    };

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // While the profile retries, the timeout re-arms itself for another full period
            // instead of failing, and keeps doing so until isRetrying() returns false.
            if (isRetrying()) {
                handler.postDelayed(this, timeout);
            } else {
                OGSCLogger.logError(TAG, DebugLog.eLogKind.M, "no answer from the device");
                notifyError(OGSCErrorCode.makeError(7));
            }
        }
    };

    protected BaseReadingSession(OHQDevice device) {
        super(device);
        // Registered before any setState, so the first transition in startSession already reaches
        // update().
        phase.addObserver(this);
    }

    //------------------------------------------------------------------
    // caller side
    //------------------------------------------------------------------

    @Override
    public ErrorInfo startSession(Bundle params, SessionListener sessionListener) {
        // Only one session runs at a time: a start while any phase other than IDLE is running is
        // refused with OGSCErrorCode 16 and leaves the running session untouched.
        if (phase.getState() != Phase.IDLE) {
            OGSCLogger.logWarning(TAG, DebugLog.eLogKind.M, "session already running");
            return OGSCErrorCode.makeError(16);
        }
        // Clears what an earlier session left behind; reset() also sets cancelled, which is
        // cleared below once the parameters are read.
        reset();
        parameters = params != null ? params : new Bundle();
        listener = sessionListener;
        // A missing "userIds" defaults to a list holding user 1; an empty list given by the caller
        // is kept as it is.
        userIds = parameters.getIntegerArrayList("userIds");
        if (userIds == null) {
            userIds = new ArrayList<>();
            userIds.add(1);
        }
        Bundle in = parameters.getBundle("userData");
        userDataIn = in != null ? in : new Bundle();
        mode = parameters.getInt("mode", 0);
        maxRetries = parameters.getInt("maxRetries", DEFAULT_MAX_RETRIES);
        waitTime = parameters.getLong("waitTime", DEFAULT_WAIT_TIME);
        timeout = parameters.getLong("timeout", DEFAULT_TIMEOUT);
        // Cleared before the device listener is installed and before the phase leaves IDLE, so the
        // first device results and events are not dropped.
        cancelled = false;
        // The session's listener stays on the device for the session's length; end() removes it.
        device.setOnCharacteristicListener(characteristicListener);
        // Armed before the prepare hook runs, so a device that never answers the first request
        // still fails after timeout ms.
        restartTimeout();
        // A failure of the prepare hook reaches the listener through notifyError, not through this
        // return value.
        phase.setState(Phase.PREPARING);
        return OGSCErrorCode.makeError(0);
    }

    @Override
    public void cancelSession() {
        // Cancelling with no session running does nothing, and the listener gets no callback.
        if (phase.getState() == Phase.IDLE) {
            return;
        }
        ErrorInfo reason = abortOperation();
        // The default abortOperation returns OGSCErrorCode 16, so by default the listener's
        // onError gets code 16 either way; a profile's own failing abort result replaces it.
        notifyError(reason.isSuccess() ? OGSCErrorCode.makeError(16) : reason);
    }

    //------------------------------------------------------------------
    // phases
    //------------------------------------------------------------------

    @Override
    public void update(Observable observable, Object data) {
        // Phase changes arrive as a Bundle whose "newState" holds the Phase; other notifications
        // from the observable are ignored.
        if (!(data instanceof Bundle)) {
            return;
        }
        Parcelable newState = ((Bundle) data).getParcelable("newState");
        if (!(newState instanceof Phase)) {
            return;
        }
        ErrorInfo error = OGSCErrorCode.makeError(0);
        switch ((Phase) newState) {
            case PREPARING:
                // Cleared first so that only requests the prepare hook issues are counted.
                requestIssued = false;
                error = enableMeasurementNotification();
                // With no request out, nothing will answer, so the session moves on now; otherwise
                // it waits in PREPARING for the write's SET_NOTIFICATION_OK (see processEvent).
                if (error.isSuccess() && !requestIssued) {
                    phase.setState(Phase.READING_DEVICE_SETTING);
                }
                break;
            case READING_DEVICE_SETTING:
                // Set before the hook so that events the hook posts reach handleSetupEvent.
                operation = Operation.GET_DEVICE_SETTING;
                error = readDeviceSetting();
                break;
            case READING_VITAL_DATA:
                // From here on, events go to handleEvent.
                operation = Operation.GET_VITAL_DATA;
                error = startFeatureCheck();
                break;
            default:
                break;
        }
        // A hook that fails ends the session with its own error.
        if (!error.isSuccess()) {
            notifyError(error);
        }
    }

    protected final Operation getOperation() {
        return operation;
    }

    //------------------------------------------------------------------
    // events
    //------------------------------------------------------------------

    /** Queues an event; events are handled one at a time on the main looper. */
    protected final void postEvent(final Event event, final Bundle data) {
        // The event never runs inline; it waits for the running handler task to return, so events
        // are handled in post order and never nested.
        handler.post(new Runnable() {
            @Override
            public void run() {
                processEvent(event, data);
            }
        });
    }

    protected final void sendEvent(Event event, Bundle data) {
        postEvent(event, data);
    }

    protected final void sendEvent(Event event) {
        postEvent(event, null);
    }

    protected final void dispatchEvent(Event event) {
        postEvent(event, null);
    }

    private void processEvent(Event event, Bundle data) {
        Phase current = phase.getState();
        // Events queued before the session ended, or after a cancel, are dropped here.
        if (cancelled || current == Phase.IDLE) {
            return;
        }
        switch (event) {
            // Consumed by the base: it ends the device setting phase whatever the current phase
            // is, and the subclass handlers never see this event.
            case GET_DEVICE_SETTING_OK:
                phase.setState(Phase.READING_VITAL_DATA);
                return;
            case GET_VITAL_DATA_OK:
                // Records go straight to the listener and not to the handlers; a null Bundle is
                // dropped.
                if (listener != null && data != null) {
                    listener.onVitalData(this, data);
                }
                return;
            // Posted by the quiet timer, by a streaming disconnect or by a profile; finish() ends
            // the session.
            case GET_VITAL_DATA_COMPLETED_OK:
                finish();
                return;
            case SET_NOTIFICATION_OK:
                // The prepare phase's notification write was accepted; the session moves on, and
                // the event is not passed to a handler.
                if (current == Phase.PREPARING) {
                    phase.setState(Phase.READING_DEVICE_SETTING);
                    return;
                }
                // Outside PREPARING the event also reaches the handler, and in streaming mode the
                // quiet timer restarts from this result.
                if (waitForMore) {
                    restartQuietTimer();
                }
                break;
            default:
                break;
        }
        // Everything else, SET_NOTIFICATION_RETRY and the profile events included, goes to the
        // handler of the current operation.
        ErrorInfo result = (operation == Operation.GET_DEVICE_SETTING)
                ? handleSetupEvent(event, data) : handleEvent(event, data);
        // A handler that rejects an event is only logged; the session keeps running, and the
        // no-answer timeout ends it if nothing follows.
        if (!result.isSuccess()) {
            OGSCLogger.logWarning(TAG, DebugLog.eLogKind.M, "event ", event, " not handled: ", result);
        }
    }

    //------------------------------------------------------------------
    // end and errors
    //------------------------------------------------------------------

    private void finish() {
        // The listener and the gathered data are captured first, because end() replaces
        // userDataOut with a new Bundle and clears the listener.
        SessionListener l = listener;
        Bundle userData = userDataOut;
        // onFinish runs while the session is still in its last phase, before the timers and the
        // device listener are removed.
        onFinish();
        end();
        // Called after end(), so the session is IDLE and the listener may start a new session from
        // inside onFinish.
        if (l != null) {
            l.onFinish(this, userData);
        }
    }

    /** Ends the running session with an error. */
    protected final void notifyError(ErrorInfo error) {
        // Only the first error of a session reaches the listener; later errors, and errors after
        // finish(), find the phase IDLE and are dropped.
        if (phase.getState() == Phase.IDLE) {
            return;
        }
        OGSCLogger.logError(TAG, DebugLog.eLogKind.M, "session error: ", error);
        SessionListener l = listener;
        // Same order as finish(): the session is fully ended before onError is called, so the
        // callback may start a new session.
        end();
        if (l != null) {
            l.onError(this, error);
        }
    }

    protected final void sendError(ErrorInfo error) {
        notifyError(error);
    }

    private void end() {
        // Both timers are removed so neither can post a late completion or error into a following
        // session.
        handler.removeCallbacks(quietRunnable);
        handler.removeCallbacks(timeoutRunnable);
        // Results the device reports from now on no longer reach this session.
        device.setOnCharacteristicListener(null);
        // update() receives IDLE and does nothing, and processEvent then drops any queued events.
        phase.setState(Phase.IDLE);
        reset();
        listener = null;
    }

    /** Clears what one session gathered; the subclasses clear their own state on top. */
    protected synchronized void reset() {
        operation = Operation.NONE;
        userDataOut = new Bundle();
        waitForMore = false;
        notificationRetries = 0;
        // Makes device results and events still in flight into no-ops until startSession clears
        // the flag.
        cancelled = true;
        notificationEnabled = false;
    }

    //------------------------------------------------------------------
    // user data
    //------------------------------------------------------------------

    /** Records a user data value the session read; the caller gets them at the end. */
    protected final void putUserValue(int user, int id, long value) {
        // Keys are decimal text: putUserValue(2, 10, 500) stores userDataOut["2"]["10"] = {"data":
        // "500"}, and a second value under the same user and id replaces the first.
        String key = Integer.toString(user);
        Bundle values = userDataOut.getBundle(key);
        if (values == null) {
            values = new Bundle();
            userDataOut.putBundle(key, values);
        }
        Bundle item = new Bundle();
        item.putString("data", Long.toString(value));
        values.putBundle(Integer.toString(id), item);
    }

    protected final void setUserData(int user, int id, long value) {
        putUserValue(user, id, value);
    }

    /** Records the settings the session read for a user (setting key: {"data", "exponent", "unit"}). */
    protected final void putUserSettings(String user, Bundle settings) {
        Bundle values = userDataOut.getBundle(user);
        if (values == null) {
            // The first settings of a user are stored as a copy, so later changes to the caller's
            // top-level keys do not reach the result; Bundle.clone copies only the top-level
            // mapping, so nested setting Bundles stay shared.
            userDataOut.putBundle(user, (Bundle) settings.clone());
        } else {
            // Later calls for the same user merge in, and a setting with the same name replaces
            // the earlier one; settings and putUserValue ids share the user's Bundle.
            values.putAll(settings);
        }
    }

    /** The stored user data the caller gave for a user ({"data": value}), or null. */
    protected final Bundle getUserData(int user) {
        // Reads the "userData" Bundle given to startSession by decimal user index, so user 1 is
        // looked up under "1".
        return userDataIn.getBundle(Integer.toString(user));
    }

    //------------------------------------------------------------------
    // BLE requests
    //------------------------------------------------------------------

    /** Looks a characteristic up in the device's discovered services, null when it is missing. */
    protected final BLECharacteristic findCharacteristic(String characteristicUuid, String serviceUuid) {
        // The characteristic UUID comes first here but second in the device call; a malformed UUID
        // string throws IllegalArgumentException from UUID.fromString.
        return device.getCharacteristic(UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid));
    }

    protected final BLECharacteristic getCharacteristic(String characteristicUuid, String serviceUuid) {
        return findCharacteristic(characteristicUuid, serviceUuid);
    }

    /** Writes a notification / indication setting; its result comes back as SET_NOTIFICATION_OK. */
    protected final ErrorInfo setNotification(String characteristicUuid, String serviceUuid, boolean enable) {
        BLECharacteristic ch = findCharacteristic(characteristicUuid, serviceUuid);
        // A characteristic missing from the discovered services fails with OGSCErrorCode 1 and
        // sends nothing, so requestIssued is left unchanged.
        if (ch == null) {
            return OGSCErrorCode.makeError(1);
        }
        return bleController.setNotificationValue(ch, enable);
    }

    /** Reads a characteristic; the value comes back through onCharacteristicChanged. */
    protected final ErrorInfo readCharacteristic(String characteristicUuid, String serviceUuid) {
        BLECharacteristic ch = findCharacteristic(characteristicUuid, serviceUuid);
        if (ch == null) {
            return OGSCErrorCode.makeError(1);
        }
        return bleController.readCharacteristic(ch);
    }

    /**
     * Sets the notification of a characteristic on (enable true) or off. While it is on, the
     * device streams its records and the session ends after waitTime ms without one.
     */
    protected final ErrorInfo setStreamNotification(String characteristicUuid, String serviceUuid, boolean enable) {
        // Set before the write, so the quiet timer and the disconnect-as-completion rule apply as
        // soon as results come in; turning the notification off leaves streaming mode.
        waitForMore = enable;
        return setNotification(characteristicUuid, serviceUuid, enable);
    }

    private void restartQuietTimer() {
        // Removing first keeps a single pending completion: with waitTime 3000 and records at 0,
        // 1000 and 2000 ms, the session completes at 5000 ms.
        handler.removeCallbacks(quietRunnable);
        handler.postDelayed(quietRunnable, waitTime);
    }

    private void restartTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, timeout);
    }

    //------------------------------------------------------------------
    // what the device reports
    //------------------------------------------------------------------

    /** The device's results arrive on its own thread; the session takes them on its handler, in order. */
    private final OHQOnCharacteristicListener characteristicListener = new OHQOnCharacteristicListener() {
        @Override
        public void onCharacteristicRead(OHQDevice d, BLECharacteristic characteristic, byte[] value, ErrorInfo errorInfo) {
            // Each callback only posts to the session's handler, so the hooks run on the main
            // thread in the order the device reported.
            handler.post(() -> deviceValue(characteristic, value, errorInfo));
        }

        @Override
        public void onCharacteristicWrite(OHQDevice d, BLECharacteristic characteristic, byte[] value, ErrorInfo errorInfo) {
            handler.post(() -> deviceWritten(characteristic, errorInfo));
        }

        @Override
        public void onNotificationSet(OHQDevice d, BLECharacteristic characteristic, boolean enable, ErrorInfo errorInfo) {
            handler.post(() -> deviceNotificationSet(characteristic, errorInfo));
        }

        @Override
        public void onCharacteristicChanged(OHQDevice d, BLECharacteristic characteristic, byte[] value) {
            // Notified values take the same path as read results, with OGSCErrorCode 0 passed as
            // their error.
            handler.post(() -> deviceValue(characteristic, value, OGSCErrorCode.makeError(0)));
        }
    };

    final void deviceValue(BLECharacteristic characteristic, byte[] value, ErrorInfo error) {
        // Results still queued when the session ended are dropped.
        if (cancelled) {
            return;
        }
        // Any answer from the device pushes the no-answer deadline timeout ms further: with the
        // default 30000, a value at 10 s moves it to 40 s.
        restartTimeout();
        // The quiet timer runs only while vital data is streaming; values during earlier phases do
        // not arm it.
        if (waitForMore && phase.getState() == Phase.READING_VITAL_DATA) {
            restartQuietTimer();
        }
        onCharacteristicChanged(characteristic, value, error);
    }

    final void deviceNotificationSet(BLECharacteristic characteristic, ErrorInfo error) {
        if (cancelled) {
            return;
        }
        restartTimeout();
        // A success also resets the retry count, so maxRetries limits consecutive refusals, not
        // their total.
        if (error.isSuccess()) {
            notificationRetries = 0;
            postEvent(Event.SET_NOTIFICATION_OK, null);
        } else if (maxRetries < 0 || notificationRetries < maxRetries) {
            notificationRetries++;
            postEvent(Event.SET_NOTIFICATION_RETRY, null);
        } else {
            // onError lets the profile react while the session still runs; notifyError then ends
            // it with the device's error.
            onError(error);
            notifyError(error);
        }
    }

    final void deviceWritten(BLECharacteristic characteristic, ErrorInfo error) {
        if (cancelled) {
            return;
        }
        restartTimeout();
        // An accepted write only restarts the timeout and posts no event; a refused write ends the
        // session at once, with no retry.
        if (!error.isSuccess()) {
            onError(error);
            notifyError(error);
        }
    }

    @Override
    public void onDisconnected(ErrorInfo error) {
        if (cancelled) {
            return;
        }
        // Posted rather than run now, so records the device sent before disconnecting, already
        // queued on the handler, reach the listener first.
        if (waitForMore && phase.getState() == Phase.READING_VITAL_DATA) {
            // a device that streams its records disconnects when it has sent them all
            postEvent(Event.GET_VITAL_DATA_COMPLETED_OK, null);
            return;
        }
        // In every other phase a disconnection is a failure, passed to onError and then to the
        // listener.
        onError(error);
        notifyError(error);
    }

    //------------------------------------------------------------------
    // hooks: the base calls the first name of each group; the default of each name calls the next
    //------------------------------------------------------------------

    /** Prepare hook. */
    protected ErrorInfo enableMeasurementNotification() {
        // By default nothing is prepared: detectServiceType returns OGSCErrorCode 0 and issues no
        // request, so update() moves straight on to READING_DEVICE_SETTING.
        return detectServiceType();
    }

    protected ErrorInfo detectServiceType() {
        return OGSCErrorCode.makeError(0);
    }

    /** Device setting hook. */
    protected ErrorInfo readDeviceSetting() {
        return readDeviceSettings();
    }

    protected ErrorInfo readDeviceSettings() {
        return beginDeviceSetting();
    }

    protected ErrorInfo beginDeviceSetting() {
        // Posted rather than handled inline: GET_DEVICE_SETTING_OK is processed after update()
        // returns and moves the session to READING_VITAL_DATA, so a profile without settings skips
        // the phase.
        sendEvent(Event.GET_DEVICE_SETTING_OK);
        return OGSCErrorCode.makeError(0);
    }

    /** Vital data hook. */
    protected ErrorInfo startFeatureCheck() {
        return beginSession();
    }

    protected ErrorInfo beginSession() {
        return beginVitalData();
    }

    protected ErrorInfo beginVitalData() {
        // A profile must override one of the vital data hooks, because this default fails with
        // OGSCErrorCode 16 and update() turns that into a session error.
        return OGSCErrorCode.makeError(16);
    }

    /** Event of the vital data phase. */
    protected abstract ErrorInfo handleEvent(Event event, Bundle data);

    /** Event of the device setting phase. */
    protected ErrorInfo handleSetupEvent(Event event, Bundle data) {
        // By default every event of the setting phase is rejected, which processEvent only logs.
        return OGSCErrorCode.makeError(16);
    }

    /** A characteristic value read or notified. */
    protected void onCharacteristicChanged(BLECharacteristic characteristic, byte[] value, ErrorInfo error) {
        onCharacteristicResult(characteristic, value, error);
    }

    protected void onCharacteristicResult(BLECharacteristic characteristic, byte[] value, ErrorInfo error) {
    }

    /** A request failed or the device went away; the session then ends with the error. */
    protected void onError(ErrorInfo error) {
        onFailure(error);
    }

    protected void onFailure(ErrorInfo error) {
    }

    /** The session was cancelled. */
    protected ErrorInfo abortOperation() {
        // The result decides what cancelSession reports to the listener.
        return OGSCErrorCode.makeError(16);
    }

    /** The session completed. */
    protected void onFinish() {
    }

    /** True while the profile is retrying a step, which holds the no-answer timeout off. */
    protected boolean isRetrying() {
        // Checked each time the no-answer timeout expires.
        return false;
    }
}
