/*
 * Wraps one BluetoothGatt connection per address and moves all work onto a per-device
 * HandlerThread. Platform callbacks arrive on binder threads and are reposted to that handler, so
 * connection changes, discovery results and operation completions are handled in order on one
 * thread. Shared fields are guarded by the object's monitor. connect starts the link, the
 * platform's CONNECTED event triggers discoverServices, and onServicesReady publishes the services
 * and sets CONNECTED. Requests pass through enqueue, next and complete under a timeout, and
 * onDisconnected closes the GATT and fails every pending operation.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEErrorInfoConst;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces.BLEOnCharacteristicListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces.BLEOnConnectionStateChangeListener;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

/**
 * A Bluetooth LE peripheral. One object per address. connect() connects and discovers the services
 * (CONNECTED is reported once they are known and BLEServiceChecker found the saved ones; if some
 * are missing the cache is refreshed and the services discovered once more). Characteristic
 * operations are queued and run one at a time on the device's own thread; results and notified
 * values go to the listeners on that thread.
 */
public class BLEDevice {
    private static final String TAG = BLEDevice.class.getSimpleName();

    /**
     * Values of state; only DISCONNECTED and CONNECTED ever reach the connection listener.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    /** Time allowed for one GATT operation. */
    private static final long OPERATION_TIMEOUT_MS = 10000;

    /**
     * Registry keyed by address and shared by create and find under the class monitor. This class
     * removes no entries, so the same object comes back for an address on every later sighting.
     */
    private static final Map<String, BLEDevice> devices = new HashMap<>();

    private final BluetoothDevice device;
    private final Context context;
    private final BLEServiceChecker serviceChecker;
    /**
     * Runs on the device's own thread, so callbacks of different devices never wait on each other;
     * every callback and queue step runs here one at a time.
     */
    private final Handler handler;
    private String localName;
    private int rssi;

    private BluetoothGatt gatt = null;
    private int state = STATE_DISCONNECTED;
    /**
     * Set once a stale cache has led to a second discovery, so an attempt rediscovers at most
     * once; connect resets it.
     */
    private boolean rediscovered = false;
    /** The link is up (the platform reported CONNECTED). */
    private boolean linked = false;
    private List<BLEService> services = new ArrayList<>();
    private BLEOnConnectionStateChangeListener connectionListener = null;
    private BLEOnCharacteristicListener characteristicListener = null;

    /**
     * Pending operations in arrival order, guarded by the monitor.
     */
    private final ArrayDeque<Operation> queue = new ArrayDeque<>();
    /**
     * The operation started on the GATT and waiting for its callback or timeout, or null when
     * idle. At most one runs because the platform refuses a new GATT request while one is
     * outstanding.
     */
    private Operation current = null;

    /**
     * One queued request; type selects the fields used: value and writeType for WRITE, enable for
     * NOTIFY.
     */
    private static final class Operation {
        static final int READ = 0;
        static final int WRITE = 1;
        static final int NOTIFY = 2;
        int type;
        BLECharacteristic characteristic;
        byte[] value;
        int writeType;
        boolean enable;
        /**
         * The delayed Runnable posted by next, kept so complete can remove exactly this
         * operation's timeout.
         */
        Runnable timeout;
    }

