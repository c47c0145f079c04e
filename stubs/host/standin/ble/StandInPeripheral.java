// Stand-in for a Bluetooth LE health device (the radio and the device itself): it advertises through
// Robolectric's ShadowBluetoothLeScanner / ScanCallback and serves its GATT services to the phone
// through ShadowBluetoothGatt (addDiscoverableService, getGattCallback, allowCharacteristicNotification).
// It can also act as a client of the phone's own GATT server (see StandInGattServerShadow).
package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * A generic peripheral: name, address, manufacturer-specific data, advertised service UUIDs, and
 * GATT services whose characteristics have read / write handlers. notify() sends a value to the
 * connected phone if it enabled notification or indication on the characteristic.
 * <pre>
 * StandInPeripheral p = new StandInPeripheral("BP-1", "00:11:22:33:44:55")
 *     .manufacturerData(0x020E, new byte[]{1, 0x08, 3, 0, 0})
 *     .advertiseService(BLEUuids.Service.BLOOD_PRESSURE);
 * p.addCharacteristic(svc, chr, PROPERTY_READ | PROPERTY_INDICATE, (dev, c) -> bytes, null);
 * p.install();      // the phone's connectGatt to this address now reaches this device
 * p.advertise(-50); // active scans (and later ones) receive the advert
 * </pre>
 * Handlers run on the device's own thread ("radio"); notify() may be called from anywhere.
 */
public class StandInPeripheral {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Answers a read: the characteristic's value now. */
    public interface ReadHandler {
        byte[] onRead(StandInPeripheral device, BluetoothGattCharacteristic characteristic);
    }

    /** Takes a written value: returns a GATT status (BluetoothGatt.GATT_SUCCESS to accept). */
    public interface WriteHandler {
        int onWrite(StandInPeripheral device, BluetoothGattCharacteristic characteristic, byte[] value);
    }

    /** Reacts to the phone setting notification / indication of a characteristic on or off. */
    public interface SubscriptionHandler {
        void onSubscription(StandInPeripheral device, UUID characteristic, boolean on);
    }

    /** Reacts to a connection change (connected true / false). */
    public interface ConnectionHandler {
        void onConnection(StandInPeripheral device, boolean connected);
    }

    private final String name;
    private final String address;
    private int companyId = -1;
    private byte[] msd = null;
    private final List<UUID> advertisedServices = new ArrayList<>();
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final Map<BluetoothGattCharacteristic, ReadHandler> readHandlers = new LinkedHashMap<>();
    private final Map<BluetoothGattCharacteristic, WriteHandler> writeHandlers = new LinkedHashMap<>();
    private final Set<BluetoothGattCharacteristic> subscribed = new HashSet<>();
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private final List<byte[]> phoneNotifications = new CopyOnWriteArrayList<>();
    private ConnectionHandler connectionHandler = null;
    private SubscriptionHandler subscriptionHandler = null;
    private final Handler radio;
    private volatile BluetoothGatt gatt = null;
    private volatile BluetoothGattCallback phone = null;
    private volatile int discoveries = 0;
    private volatile boolean refuseConnection = false;

