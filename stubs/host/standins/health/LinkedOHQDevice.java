// Stand-in for a connected OHQBleDevice (services discovered) whose radio link reaches a
// GattPeripheral stand-in: each request is answered by the peripheral and its result, like the
// notified values, comes back through the OHQDevice listener on the main looper, one at a time.
package standins.health;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLECharacteristic;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEService;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnCharacteristicListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnConnectionStateChangeListener;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;

public class LinkedOHQDevice extends OHQDevice {
    private static final long GATT_ERROR = 0x0000000100000085L;

    private final GattPeripheral peripheral;
    private final List<BLEService> services = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OHQOnCharacteristicListener listener;

    public LinkedOHQDevice(GattPeripheral peripheral) {
        this.peripheral = peripheral;
        for (BluetoothGattService s : peripheral.getServices()) {
            services.add(new BLEService(s) { });
        }
        peripheral.setNotifier((uuid, value) -> handler.post(() -> {
            BLECharacteristic ch = find(uuid);
            if (listener != null && ch != null) {
                listener.onCharacteristicChanged(this, ch, value.clone());
            }
        }));
    }

    private BLECharacteristic find(UUID uuid) {
        for (BLEService s : services) {
            BLECharacteristic[] chs = s.getBleCharacteristics(new UUID[]{uuid});
            if (chs != null && chs.length > 0) {
                return chs[0];
            }
        }
        return null;
    }

    private static ErrorInfo ok(boolean success) {
        return success ? new ErrorInfo(0L) : new ErrorInfo(GATT_ERROR);
    }

    @Override public String getAddress() { return "00:11:22:33:44:55"; }
    @Override public String getLocalName() { return peripheral.getClass().getSimpleName(); }
    @Override public int getRssi() { return -50; }
    @Override public int getConnectionState() { return STATE_CONNECTED; }
    @Override public ErrorInfo connect(OHQOnConnectionStateChangeListener l) { return ok(true); }
    @Override public ErrorInfo disconnect() { return ok(true); }

    @Override
    public void setOnCharacteristicListener(OHQOnCharacteristicListener l) {
        listener = l;
    }

    @Override
    public BLEService[] getServices(UUID[] uuids) {
        List<BLEService> out = new ArrayList<>();
        for (BLEService s : services) {
            if (uuids == null || uuids.length == 0) {
                out.add(s);
                continue;
            }
            for (UUID u : uuids) {
                if (UUID.fromString(s.getUuid()).equals(u)) {
                    out.add(s);
                }
            }
        }
        return out.toArray(new BLEService[0]);
    }

    @Override
    public BLECharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        for (BLEService s : getServices(new UUID[]{serviceUuid})) {
            BLECharacteristic[] chs = s.getBleCharacteristics(new UUID[]{characteristicUuid});
            if (chs != null && chs.length > 0) {
                return chs[0];
            }
        }
        return null;
    }

    private static UUID uuid(BLECharacteristic ch) {
        return UUID.fromString(ch.getUuid());
    }

    @Override
    public ErrorInfo readCharacteristic(BLECharacteristic ch) {
        handler.post(() -> {
            byte[] v = peripheral.onRead(uuid(ch));
            listener.onCharacteristicRead(this, ch, v, ok(v != null));
        });
        return ok(true);
    }

    @Override
    public ErrorInfo writeCharacteristic(BLECharacteristic ch, byte[] data, int writeType) {
        handler.post(() -> {
            boolean accepted = !peripheral.refusedWrites.contains(uuid(ch)) && peripheral.onWrite(uuid(ch), data);
            listener.onCharacteristicWrite(this, ch, data, ok(accepted));
        });
        return ok(true);
    }

    @Override
    public ErrorInfo setNotification(BLECharacteristic ch, boolean enable) {
        handler.post(() -> {
            peripheral.onNotificationSet(uuid(ch), enable);
            listener.onNotificationSet(this, ch, enable, ok(true));
        });
        return ok(true);
    }
}