    private BLEDevice(BluetoothDevice device, Context context) {
        this.device = device;
        // The application context is kept, so the registry does not hold on to a short-lived
        // context passed in.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.serviceChecker = new BLEServiceChecker(this.context, device.getAddress());
        HandlerThread thread = new HandlerThread("BLEDevice(" + device.getAddress() + ")");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * The device object of this address (made on first sight); name and RSSI are updated from the
     * latest sighting.
     */
    public static synchronized BLEDevice create(BluetoothDevice device, String localName, int rssi, Context context) {
        // A null device or context yields null instead of an object.
        if (device == null || context == null) {
            return null;
        }
        BLEDevice d = devices.get(device.getAddress());
        if (d == null) {
            d = new BLEDevice(device, context);
            devices.put(device.getAddress(), d);
        }
        // A null name keeps the name from an earlier sighting; RSSI is always overwritten.
        if (localName != null) {
            d.localName = localName;
        }
        d.rssi = rssi;
        return d;
    }

    /** A device already seen (scanned or retrieved), or null. */
    static synchronized BLEDevice find(String address) {
        return devices.get(address);
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getLocalName() {
        return localName;
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public synchronized int getConnectionState() {
        return state;
    }

    public synchronized void setOnCharacteristicListener(BLEOnCharacteristicListener listener) {
        characteristicListener = listener;
    }

    /** Connects and discovers the services; listener gets CONNECTED or DISCONNECTED with the error. */
    public synchronized ErrorInfo connect(BLEOnConnectionStateChangeListener listener) {
        BleLogger.log(TAG, DebugLog.eLogKind.S, getAddress());
        // Only a fully disconnected device may connect. A connect while connecting, connected or
        // disconnecting fails without touching the running attempt.
        if (state != STATE_DISCONNECTED) {
            BleLogger.warn(TAG, DebugLog.eLogKind.M, "already connecting/connected:", state);
            return BLEErrorCode.makeError(BLEErrorCode.RESULT_FAILURE);
        }
        connectionListener = listener;
        state = STATE_CONNECTING;
        // Reset for each attempt, so each connection may rediscover once and linked becomes true
        // only from this attempt's CONNECTED event.
        rediscovered = false;
        linked = false;
        // autoConnect false asks for a direct connection now, and TRANSPORT_LE keeps dual-mode
        // devices off classic Bluetooth. A non-null result only means the attempt started; the
        // outcome arrives through gattCallback.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // With no GATT there is no callback to wait for, so the state goes back at once and the
        // listener hears nothing.
        if (gatt == null) {
            state = STATE_DISCONNECTED;
            return BLEErrorCode.makeError(BLEErrorCode.RESULT_FAILURE);
        }
        return BLEErrorCode.makeError(BLEErrorCode.RESULT_SUCCESS);
    }

    public synchronized ErrorInfo disconnect() {
        BleLogger.log(TAG, DebugLog.eLogKind.S, getAddress(), state);
        // gatt is also null after a disconnect has finished, so a repeated disconnect reports
        // RESULT_NOT_CONNECTED.
        if (gatt == null || state == STATE_DISCONNECTED) {
            return BLEErrorCode.makeError(BLEErrorCode.RESULT_NOT_CONNECTED);
        }
        final boolean linkUp = linked;
        // Set before gatt.disconnect, so the later DISCONNECTED event sees it and reports success
        // instead of an error.
        state = STATE_DISCONNECTING;
        gatt.disconnect();
        if (!linkUp) {
            // No link yet: nothing will report the end, so finish here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDisconnected(BLEErrorCode.makeError(BLEErrorCode.RESULT_SUCCESS));
                }
            });
        }
        return BLEErrorCode.makeError(BLEErrorCode.RESULT_SUCCESS);
    }

    /** Discovered services whose UUID is in uuids (null or empty: all). */
    public synchronized BLEService[] getServices(UUID[] uuids) {
        // Builds a new array on each call. Matching compares the filter UUID's string form with
        // the service's UUID string, ignoring case.
        List<BLEService> result = new ArrayList<>();
        for (BLEService s : services) {
            // With no filter every service is added once; with a filter, the inner break stops a
            // service from being added twice when two filter UUIDs match it.
            if (uuids == null || uuids.length == 0) {
                result.add(s);
                continue;
            }
            for (UUID u : uuids) {
                if (u != null && u.toString().equalsIgnoreCase(s.getUuid())) {
                    result.add(s);
                    break;
                }
            }
        }
        return result.toArray(new BLEService[0]);
    }

    /**
     * Like the other requests, this only reports whether the read was queued; its result arrives
     * through the listener's onCharacteristicRead.
     */
    public ErrorInfo readCharacteristic(BLECharacteristic characteristic) {
        Operation op = new Operation();
        op.type = Operation.READ;
        op.characteristic = characteristic;
        return enqueue(op);
    }

    /** writeType 1 writes without response, any other value with response. */
    public ErrorInfo writeCharacteristic(BLECharacteristic characteristic, byte[] value, int writeType) {
        if (value == null) {
            return BLEErrorCode.makeError(BLEErrorCode.RESULT_INVALID_ARGUMENT);
        }
        Operation op = new Operation();
        op.type = Operation.WRITE;
        op.characteristic = characteristic;
        // Cloned, so later changes to the caller's array alter neither the bytes written nor those
        // reported back in onCharacteristicWrite.
        op.value = value.clone();
        op.writeType = writeType;
        return enqueue(op);
    }

