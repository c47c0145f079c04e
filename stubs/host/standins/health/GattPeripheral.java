// Stand-in for the GATT server side of a Bluetooth LE health device: the services and
// characteristics it offers, and how it answers reads, writes and notification settings. The
// device stand-ins below extend it; LinkedOHQDevice carries the session's requests to it.
package standins.health;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class GattPeripheral {
    /** Where the peripheral sends notifications / indications. */
    public interface Notifier {
        void notify(UUID characteristic, byte[] value);
    }

    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final List<BluetoothGattService> services = new ArrayList<>();
    protected Notifier notifier;
    /** Characteristic writes the device refuses (GATT error), for fault paths. */
    public final List<UUID> refusedWrites = new ArrayList<>();

    protected BluetoothGattService addService(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
        }
        services.add(service);
        return service;
    }

    public List<BluetoothGattService> getServices() {
        return services;
    }

    public void setNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    protected void send(UUID characteristic, byte[] value) {
        notifier.notify(characteristic, value);
    }

    /** Value of a read, null when the characteristic cannot be read. */
    public abstract byte[] onRead(UUID characteristic);

    /** A write; false refuses it. */
    public abstract boolean onWrite(UUID characteristic, byte[] value);

    /** The client set notification / indication of a characteristic on or off. */
    public abstract void onNotificationSet(UUID characteristic, boolean enabled);

    /** Little-endian SFLOAT of a value with the given exponent (mantissa = value / 10^exp). */
    static byte[] sfloat(int mantissa, int exponent) {
        int raw = ((exponent & 0x0F) << 12) | (mantissa & 0x0FFF);
        return new byte[]{(byte) raw, (byte) (raw >> 8)};
    }

    /** SIG Date Time of "yyyyMMddHHmmss". */
    static byte[] dateTime(String d) {
        int year = Integer.parseInt(d.substring(0, 4));
        return new byte[]{(byte) year, (byte) (year >> 8), (byte) Integer.parseInt(d.substring(4, 6)),
                (byte) Integer.parseInt(d.substring(6, 8)), (byte) Integer.parseInt(d.substring(8, 10)),
                (byte) Integer.parseInt(d.substring(10, 12)), (byte) Integer.parseInt(d.substring(12, 14))};
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }
}
