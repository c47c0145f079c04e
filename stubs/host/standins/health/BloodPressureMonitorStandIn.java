// Stand-in for a Bluetooth blood pressure monitor (Blood Pressure service): it answers reads of
// the Blood Pressure Feature and, once the phone enables indication of the Blood Pressure
// Measurement, indicates every stored reading it was given, then stays quiet.
package standins.health;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;

public class BloodPressureMonitorStandIn extends HealthDeviceStandIn {
    /** One stored reading, in mmHg and beats per minute; status = measurement status bits. */
    public static final class Reading {
        final int user, systolic, diastolic, mean, pulse, status;
        final String date;

        public Reading(int user, int systolic, int diastolic, int mean, int pulse, int status, String date) {
            this.user = user; this.systolic = systolic; this.diastolic = diastolic; this.mean = mean;
            this.pulse = pulse; this.status = status; this.date = date;
        }
    }

    private final List<Reading> readings = new ArrayList<>();
    private final int feature;

    /** feature: Blood Pressure Feature bits (body movement 0x01, cuff fit 0x02, irregular pulse 0x04, ...). */
    public BloodPressureMonitorStandIn(String name, String address, int feature, Reading... stored) {
        super(name, address, BLEUuids.Service.BLOOD_PRESSURE, BLEUuids.Service.BLOOD_PRESSURE);
        this.feature = feature;
        for (Reading r : stored) {
            readings.add(r);
        }
        characteristic(BLEUuids.Characteristic.BLOOD_PRESSURE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        characteristic(BLEUuids.Characteristic.BLOOD_PRESSURE_FEATURE, BluetoothGattCharacteristic.PROPERTY_READ);
        onSubscription((d, characteristic, on) -> {
            if (on && characteristic.equals(BLEUuids.Characteristic.BLOOD_PRESSURE_MEASUREMENT)) {
                for (Reading r : readings) {
                    send(characteristic, measurement(r));
                }
            }
        });
    }

    @Override
    int[] sequenceNumbers() {
        int users = 1;
        for (Reading r : readings) {
            users = Math.max(users, r.user);
        }
        int[] seq = new int[users];
        for (Reading r : readings) {
            seq[r.user - 1]++;
        }
        return seq;
    }

    private static byte[] measurement(Reading r) {
        // flags: mmHg, time stamp, pulse rate, user ID, measurement status
        return concat(new byte[]{0x1E}, sfloat(r.systolic, 0), sfloat(r.diastolic, 0), sfloat(r.mean, 0),
                dateTime(r.date), sfloat(r.pulse, 0), new byte[]{(byte) r.user, (byte) r.status, (byte) (r.status >> 8)});
    }

    @Override
    protected byte[] onRead(UUID characteristic) {
        // The characteristic argument is ignored: any read gives the two Blood Pressure Feature
        // bytes, where a real monitor answers each characteristic with its own value.
        return new byte[]{(byte) feature, (byte) (feature >> 8)};
    }
}