    /** Notification, or indication when the characteristic indicates but does not notify. */
    public ErrorInfo setNotification(BLECharacteristic characteristic, boolean enable) {
        Operation op = new Operation();
        op.type = Operation.NOTIFY;
        op.characteristic = characteristic;
        op.enable = enable;
        return enqueue(op);
    }

    private synchronized ErrorInfo enqueue(Operation op) {
        // The argument is checked before the state, so a null characteristic gives
        // RESULT_INVALID_ARGUMENT even while not connected.
        if (op.characteristic == null || op.characteristic.getBluetoothGattCharacteristic() == null) {
            return BLEErrorCode.makeError(BLEErrorCode.RESULT_INVALID_ARGUMENT);
        }
        // Requests are taken only while CONNECTED, which is after the services are known.
        if (state != STATE_CONNECTED) {
            return BLEErrorCode.makeError(BLEErrorCode.RESULT_NOT_CONNECTED);
        }
        queue.add(op);
        // One post per request. next returns early while busy and complete calls next again, so
        // extra posts do nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                next();
            }
        });
        return BLEErrorCode.makeError(BLEErrorCode.RESULT_SUCCESS);
    }

    /** Starts the next queued operation when none is running (device thread). */
    private void next() {
        final Operation op;
        final BluetoothGatt g;
        synchronized (this) {
            // Busy, or nothing to do; the running operation's complete starts the next one.
            if (current != null || queue.isEmpty()) {
                return;
            }
            op = queue.poll();
            current = op;
            // gatt is copied under the monitor; if a disconnect has made it null, the operation
            // fails below as not started.
            g = gatt;
        }
        // The timeout goes through complete like a real result; if the callback has already
        // completed op, complete ignores it.
        op.timeout = new Runnable() {
            @Override
            public void run() {
                complete(op, BLEErrorCode.makeError(BLEErrorCode.RESULT_OPERATION_TIMEOUT), null);
            }
        };
        // Posted before the request starts, so a request whose callback never comes still ends
        // after 10000 ms with RESULT_OPERATION_TIMEOUT.
        handler.postDelayed(op.timeout, OPERATION_TIMEOUT_MS);

        BluetoothGattCharacteristic gc = op.characteristic.getBluetoothGattCharacteristic();
        boolean started;
        switch (op.type) {
            case Operation.READ:
                started = (g != null) && g.readCharacteristic(gc);
                break;
            case Operation.WRITE:
                // writeType 1 gives WRITE_TYPE_NO_RESPONSE; any other value, e.g. 0 or 2, gives
                // WRITE_TYPE_DEFAULT, a write with response.
                gc.setWriteType(op.writeType == 1 ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // The value is stored on the characteristic object, and writeCharacteristic sends
                // it from there.
                gc.setValue(op.value);
                started = (g != null) && g.writeCharacteristic(gc);
                break;
            default:
                // setCharacteristicNotification only enables local delivery; the peer sends
                // nothing until its CCCD descriptor is written below.
                started = (g != null) && g.setCharacteristicNotification(gc, op.enable);
                if (started) {
                    BluetoothGattDescriptor cccd = gc.getDescriptor(BLEUuids.Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION);
                    // With no CCCD there is nothing to write, so the local setting alone counts as
                    // success.
                    if (cccd == null) {
                        complete(op, BLEErrorCode.makeError(BLEErrorCode.RESULT_SUCCESS), null);
                        return;
                    }
                    // Indication is chosen only when the characteristic indicates and does not
                    // notify; one that supports both gets notifications.
                    boolean indicate = (gc.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                            && (gc.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                    cccd.setValue(!op.enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                            : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The operation now ends in onDescriptorWrite, which completeCurrent matches
                    // to NOTIFY.
                    started = g.writeDescriptor(cccd);
                }
                break;
        }
        // A request the platform refused gets no callback, so it fails now; complete also cancels
        // its timeout and starts the next one.
        if (!started) {
            BleLogger.logError(TAG, DebugLog.eLogKind.M, "operation not started:", op.type, gc.getUuid());
            complete(op, BLEErrorCode.makeError(BLEErrorCode.RESULT_FAILURE), null);
        }
    }

    /** Ends op (device thread): reports it and starts the next one. */
    private void complete(Operation op, ErrorInfo result, byte[] value) {
        BLEOnCharacteristicListener l;
        synchronized (this) {
            // A second completion of the same op finds current changed and returns. Examples are a
            // timeout after the callback, or a late callback after the timeout.
            if (current != op) {
                return;
            }
            current = null;
            l = characteristicListener;
        }
        handler.removeCallbacks(op.timeout);
        if (result.isSuccess()) {
            // Only characteristics used with success are saved, so BLEServiceChecker holds them
            // when onServicesReady asks whether the saved services are present.
            serviceChecker.saveCharacteristic(op.characteristic);
            if (op.type == Operation.NOTIFY) {
                for (BLEDescriptor d : op.characteristic.getBleDescriptor(
                        new UUID[]{BLEUuids.Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION})) {
                    serviceChecker.saveDescriptor(d);
                }
            }
        }
        // The listener runs on the device thread and outside the monitor, so it may call back into
        // this object, e.g. to enqueue the next request.
        if (l != null) {
            switch (op.type) {
                case Operation.READ:
                    l.onCharacteristicRead(this, op.characteristic, value, result);
                    break;
                case Operation.WRITE:
                    l.onCharacteristicWrite(this, op.characteristic, op.value, result);
                    break;
                default:
                    l.onNotificationSet(this, op.characteristic, op.enable, result);
                    break;
            }
        }
        // Called only after the listener returns, so a request the listener queued is already
        // waiting when next polls.
        next();
    }

    private static ErrorInfo gattResult(int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            return BLEErrorCode.makeError(BLEErrorCode.RESULT_SUCCESS);
        }
        // Any other status becomes a platform error that carries the raw status.
        return BLEErrorCode.makePlatformError(status);
    }

    /** The BLECharacteristic wrapping gc, among the discovered services. */
    private synchronized BLECharacteristic wrap(BluetoothGattCharacteristic gc) {
        // Matches by identity with the platform object. A characteristic that belongs to none of
        // the current services gives null, e.g. after a rediscovery or a disconnect has replaced
        // the list.
        for (BLEService s : services) {
            for (BLECharacteristic c : s.getBleCharacteristics(null)) {
                if (c.getBluetoothGattCharacteristic() == gc) {
                    return c;
                }
            }
        }
        return null;
    }

    private void onDisconnected(ErrorInfo reason) {
        BLEOnConnectionStateChangeListener l;
        List<Operation> dropped = new ArrayList<>();
        synchronized (this) {
            // Runs once per connection; a second call, e.g. the platform's DISCONNECTED after a
            // local finish, finds DISCONNECTED and returns.
            if (state == STATE_DISCONNECTED) {
                return;
            }
            // close releases the GATT client, and the platform sends no more callbacks for it
            // afterwards.
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
            state = STATE_DISCONNECTED;
            linked = false;
            // A new list, so arrays already returned by getServices keep their elements.
            services = new ArrayList<>();
            if (current != null) {
                dropped.add(current);
            }
            dropped.addAll(queue);
            queue.clear();
            l = connectionListener;
        }
        // Each dropped operation is made current in turn so complete accepts it and reports
        // RESULT_DISCONNECTED. A request the listener tries to queue meanwhile is refused, since
        // the state is already DISCONNECTED.
        for (Operation op : dropped) {
            synchronized (this) {
                current = op;
            }
            complete(op, BLEErrorCode.makeError(BLEErrorCode.RESULT_DISCONNECTED), null);
        }
        // The connection listener hears of the end only after every operation has been reported.
        if (l != null) {
            l.onConnectionStateChange(this, STATE_DISCONNECTED, reason);
        }
    }

    private void onServicesReady(BluetoothGatt g, int status) {
        BLEOnConnectionStateChangeListener l;
        synchronized (this) {
            // Ignores results for an older GATT or arriving after the attempt has left CONNECTING,
            // e.g. a discovery that ends after a disconnect.
            if (g != gatt || state != STATE_CONNECTING) {
                return;
            }
            // A failed discovery ends the connection; the DISCONNECTED event that follows then
            // reports RESULT_SUCCESS, because the state is DISCONNECTING.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                state = STATE_DISCONNECTING;
                g.disconnect();
                return;
            }
            List<BLEService> found = new ArrayList<>();
            for (BluetoothGattService s : g.getServices()) {
                found.add(new BLEService(s));
            }
            // On the second pass rediscovered is already set, so the services are accepted even if
            // saved ones are still missing.
            if (!serviceChecker.checkServicesSaved(found) && !rediscovered) {
                // Saved services missing: the cached table is stale; refresh it and look again.
                BleLogger.warn(TAG, DebugLog.eLogKind.M, "saved services not found, discovering again");
                rediscovered = true;
                // The saved record is cleared too, so later checks compare only against what is
                // saved from now on.
                serviceChecker.clear();
                refreshCache(g);
                // If the new discovery cannot start, the first result is used as it is.
                if (g.discoverServices()) {
                    return;
                }
            }
            // The services are published before CONNECTED is set, so a request made from the
            // listener finds them.
            services = found;
            state = STATE_CONNECTED;
            l = connectionListener;
        }
        if (l != null) {
            l.onConnectionStateChange(this, STATE_CONNECTED, BLEErrorCode.makeError(BLEErrorCode.RESULT_SUCCESS));
        }
    }

    /** BluetoothGatt.refresh() clears the platform's service cache; it is not public API. */
    private static void refreshCache(BluetoothGatt g) {
        try {
            // Called by reflection; any failure is logged, and discovery goes on with the cache as
            // it was.
            g.getClass().getMethod("refresh").invoke(g);
        } catch (ReflectiveOperationException | RuntimeException e) {
            BleLogger.warn(TAG, DebugLog.eLogKind.M, "refresh not available:", e.getMessage());
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            BleLogger.log(TAG, DebugLog.eLogKind.M, getAddress(), "status:", status, "newState:", newState);
            // Reposted to the device thread so that state changes run in order with queue work and
            // discovery results.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        boolean ok;
                        synchronized (BLEDevice.this) {
                            // Events for an older GATT, e.g. one closed after a finished
                            // disconnect, neither set linked nor start discovery.
                            linked = (g == gatt);
                            ok = (g == gatt) && state == STATE_CONNECTING && g.discoverServices();
                        }
                        // A CONNECTED event while not CONNECTING, e.g. after disconnect was asked,
                        // ends the attempt with RESULT_FAILURE. So does a refused
                        // discoverServices.
                        if (!ok && g == gatt) {
                            onDisconnected(BLEErrorCode.makeError(BLEErrorCode.RESULT_FAILURE));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        boolean asked;
                        synchronized (BLEDevice.this) {
                            asked = (state == STATE_DISCONNECTING);
                        }
                        // The reason is success after a local disconnect; otherwise it is the raw
                        // status when the platform gave one, and RESULT_DISCONNECTED when the
                        // status was success.
                        onDisconnected(asked ? BLEErrorCode.makeError(BLEErrorCode.RESULT_SUCCESS)
                                : (status != BluetoothGatt.GATT_SUCCESS) ? gattResult(status)
                                : BLEErrorCode.makeError(BLEErrorCode.RESULT_DISCONNECTED));
                    }
                }
            });
        }

        /** On the device's handler: completes the current operation if it is of this type. */
        private void completeCurrent(final int type, final int status, final byte[] value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Read without the monitor: current is only set on this thread.
                    Operation op = current;
                    // A callback of a different type than the running operation is ignored, so it
                    // cannot end an unrelated request.
                    if (op != null && op.type == type) {
                        complete(op, gattResult(status), value);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServicesReady(g, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            // The value is copied at once on the callback thread, because the characteristic's
            // value can change before the handler runs.
            final byte[] value = characteristic.getValue() != null ? characteristic.getValue().clone() : null;
            completeCurrent(Operation.READ, status, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            completeCurrent(Operation.WRITE, status, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            // Every descriptor write is taken as the NOTIFY operation's CCCD write, since no other
            // descriptor is written here.
            completeCurrent(Operation.NOTIFY, status, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue() != null ? characteristic.getValue().clone() : null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A notification is passed on only for a characteristic of the discovered
                    // services while a listener is set; otherwise it is dropped.
                    BLECharacteristic c = wrap(characteristic);
                    BLEOnCharacteristicListener l;
                    synchronized (BLEDevice.this) {
                        l = characteristicListener;
                    }
                    if (c != null && l != null) {
                        l.onCharacteristicChanged(BLEDevice.this, c, value);
                    }
                }
            });
        }
    };

    @Override
    public String toString() {
        return TAG + "(" + getAddress() + ", " + localName + ")";
    }
}
