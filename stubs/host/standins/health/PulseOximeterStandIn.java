// Stand-in for a Bluetooth pulse oximeter with stored spot-check measurements, offering either the
// standard Pulse Oximeter service or the maker's custom one with the same characteristics: PLX
// Features (read), PLX Spot-check Measurement (indicate) and the Record Access Control Point
// ("report number of stored records" 4, "report stored records" 1, "delete stored records" 2).
// Either way it advertises the maker's pulse oximeter service, which OHQBleManager scans for.
package standins.health;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;

/**
 * Every read, whichever characteristic it targets, returns the same fixed four-byte features
 * value. The control point acts only on two-byte commands with operator 1 (all records) and
 * refuses anything else at the GATT level. Each reported record always carries a time stamp and
 * the storage status bit. The advertised sequence number is just the count of stored records, so
 * it falls back to zero after a delete.
 */
public class PulseOximeterStandIn extends HealthDeviceStandIn {
    public static final class SpotCheck {
        final int spo2, pulse;
        final String date;

        public SpotCheck(int spo2, int pulse, String date) {
            this.spo2 = spo2; this.pulse = pulse; this.date = date;
        }
    }

    public final List<SpotCheck> stored = new CopyOnWriteArrayList<>();
    private final UUID features, spotCheck, racp;

    public PulseOximeterStandIn(String name, String address, boolean custom, SpotCheck... records) {
        super(name, address, custom ? BLEUuids.Service.IXDADEX_CUSTOM_PULSE_OXIMETER : BLEUuids.Service.PULSE_OXIMETER,
                BLEUuids.Service.IXDADEX_CUSTOM_PULSE_OXIMETER);
        for (SpotCheck r : records) {
            stored.add(r);
        }
        features = custom ? BLEUuids.Characteristic.IXDADEX_CUSTOM_PLX_FEATURES : BLEUuids.Characteristic.PLX_FEATURES;
        spotCheck = custom ? BLEUuids.Characteristic.IXDADEX_CUSTOM_PLX_SPOT_CHECK_MEASUREMENT
                : BLEUuids.Characteristic.PLX_SPOT_CHECK_MEASUREMENT;
        racp = custom ? BLEUuids.Characteristic.IXDADEX_CUSTOM_RECORD_ACCESS_CONTROL_POINT
                : BLEUuids.Characteristic.RECORD_ACCESS_CONTROL_POINT;
        characteristic(features, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(spotCheck, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        characteristic(racp, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    @Override
    int[] sequenceNumbers() {
        return new int[]{stored.size()};
    }

    @Override
    protected byte[] onRead(UUID characteristic) {
        // measurement status support, measurement storage, time stamp; status support: all bits
        return new byte[]{0x0D, 0x00, (byte) 0xFF, (byte) 0xFF};
    }

    @Override
    boolean onWrite(UUID characteristic, byte[] cmd) {
        if (!characteristic.equals(racp) || cmd.length != 2 || cmd[1] != 1) {
            return false;
        }
        switch (cmd[0]) {
            case 4:
                send(racp, new byte[]{5, 0, (byte) stored.size(), (byte) (stored.size() >> 8)});
                break;
            case 1:
                for (SpotCheck r : stored) {
                    // flags: time stamp, measurement status; status bit 9: from measurement storage
                    send(spotCheck, concat(new byte[]{0x03}, sfloat(r.spo2, 0), sfloat(r.pulse, 0),
                            dateTime(r.date), new byte[]{0x00, 0x02}));
                }
                send(racp, new byte[]{6, 0, 1, (byte) (stored.isEmpty() ? 6 : 1)});
                break;
            case 2:
                stored.clear();
                send(racp, new byte[]{6, 0, 2, 1});
                break;
            default:
                send(racp, new byte[]{6, 0, cmd[0], 2});
                break;
        }
        return true;
    }
}
