// Stand-in for the Bluetooth stack's side of the phone's GATT server: Robolectric's
// ShadowBluetoothGattServer does not send notifications, so this shadow hands a notified value to the
// StandInPeripheral of the target address and remembers which server hosts which service.
// Use with @Config(shadows = StandInGattServerShadow.class).
package standin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@Implements(BluetoothGattServer.class)
public class StandInGattServerShadow extends ShadowBluetoothGattServer {
    private static final Map<UUID, BluetoothGattServer> servers = new ConcurrentHashMap<>();
    private static final Map<String, StandInPeripheral> peripherals = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothGattServer real;

    /** Lets peripheral receive what the phone's servers notify to its address. */
    public static void register(StandInPeripheral peripheral) {
        peripherals.put(peripheral.getAddress(), peripheral);
    }

    static BluetoothGattServer serverWith(UUID service) {
        return servers.get(service);
    }

    @Resetter
    public static void reset() {
        servers.clear();
        peripherals.clear();
    }

    /**
     * Always true, with no onServiceAdded callback, unlike Android, which reports the result
     * through onServiceAdded.
     */
    @Implementation
    protected boolean addService(BluetoothGattService service) {
        servers.put(service.getUuid(), real);
        hosted.put(service.getUuid(), service);
        return true;
    }

    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        return hosted.get(uuid);
    }

    private final Map<UUID, BluetoothGattService> hosted = new ConcurrentHashMap<>();

    /**
     * Ignores confirm and never calls onNotificationSent, unlike Android, which indicates when
     * confirm is true and reports each send through onNotificationSent.
     */
    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm) {
        StandInPeripheral p = peripherals.get(device.getAddress());
        if (p == null || !isConnectedToDevice(device)) {
            return false;
        }
        p.receiveFromPhone(characteristic.getValue());
        return true;
    }

    @Implementation
    protected void clearServices() {
        servers.values().removeIf(s -> s == real);
        hosted.clear();
    }
}
