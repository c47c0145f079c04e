// Stand-in for the five health devices the plugin's model classes select (the configuration's
// entries 11, 12, 15, 18, 19): each is a device stand-in (standins.health) with stored readings,
// put on the air through the radio stand-in (standin.ble.StandInPeripheral) under the local name
// its configuration entry's identifier starts with, so scanning, connecting and the reading
// sessions go through the library's whole Bluetooth path.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

import standin.ble.StandInPeripheral;
import standins.health.BloodPressureMonitorStandIn;
import standins.health.BodyCompositionScaleStandIn;
import standins.health.BloodPressureMonitorStandIn.Reading;
import standins.health.GattPeripheral;

public final class PluginDevices {
    private PluginDevices() {
    }

    /** Places the five models' stand-ins, by model name, each with a few stored readings. */
    public static Map<String, StandInPeripheral> placeFiveModels() {
        Map<String, StandInPeripheral> placed = new LinkedHashMap<>();
        BodyCompositionScaleStandIn scale = new BodyCompositionScaleStandIn(new byte[] {3, 1, 4, 1, 5, 9, 2, 0x26, 0x53, 0x58, (byte) 0x97, 9, 3, 2});
        scale.addReading(1, 7235, "20250301071500");
        scale.addReading(2, 6150, "20250301080000");
        scale.addReading(4, 8800, "20250302090000");
        placed.put("Viva", place("IXD11_VVA001", "00:11:22:33:44:11", scale));
        placed.put("M4 Intelli IT", place("IXD12_M4A001", "00:11:22:33:44:12", new BloodPressureMonitorStandIn(0x07,
                new Reading(1, 128, 84, 99, 70, 0, "20250301080000"),
                new Reading(2, 141, 92, 108, 77, 0x04, "20250301081500"))));
        placed.put("M700 Intelli IT", place("IXD15_M7A001", "00:11:22:33:44:15", new BloodPressureMonitorStandIn(0x07,
                new Reading(1, 118, 76, 90, 64, 0, "20250302073000"),
                new Reading(2, 133, 88, 103, 72, 0, "20250302074500"))));
        placed.put("NightView", place("IXD18_NVA001", "00:11:22:33:44:18", new BloodPressureMonitorStandIn(0x07,
                new Reading(1, 112, 71, 85, 58, 0, "20250303020000"),
                new Reading(1, 109, 70, 83, 56, 0, "20250303040000"))));
        placed.put("Complete", place("IXD19_CPA001", "00:11:22:33:44:19", new BloodPressureMonitorStandIn(0x07,
                new Reading(1, 125, 80, 95, 66, 0, "20250304090000"))));
        return placed;
    }

    /**
     * Puts a device stand-in on the air: its characteristics answer the phone's reads and writes,
     * a subscription the phone makes reaches the device, and what the device sends is notified.
     */
    public static StandInPeripheral place(String name, String address, GattPeripheral device) {
        // The phone's Bluetooth is on.
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        StandInPeripheral radio = new StandInPeripheral(name, address);
        Map<UUID, UUID> serviceOf = new LinkedHashMap<>();
        for (BluetoothGattService s : device.getServices()) {
            radio.advertiseService(s.getUuid());
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                serviceOf.put(c.getUuid(), s.getUuid());
                radio.addCharacteristic(s.getUuid(), c.getUuid(), c.getProperties(),
                        (p, ch) -> {
                            byte[] v = device.onRead(ch.getUuid());
                            return v != null ? v : new byte[0];
                        },
                        (p, ch, value) -> !device.refusedWrites.contains(ch.getUuid()) && device.onWrite(ch.getUuid(), value)
                                ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
            }
        }
        device.setNotifier((c, value) -> radio.notify(serviceOf.get(c), c, value));
        watchSubscriptions(radio, device, serviceOf);
        radio.install();
        radio.advertise(-55);
        return radio;
    }

    /** The radio stand-in keeps the phone's subscriptions; the device hears of each change. */
    private static void watchSubscriptions(StandInPeripheral radio, GattPeripheral device, Map<UUID, UUID> serviceOf) {
        Thread t = new Thread(() -> {
            Map<UUID, Boolean> known = new LinkedHashMap<>();
            try {
                while (true) {
                    for (UUID c : serviceOf.keySet()) {
                        boolean on = radio.isSubscribed(c) && radio.isConnected();
                        if (on != known.getOrDefault(c, false)) {
                            known.put(c, on);
                            // After the phone has heard its subscription confirmed.
                            Thread.sleep(30);
                            device.onNotificationSet(c, on);
                        }
                    }
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                // The program ends.
            }
        }, "Subscriptions(" + radio.getAddress() + ")");
        t.setDaemon(true);
        t.start();
    }
}
