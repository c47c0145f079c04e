/*
 * Runs up to two Android BLE GATT servers. One offers a time characteristic that answers every
 * read with the phone's local clock. The other offers a notify-only alert characteristic with a
 * client configuration descriptor. startServices builds each requested service from a bitmask,
 * opens a separate server for it through startGattServer and stores it in ctsGattServer or
 * cansGattServer under that server's own lock; the callbacks take the same lock before calling
 * sendResponse. A notification-enable write on the alert descriptor adds the client to
 * notifyingDevices, and findCharacteristic looks up characteristics on the alert server only.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.format.Time;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugObject;

public final class BleGattServerManager {

    private DebugObject debugObject = new DebugObject();

    //============================================================================================
    /* インスタンス変数 */
    // BLE GATTサーバー処理用
    /*package*/ Context context = null;
    // BLE GATTサーバー処理用（Current Time Service）
    /*package*/ BluetoothGattServer ctsGattServer = null;
    /*package*/ Object ctsLock = new Object();
    // BLE GATTサーバー処理用（Custom Alert Notification Service）
    /*package*/ BluetoothGattServer cansGattServer = null;
    /*package*/ Object cansLock = new Object();
    // Custom Alert Notification通知を行うデバイスリスト
    /*package*/ Set<BluetoothDevice> notifyingDevices = new HashSet<BluetoothDevice>();

    // 要求カウンタ（デバッグ用）
    int ctsRequestCount = 0;
    int cansRequestCount = 0;
    /**
     * ctsAddedCount and cansAddedCount go up in onServiceAdded whatever the status is, while the
     * request counters go up only when startServices builds a service. Comparing the two shows how
     * many additions the stack reported back.
     */
    int ctsAddedCount = 0;
    int cansAddedCount = 0;


    //============================================================================================
    // BLE Gattサーバーコールバック (Current Time Service用)
    private final BluetoothGattServerCallback ctsCallback = new BluetoothGattServerCallback() {

        // Answers every read on this server with the same 10-byte clock snapshot, whatever
        // characteristic UUID is asked for. The value is built fresh on each request rather than
        // stored on the characteristic.
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device,
                                                int requestId,
                                                int offset,
                                                BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

            // log出力
            BleLogger.log("bluetoothGattServerCallbackCTS", DebugLog.eLogKind.M, device.getAddress(), ",", requestId, ",", offset, ",", characteristic.getUuid());

            // 時刻設定
            Time time = new Time();
            time.setToNow();
            byte[] response = new byte[10];
            // The year is split low byte first: a year value of 515 gives byte 0 = 515 % 256 = 3
            // and byte 1 = 515 / 256 = 2.
            response[0] = (byte)(time.year % 256);
            response[1] = (byte)(time.year / 256);
            // Time.month counts from 0, so adding 1 sends January as 1 and December as 12.
            response[2] = (byte)(time.month + 1);
            response[3] = (byte)time.monthDay;
            response[4] = (byte)time.hour;
            response[5] = (byte)time.minute;
            response[6] = (byte)time.second;
            // Time.weekDay counts Sunday as 0. The remap below turns Sunday into 7, so the values
            // sent run from Monday 1 to Sunday 7.
            response[7] = (byte)time.weekDay;
            if (response[7] == 0) {
                response[7] = 7;
            }
            // The last two bytes are fixed at zero on every read.
            response[8] = 0;
            response[9] = 0;

            // 時刻をレスポンス
            BleLogger.log("bluetoothGattServerCallbackCTS", DebugLog.eLogKind.M, "response:", response);

            //Responseを返す
            synchronized (ctsLock) {
                // Holding ctsLock keeps this read from using ctsGattServer while startServices is
                // still assigning it. A false return is only logged, and no retry is made.
                if (!ctsGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, response)) {
                    BleLogger.logError("bluetoothGattServerCallbackCTS", DebugLog.eLogKind.M, "sendResponse failed");
                }
            }
        }

        // Writes are only logged: no response is sent here, whatever responseNeeded says, and
        // value is not stored.
        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device,
                                                 int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite,
                                                 boolean responseNeeded,
                                                 int offset,
                                                 byte[] value)
        {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

            // log出力
            BleLogger.log("bluetoothGattServerCallbackCTS", DebugLog.eLogKind.M, device.getAddress(), ",", characteristic.getUuid(), ",", Arrays.toString(value));
        }

        // Connection changes on this server are ignored beyond the base class call.
        @Override
        public void onConnectionStateChange(BluetoothDevice device,
                                            int status,
                                            int newState)
        {
            super.onConnectionStateChange(device, status, newState);

            // ここでは何もしない。
        }

        // Only logged, with no sendResponse. startServices adds no descriptor to the time
        // characteristic.
        @Override
        public void onDescriptorReadRequest(BluetoothDevice device,
                                            int requestId,
                                            int offset,
                                            BluetoothGattDescriptor descriptor)
        {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);

            // log出力
            BleLogger.log("bluetoothGattServerCallbackCTS", DebugLog.eLogKind.M, device.getAddress(), ",", requestId, ",", offset, ",", descriptor.getUuid());
        }

        // Only logged, like the other write paths of this server.
        @SuppressWarnings("deprecation")
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device,
                                             int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite,
                                             boolean responseNeeded,
                                             int offset,
                                             byte[] value)
        {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

            // log出力
            BleLogger.log("bluetoothGattServerCallbackCTS", DebugLog.eLogKind.M, device.getAddress(), ",", descriptor.getUuid());
        }

        // Queued-write execution is only logged.
        @SuppressWarnings("deprecation")
        @Override
        public void onExecuteWrite(BluetoothDevice device,
                                   int requestId,
                                   boolean execute) {
            super.onExecuteWrite(device, requestId, execute);

            // log出力
            BleLogger.log("bluetoothGattServerCallbackCTS", DebugLog.eLogKind.M, device.getAddress(), ",", requestId, ",", true);
        }

        // The new MTU is logged and not stored, so the 10-byte response is not resized for it.
        @Override
        public void onMtuChanged(BluetoothDevice device,
                                 int mtu)
        {
            super.onMtuChanged(device, mtu);

            // log出力
            BleLogger.log("bluetoothGattServerCallbackCTS", DebugLog.eLogKind.M, device.getAddress(), ",", mtu);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device,
                                       int status)
        {
            super.onNotificationSent(device, status);

            // log出力
            BleLogger.log("bluetoothGattServerCallbackCTS", DebugLog.eLogKind.M, device.getAddress(), ",", status);
        }

        // Runs once for each service the stack reports as added on this server, whether or not
        // status shows success.
        @Override
        public void onServiceAdded(int status,
                                   BluetoothGattService service)
        {
            super.onServiceAdded(status, service);

            // カウント
            ctsAddedCount++;
            // log出力
            BleLogger.log("bluetoothGattServerCallbackCTS", DebugLog.eLogKind.M, service.getUuid(), ",", status);
        }
    };


    //============================================================================================
    // BLE Gattサーバーコールバック (Custom Alert Notification Service用)
    private final BluetoothGattServerCallback cansCallback = new BluetoothGattServerCallback() {

        // Connect and disconnect are only logged. notifyingDevices is not changed here.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);

            // log出力
            BleLogger.log("bluetoothGattServerCallbackCANS", DebugLog.eLogKind.M, device, ",", status, ",", newState);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device,
                                            int requestId,
                                            int offset,
                                            BluetoothGattDescriptor descriptor)
        {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);

            // log出力
            BleLogger.log("bluetoothGattServerCallbackCANS", DebugLog.eLogKind.M, device.getAddress(), ",", requestId, ",", offset, ",", descriptor.getUuid());
            // Replies with whatever value the shared descriptor object holds at the time. That
            // value is set by the write handler below.
            synchronized (cansLock) {
                if (!cansGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue())) {
                    BleLogger.logError("bluetoothGattServerCallbackCANS", DebugLog.eLogKind.M, "sendResponse failed");
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device,
                                             int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite,
                                             boolean responseNeeded,
                                             int offset,
                                             byte[] value)
        {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

            // log出力
            BleLogger.log("bluetoothGattServerCallbackCANS", DebugLog.eLogKind.M, device.getAddress(), ",", descriptor.getUuid());
            // Only a value exactly equal to the library's notification-enable constant adds the
            // device. Any other value, including a disable value, leaves the set unchanged. Since
            // the set is a HashSet, a repeated enable from the same device adds nothing.
            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                // Notification開始通知
                synchronized (notifyingDevices) {
                    // notifyingDevices is guarded by its own monitor rather than cansLock, so code
                    // outside this callback thread can read it while writes arrive.
                    notifyingDevices.add(device);
                }
            }
            // The descriptor is one object shared by all clients, so the last writer's value is
            // what every later read at the read handler returns.
            descriptor.setValue(value);
            if (responseNeeded) {
                synchronized (cansLock) {
                    // Echoes the written bytes back with success. When responseNeeded is false,
                    // nothing is sent.
                    if (!cansGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)) {
                        BleLogger.logError("bluetoothGattServerCallbackCANS", DebugLog.eLogKind.M, "sendResponse failed");
                    }
                }
            }
        }

        // Delivery results for notifications are only logged. No retry or queueing depends on
        // status.
        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);

            // log出力
            BleLogger.log("bluetoothGattServerCallbackCANS", DebugLog.eLogKind.M, device.getAddress(), ",", status);
        }

        // Counted for the same reason as the time server's onServiceAdded, regardless of status.
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);

            // カウント
            cansAddedCount++;
            // log出力
            BleLogger.log("bluetoothGattServerCallbackCANS", DebugLog.eLogKind.M, service.getUuid(), ",", status);
        }
    };


    //============================================================================================
    /**
     * コンストラクタ
     */
    protected BleGattServerManager(Context context) {
        // The context is kept only to fetch BluetoothManager, both when opening servers and when
        // disconnecting devices in stopGattServer.
        this.context = context;
    }


    //--------------------------------------------------------------------------------------------
    /**
     * BLE GATTサーバ開始処理（共通部）
     */
    private BluetoothGattServer startGattServer(BluetoothGattService gattService,
                                                BluetoothGattServerCallback gattServerCallback)
    {
        // Every early return gives null, so the caller's field stays null and a later
        // startServices call with the same bit tries again.
        BluetoothGattServer gattServer = null;

        // BluetoothGattServiceを確認
        if (gattService == null) {
            // A null service reaches here when startServices failed to attach a characteristic or
            // descriptor.
            BleLogger.logError("BLEGattServer", DebugLog.eLogKind.M, "BluetoothGattService is null");
            return null;
        }

        // BluetoothGattServerCallbackを確認
        if (gattServerCallback == null) {
            BleLogger.logError("BLEGattServer", DebugLog.eLogKind.M, "BluetoothGattServerCallback is null");
            return null;
        }

        // GATTサーバーを取得
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            BleLogger.logError("BLEGattServer", DebugLog.eLogKind.M, "BluetoothManager is null");
            return null;
        }
        // The callback is registered at this point. Its onServiceAdded can therefore run before
        // startServices stores the result, which is harmless because those handlers do not read
        // the server fields.
        gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
        if (gattServer == null) {
            BleLogger.logError("BLEGattServer", DebugLog.eLogKind.M, "BluetoothManager.openGattServer failed");
            return null;
        }

        // サービスを設定
        try {
            // An addService failure closes the server and returns null. An exception from
            // addService is only logged, and the opened server is still returned.
            if (!gattServer.addService(gattService)) {
                BleLogger.logError("BLEGattServer", DebugLog.eLogKind.M, "BluetoothGattServer.addService failed");
                gattServer.close();
                return null;
            }
        } catch (Exception ex) {
            BleLogger.logException("BLEGattServer", DebugLog.eLogKind.M, ex, ex.getMessage());
        }

        return gattServer;
    }

    //--------------------------------------------------------------------------------------------
    /**
     * キャラクタリスティックを検索（Notification/Indications要求対象の取得）
     */
    /*package*/ final BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        // Searches only cansGattServer, never the time server. It returns null when that server is
        // stopped, when no service matches serviceUuid, or when the service has no matching
        // characteristic.
        BluetoothGattCharacteristic result = null;
        BluetoothGattService gattService = null;

        synchronized (cansLock) {
            // GATTサーバーが開始されていない
            if (cansGattServer == null) {
                BleLogger.logError("BLEGattServer", DebugLog.eLogKind.M, "GattServer is stopped");
                return null;
            }

            // serviceUuidに一致するサービスを取得する
            gattService = cansGattServer.getService(serviceUuid);
        }

        if (gattService != null) {
            // characteristicUuidに一致するキャラクタリスティックを取得する
            result = gattService.getCharacteristic(characteristicUuid);
        }

        return result;
    }

    //--------------------------------------------------------------------------------------------
    /**
     * BLE GATTサーバ停止処理
     * @return 常にnull
     */
    /*package*/ final BluetoothGattServer stopGattServer(BluetoothGattServer gattServer) {

        // Takes neither ctsLock nor cansLock and does not clear either field itself. The null
        // return lets a caller write field = stopGattServer(field) in one step.
        if (gattServer != null) {
            if (gattServer != null) {
                // 接続中の全てのデバイスを切断する
                BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    BleLogger.logError("BLEGattServer", DebugLog.eLogKind.M, "bluetoothManager is null");
                } else {
                    // Devices are listed by GATT server profile from BluetoothManager, not from
                    // this server object, and each one listed is asked to disconnect.
                    List<BluetoothDevice> deviceList = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
                    for (BluetoothDevice device : deviceList) {
                        gattServer.cancelConnection(device);
                    }
                }
            }

            // サービス削除
            try {
                // Services are cleared before close. A NullPointerException from either call is
                // logged and swallowed, so the method still returns null.
                gattServer.clearServices();
                gattServer.close();
            } catch (NullPointerException ex) {
                BleLogger.logThrowable("BLEGattServer", DebugLog.eLogKind.M, ex, ex.getMessage());
            }
        }

        return null;
    }

    //--------------------------------------------------------------------------------------------
    /**
     * BLE GATTサーバ開始処理
     * @param targetGattServices 開始するサービスのビット（0x01: Current Time Service, 0x02: Custom Alert Notification Service）
     * @return 常にtrue
     */
    /*package*/ protected final boolean startServices(int targetGattServices) {
        // Bit 0x01 asks for the time server and bit 0x02 for the alert server. A value of 3 starts
        // both, 1 only the time server and 0 neither. A server whose field is already non-null is
        // left as it is, and its request counter does not move.
        BluetoothGattService service = null;
        BluetoothGattCharacteristic characteristic = null;
        BluetoothGattDescriptor descriptor = null;

        // GATTサーバ(Current Time Service)
        synchronized (ctsLock) {
            // Checking the field inside ctsLock stops two concurrent calls from both opening a
            // time server.
            if (ctsGattServer == null) {
                if ((targetGattServices & 1) != 0) {
                    ctsRequestCount++;

                    BluetoothGattService gattService = null;
                    gattService = new BluetoothGattService(BLEUuids.Service.CURRENT_TIME,
                            BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    characteristic = new BluetoothGattCharacteristic(BLEUuids.Characteristic.CURRENT_TIME,
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                    // On failure the service is dropped to null, so startGattServer logs it and
                    // returns null, leaving ctsGattServer null.
                    if (!gattService.addCharacteristic(characteristic)) {
                        BleLogger.logError("BLEGattServer", DebugLog.eLogKind.M, "BluetoothGattService.addCharacteristic failed");
                        gattService = null;
                    }

                    // GATTサーバーを開始
                    ctsGattServer = startGattServer(gattService, ctsCallback);
                }
            }
        }

        // GATTサーバ(Custom Alert Notification Service)
        synchronized (cansLock) {
            // The alert server is handled the same way under cansLock, independently of whether
            // the time server started.
            if (cansGattServer == null) {
                if ((targetGattServices & 2) != 0) {
                    cansRequestCount++;

                    // サービスを作成
                    service = new BluetoothGattService(BLEUuids.Service.IXDADEX_CUSTOM_ALERT_NOTIFICATION,
                            BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    // Characteristicを作成
                    // キャラクタリスティックのDescriptorを作成
                    descriptor = new BluetoothGattDescriptor(BLEUuids.Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                    // キャラクタリスティックを作成
                    characteristic = new BluetoothGattCharacteristic(BLEUuids.Characteristic.IXDADEX_CUSTOM_NEW_ALERT,
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                    // 作成したキャラクタリスティックにDescriptorを追加
                    if (!characteristic.addDescriptor(descriptor)) {
                        // Failing to attach the descriptor skips the characteristic step and
                        // passes a null service on. The server is then not opened, and
                        // cansGattServer stays null.
                        BleLogger.logError("BLEGattServer", DebugLog.eLogKind.M, "BluetoothGattCharacteristic.addDescriptor failed");
                        service = null;
                    } else {
                        // サービスにキャラクタリスティックを追加
                        if (!service.addCharacteristic(characteristic)) {
                            BleLogger.logError("BLEGattServer", DebugLog.eLogKind.M, "BluetoothGattService.addCharacteristic failed");
                            // Any failure in building the service ends in a null field rather than
                            // a server with a partial service.
                            service = null;
                        }
                    }

                    // GATTサーバーを開始
                    cansGattServer = startGattServer(service, cansCallback);

                }
            }
        }

        // Returns true even when a requested server failed to open. Success shows only as a
        // non-null ctsGattServer or cansGattServer.
        return true;
    }

}