    public StandInPeripheral(String name, String address) {
        this.name = name;
        this.address = address;
        HandlerThread t = new HandlerThread("StandIn(" + address + ")");
        t.start();
        radio = new Handler(t.getLooper());
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public StandInPeripheral manufacturerData(int companyId, byte[] data) {
        this.companyId = companyId;
        this.msd = data.clone();
        return this;
    }

    public StandInPeripheral advertiseService(UUID uuid) {
        advertisedServices.add(uuid);
        return this;
    }

    public StandInPeripheral onConnection(ConnectionHandler handler) {
        this.connectionHandler = handler;
        return this;
    }

    /** Called (on the radio) once the phone has the result of its notification setting. */
    public StandInPeripheral onSubscription(SubscriptionHandler handler) {
        this.subscriptionHandler = handler;
        return this;
    }

    /** The next connections fail (the device does not answer). */
    public void setRefuseConnection(boolean refuse) {
        refuseConnection = refuse;
    }

    /** Adds a characteristic (and its service); NOTIFY / INDICATE ones get a CCCD. */
    public BluetoothGattCharacteristic addCharacteristic(UUID service, UUID characteristic, int properties,
                                                         ReadHandler read, WriteHandler write) {
        BluetoothGattService s = services.get(service);
        if (s == null) {
            s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.put(service, s);
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        // The shadow answers a read only for a characteristic holding a value.
        c.setValue(new byte[0]);
        s.addCharacteristic(c);
        if (read != null) {
            readHandlers.put(c, read);
        }
        if (write != null) {
            writeHandlers.put(c, write);
        }
        return c;
    }

    /** Drops a service (e.g. after a firmware change): the next discovery no longer finds it. */
    public void removeService(UUID service) {
        BluetoothGattService s = services.remove(service);
        BluetoothGatt g = gatt;
        if (s != null && g != null) {
            shadowOf(g).removeDiscoverableService(s);
        }
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattService s = services.get(service);
        return (s == null) ? null : s.getCharacteristic(characteristic);
    }

    // ------------------------------------------------------------------ advertising

    /** The advertisement: flags, service UUIDs, complete local name, manufacturer data. */
    public byte[] advertisementBytes() {
        // Nothing caps the length here, unlike a real legacy BLE advertisement, whose data is
        // limited to 31 bytes; a 128-bit service UUID takes 18 of them, so a long name or
        // manufacturer data can push this past the limit.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        for (UUID u : advertisedServices) {
            long msb = u.getMostSignificantBits();
            boolean sig = u.getLeastSignificantBits() == 0x800000805f9b34fbL && (msb & 0xFFFFFFFFL) == 0x1000L
                    && (msb >>> 48) == 0;
            if (sig) {
                int v = (int) (msb >>> 32) & 0xFFFF;
                out.write(3);
                out.write(0x03);
                out.write(v & 0xFF);
                out.write(v >> 8);
            } else {
                out.write(17);
                out.write(0x07);
                long lsb = u.getLeastSignificantBits();
                for (int i = 0; i < 8; i++) {
                    out.write((int) (lsb >>> (8 * i)) & 0xFF);
                }
                for (int i = 0; i < 8; i++) {
                    out.write((int) (msb >>> (8 * i)) & 0xFF);
                }
            }
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        if (msd != null) {
            out.write(msd.length + 3);
            out.write(0xFF);
            out.write(companyId & 0xFF);
            out.write((companyId >> 8) & 0xFF);
            out.write(msd, 0, msd.length);
        }
        return out.toByteArray();
    }

    private static BluetoothAdapter adapter() {
        Context c = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BluetoothDevice device() {
        return adapter().getRemoteDevice(address);
    }

    /** Sends one advertisement: active scans whose filters match receive it; later scans find it too. */
    public void advertise(int rssi) {
        ScanResult r = new ScanResult(device(), ScanRecord.parseFromBytes(advertisementBytes()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        scanner.addScanResult(r);
        for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback cb = p.scanCallback();
            if (cb == null) {
                continue;
            }
            boolean match = p.scanFilters().isEmpty();
            for (ScanFilter f : p.scanFilters()) {
                match |= f.matches(r);
            }
            if (match) {
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        }
    }

    // ------------------------------------------------------------------ GATT (device side)

    /** From now on the phone's connectGatt to this address reaches this device. */
    public StandInPeripheral install() {
        shadowOf(device()).setGattConnectionInterceptor(g -> {
            ShadowBluetoothGatt sg = shadowOf(g);
            gatt = g;
            phone = sg.getGattCallback();
            subscribed.clear();
            sg.setGattCallback(new Relay());
            for (BluetoothGattService s : services.values()) {
                sg.addDiscoverableService(s);
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    if (c.getDescriptor(CCCD) != null) {
                        sg.allowCharacteristicNotification(c);
                    }
                }
            }
            radio.post(() -> {
                if (refuseConnection) {
                    phone.onConnectionStateChange(g, 133 /* GATT_ERROR */, BluetoothGatt.STATE_DISCONNECTED);
                    return;
                }
                sg.notifyConnection(address);
                if (connectionHandler != null) {
                    connectionHandler.onConnection(this, true);
                }
            });
        });
        return this;
    }

    /** The device ends the link. */
    public void disconnectFromDevice() {
        BluetoothGatt g = gatt;
        if (g != null) {
            radio.post(() -> shadowOf(g).notifyDisconnection(address));
        }
    }

    public boolean isConnected() {
        BluetoothGatt g = gatt;
        return g != null && shadowOf(g).isConnected();
    }

    /** Whether the phone enabled notification / indication of the characteristic. */
    public boolean isSubscribed(UUID characteristic) {
        synchronized (subscribed) {
            for (BluetoothGattCharacteristic c : subscribed) {
                if (c.getUuid().equals(characteristic)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sends value as a notification / indication; false if the phone did not subscribe. */
    public boolean notify(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = getCharacteristic(service, characteristic);
        BluetoothGatt g = gatt;
        boolean on;
        synchronized (subscribed) {
            on = c != null && subscribed.contains(c);
        }
        if (!on || g == null) {
            return false;
        }
        byte[] v = value.clone();
        radio.post(() -> {
            c.setValue(v);
            phone.onCharacteristicChanged(g, c);
        });
        return true;
    }

    /** Values the phone wrote to this device's characteristics, in order. */
    public List<byte[]> writtenValues() {
        return written;
    }

    /** How many service discoveries the phone made on this device. */
    public int discoveryCount() {
        return discoveries;
    }

    /** Sits between the shadow and the phone's callback: the device answers reads, writes, CCCD writes. */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && connectionHandler != null) {
                connectionHandler.onConnection(StandInPeripheral.this, false);
            }
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            discoveries++;
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            ReadHandler h = readHandlers.get(c);
            radio.post(() -> {
                byte[] v = (h != null) ? h.onRead(StandInPeripheral.this, c) : value;
                c.setValue(v);
                phone.onCharacteristicRead(g, c, v, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue() == null ? new byte[0] : c.getValue().clone();
            written.add(v);
            WriteHandler h = writeHandlers.get(c);
            // the phone gets the write's result before what the handler notifies in answer
            radio.post(() -> phone.onCharacteristicWrite(g, c,
                    (h != null) ? h.onWrite(StandInPeripheral.this, c, v) : status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean on = false;
            if (CCCD.equals(d.getUuid())) {
                byte[] v = d.getValue();
                on = v != null && v.length > 0 && (v[0] & 0x03) != 0;
                synchronized (subscribed) {
                    if (on) {
                        subscribed.add(d.getCharacteristic());
                    } else {
                        subscribed.remove(d.getCharacteristic());
                    }
                }
            }
            boolean enabled = on;
            radio.post(() -> {
                phone.onDescriptorWrite(g, d, status);
                if (subscriptionHandler != null && CCCD.equals(d.getUuid())) {
                    subscriptionHandler.onSubscription(StandInPeripheral.this, d.getCharacteristic().getUuid(), enabled);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            phone.onMtuChanged(g, mtu, status);
        }
    }

    // ------------------------------------------------------------------ client of the phone's GATT server

    private BluetoothGattServer phoneServer(UUID service) {
        BluetoothGattServer s = StandInGattServerShadow.serverWith(service);
        if (s == null) {
            throw new IllegalStateException("the phone serves no " + service);
        }
        return s;
    }

    /** Connects to the phone's GATT server that hosts service. */
    public void connectToPhone(UUID service) {
        shadowOf(phoneServer(service)).notifyConnection(device());
    }

    /** Reads a characteristic of the phone's GATT server; returns the phone's response. */
    public byte[] readFromPhone(UUID service, UUID characteristic) {
        BluetoothGattServer s = phoneServer(service);
        shadowOf(s).clearResponses();
        BluetoothGattServerCallback cb = shadowOf(s).getGattServerCallback();
        cb.onCharacteristicReadRequest(device(), 1, 0, s.getService(service).getCharacteristic(characteristic));
        List<byte[]> r = shadowOf(s).getResponses();
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    /** Enables notification on a characteristic of the phone's GATT server (writes its CCCD). */
    public void subscribeToPhone(UUID service, UUID characteristic) {
        BluetoothGattServer s = phoneServer(service);
        BluetoothGattDescriptor d = s.getService(service).getCharacteristic(characteristic).getDescriptor(CCCD);
        shadowOf(s).getGattServerCallback().onDescriptorWriteRequest(device(), 2, d, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Reads the CCCD of a characteristic of the phone's GATT server; returns the phone's response. */
    public byte[] readCccdFromPhone(UUID service, UUID characteristic) {
        BluetoothGattServer s = phoneServer(service);
        shadowOf(s).clearResponses();
        BluetoothGattDescriptor d = s.getService(service).getCharacteristic(characteristic).getDescriptor(CCCD);
        shadowOf(s).getGattServerCallback().onDescriptorReadRequest(device(), 3, 0, d);
        List<byte[]> r = shadowOf(s).getResponses();
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    /** Values the phone's GATT server notified to this device. */
    public List<byte[]> notificationsFromPhone() {
        return phoneNotifications;
    }

    void receiveFromPhone(byte[] value) {
        phoneNotifications.add(value == null ? new byte[0] : Arrays.copyOf(value, value.length));
    }
}
