// Stand-in for what the Bluetooth LE health devices below share: a StandInPeripheral that serves one
// GATT service, answers reads and writes through onRead / onWrite, and advertises the maker's
// manufacturer-specific data as OHQBleManager's scan filters parse it: company 0x020E, data kind
// 0x01, config flag (user count - 1; time valid, not pairing), then per user the sequence number of
// its latest record (2 bytes, little-endian) and a reserved byte.
package standins.health;

import android.bluetooth.BluetoothGatt;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ble.StandInPeripheral;

/**
 * Serves every characteristic through one pair of overridable hooks: reads default to an empty
 * value and writes are refused unless a subclass overrides onWrite, and any UUID placed in
 * refusedWrites fails with status 0x85 even when the hook would accept it. The advertised sequence
 * numbers keep only their low 16 bits, and the reserved byte after each one always stays zero.
 */
public abstract class HealthDeviceStandIn extends StandInPeripheral {
    static final int COMPANY = 0x020E;
    private static final int GATT_ERROR = 0x85;

    /** Characteristic writes the device refuses (GATT error), for fault paths. */
    public final List<UUID> refusedWrites = new CopyOnWriteArrayList<>();
    private final UUID service;

    HealthDeviceStandIn(String name, String address, UUID service, UUID advertised) {
        super(name, address);
        this.service = service;
        advertiseService(advertised);
    }

    /** Adds a characteristic of the service, answered by onRead / onWrite. */
    final void characteristic(UUID characteristic, int properties) {
        addCharacteristic(service, characteristic, properties, (d, c) -> onRead(c.getUuid()),
                (d, c, v) -> !refusedWrites.contains(c.getUuid()) && onWrite(c.getUuid(), v)
                        ? BluetoothGatt.GATT_SUCCESS : GATT_ERROR);
    }

    /** Sequence number of the latest record of each user (index 0: user 1; 1 to 4 users). */
    abstract int[] sequenceNumbers();

    /** Advertises with manufacturer data made from the records stored now. */
    @Override
    public void advertise(int rssi) {
        int[] seq = sequenceNumbers();
        byte[] msd = new byte[2 + 3 * seq.length];
        msd[0] = 0x01;
        msd[1] = (byte) (seq.length - 1);
        for (int i = 0; i < seq.length; i++) {
            msd[2 + 3 * i] = (byte) seq[i];
            msd[3 + 3 * i] = (byte) (seq[i] >> 8);
        }
        manufacturerData(COMPANY, msd);
        super.advertise(rssi);
    }

    /** Value of a read. */
    protected byte[] onRead(UUID characteristic) {
        return new byte[0];
    }

    /** A write; false refuses it. */
    boolean onWrite(UUID characteristic, byte[] value) {
        return false;
    }

    /** Notifies / indicates value if the phone subscribed to the characteristic. */
    protected void send(UUID characteristic, byte[] value) {
        notify(service, characteristic, value);
    }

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
