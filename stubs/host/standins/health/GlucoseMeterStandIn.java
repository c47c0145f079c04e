// Stand-in for a Bluetooth glucose meter (Glucose service): stored records with sequence numbers,
// each a Glucose Measurement (concentration in kg/L) with its Glucose Measurement Context (meal),
// served through the Record Access Control Point: "report number of stored records" (opcode 4)
// and "report stored records" (opcode 1), all or those >= a sequence number.
package standins.health;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;

public class GlucoseMeterStandIn extends HealthDeviceStandIn {
    public static final class Record {
        final int sequence, mgPerDl, meal;
        final String date;

        public Record(int sequence, int mgPerDl, int meal, String date) {
            this.sequence = sequence; this.mgPerDl = mgPerDl; this.meal = meal; this.date = date;
        }
    }

    private static final UUID RACP = BLEUuids.Characteristic.RECORD_ACCESS_CONTROL_POINT;
    public final List<Record> records = new CopyOnWriteArrayList<>();

    public GlucoseMeterStandIn(String name, String address, Record... stored) {
        super(name, address, BLEUuids.Service.GLUCOSE, BLEUuids.Service.GLUCOSE);
        for (Record r : stored) {
            records.add(r);
        }
        characteristic(BLEUuids.Characteristic.GLUCOSE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(BLEUuids.Characteristic.GLUCOSE_MEASUREMENT_CONTEXT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(BLEUuids.Characteristic.GLUCOSE_FEATURE, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(RACP, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    @Override
    int[] sequenceNumbers() {
        int last = 0;
        for (Record r : records) {
            last = Math.max(last, r.sequence);
        }
        return new int[]{last};
    }

    private List<Record> select(byte[] cmd) {
        List<Record> out = new ArrayList<>();
        int from = 0;
        if (cmd.length >= 5 && cmd[1] == 3 && cmd[2] == 1) {
            from = (cmd[3] & 0xFF) | ((cmd[4] & 0xFF) << 8);
        } else if (cmd[1] != 1) {
            return null;
        }
        for (Record r : records) {
            if (r.sequence >= from) {
                out.add(r);
            }
        }
        return out;
    }

    @Override
    protected byte[] onRead(UUID characteristic) {
        // Any read gives two zero bytes, whatever the characteristic, so the Glucose Feature
        // always reports that no features are supported, unlike a real meter, which reports its
        // own.
        return new byte[]{0x00, 0x00};
    }

    @Override
    boolean onWrite(UUID characteristic, byte[] cmd) {
        if (!characteristic.equals(RACP) || cmd.length < 2) {
            return false;
        }
        List<Record> selected = select(cmd);
        if (selected == null) {
            send(RACP, new byte[]{6, 0, cmd[0], 4});
            return true;
        }
        if (cmd[0] == 4) {
            send(RACP, new byte[]{5, 0, (byte) selected.size(), (byte) (selected.size() >> 8)});
        } else if (cmd[0] == 1) {
            for (Record r : selected) {
                byte[] seq = {(byte) r.sequence, (byte) (r.sequence >> 8)};
                // flags: concentration + type/location present (kg/L), context follows
                send(BLEUuids.Characteristic.GLUCOSE_MEASUREMENT,
                        concat(new byte[]{0x12}, seq, dateTime(r.date), sfloat(r.mgPerDl, -5), new byte[]{0x11}));
                send(BLEUuids.Characteristic.GLUCOSE_MEASUREMENT_CONTEXT, concat(new byte[]{0x02}, seq, new byte[]{(byte) r.meal}));
            }
            send(RACP, new byte[]{6, 0, 1, (byte) (selected.isEmpty() ? 6 : 1)});
        } else {
            send(RACP, new byte[]{6, 0, cmd[0], 2});
        }
        return true;
    }
}
