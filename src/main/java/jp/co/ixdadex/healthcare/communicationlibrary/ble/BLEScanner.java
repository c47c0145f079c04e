/*
 * Wraps Android BLE scanning behind startScan and stopScan and forwards each advertisement to a
 * ScanResultListener as device, RSSI and raw bytes. createScanner returns NewScanner, which builds
 * one ScanCallback in its constructor; stopScan passes that same object to the platform, so it
 * stops the scan this instance started. LegacyScanner does the same through BluetoothAdapter's
 * LeScanCallback and ignores filters and scan mode. parseAdvertisement splits raw advertisement
 * bytes into length-type-data records and keeps the first manufacturer-specific data and the first
 * local name in a Bundle.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugObject;

abstract class BLEScanner {

    private static DebugObject debugObject = new DebugObject();

    static interface ScanResultListener {
        void onDeviceFound(BluetoothDevice aDevice, int rssi, byte[] advertisementData);
    }

    /**
     * Always returns a NewScanner. A null listener leaves its callback null.
     */
    synchronized static BLEScanner createScanner(final ScanResultListener listener) {
        return new NewScanner(listener);
    }

    abstract void stopScan(BluetoothAdapter anAdapter);

    abstract void startScan(BluetoothAdapter anAdapter, List<ScanFilter> scanFilter, int aScanMode);

    static final class NewScanner extends BLEScanner {
        /**
         * Null when the constructor got no listener; it is then passed to the platform as is.
         */
        private ScanCallback scanCallback = null;
        /**
         * -1 equals no mode, so the first startScan always logs the chosen mode.
         */
        private int scanMode = -1;
        private DebugObject d_self = new DebugObject();

        /**
         * The do/while(false) lets each break skip the rest of the setup.
         */
        NewScanner(final ScanResultListener listener) {
            do {
                if (!NewScanner.checkSupport()) {
                    break;   // not supported!!
                }
                if (listener != null) {
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            // checkSupport returns true, so every result is forwarded.
                            if (!NewScanner.isSupported()) {
                                return;
                            }
                            final ScanRecord record = result.getScanRecord();
                            // advData is null when the result carries no scan record, so listeners
                            // must accept null bytes.
                            byte advData[] = (record == null) ? null : record.getBytes();
                            listener.onDeviceFound(result.getDevice(), result.getRssi(), advData);
                        } // onScanResult
                    };
                }
            } while (false);
        }

        static boolean isSupported() {
            return NewScanner.checkSupport();
        }

        // 常にサポート
        private static boolean checkSupport() {
            return true;
        }

        @Override
        final void stopScan(final BluetoothAdapter anAdapter) {
            do {
                if (!NewScanner.checkSupport()) {
                    break;   // not supported!!
                }
                if (anAdapter == null) {
                    break;
                }

                final BluetoothLeScanner scanner = anAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                } else {
                    BleLogger.error("BLENewScanner", DebugLog.eLogKind.M, "bluetoothLeScanner is null.");
                }
            } while (false);
        }

        @Override
        final void startScan(final BluetoothAdapter anAdapter, List<ScanFilter> scanFilter, final int aScanMode) {
            do {
                if (!NewScanner.checkSupport()) {
                    break;   // not supported!!
                }
                if (anAdapter == null) {
                    break;
                }
                // スキャンモード確認、違う場合は通知
                int bleScanMode = android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;
                switch (aScanMode) {
                    case 0:
                        bleScanMode = android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER;
                        break;
                    case 1:
                        bleScanMode = android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED;
                        break;
                    case 2:
                        bleScanMode = android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;
                }

                // Logs the chosen platform constant only when the caller's mode differs from the
                // last call's.
                if (scanMode != aScanMode) {
                    BleLogger.info("BLENewScanner", DebugLog.eLogKind.M, "bleScanMode=", bleScanMode);
                    scanMode = aScanMode;
                }
                // スキャン開始
                final android.bluetooth.le.ScanSettings settings = new ScanSettings.Builder().
                        setScanMode(bleScanMode).build();

                final BluetoothLeScanner scanner = anAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    // The platform treats a null filter list as no filtering.
                    scanner.startScan(scanFilter, settings, scanCallback);
                } else {
                    BleLogger.error("BLENewScanner", DebugLog.eLogKind.M, "bluetoothLeScanner is null.");
                }
            } while (false);
        }
    }

    // scan filter無しで全てのAdvertisementをアプリに投げつける
    static final class LegacyScanner extends BLEScanner {
        /**
         * Null when the constructor got no listener.
         */
        BluetoothAdapter.LeScanCallback leScanCallback = null;
        private DebugObject d_self = new DebugObject();

        LegacyScanner(final ScanResultListener listener) {
            do {
                if (listener == null) {
                    break;
                }
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        listener.onDeviceFound(device, rssi, scanRecord);
                    }
                };
            } while (false);
        }

        @Override
        final void stopScan(final BluetoothAdapter anAdapter) {
            do {
                if (anAdapter == null) {
                    break;
                }
                anAdapter.stopLeScan(leScanCallback);
            } while (false);
        }

        @Override
        final void startScan(final BluetoothAdapter anAdapter, List<ScanFilter> scanFilter, final int aScanMode) {
            do {
                if (anAdapter == null) {
                    break;
                }

                anAdapter.startLeScan(leScanCallback);
            } while (false);
        }
    }

//--------------------------------------------
    // Advertisement パース
    // 各タイプは最初に見つかったものだけ格納する
    protected static Bundle parseAdvertisement(byte[] advertisement) {
        // Each record is a length byte followed by a type byte and length - 1 data bytes. For
        // example, bytes 05 09 'A' 'B' 'C' 'D' give length 5 and type 0x09, so the name "ABCD" is
        // read from index 2 for four bytes and the next record starts at index 6. A null input
        // returns an empty Bundle.
        final Bundle bleBundle = new Bundle();
        if (advertisement == null) {
            return bleBundle;
        }

        int byteLength = advertisement.length;
        int index = 0;
        while (index < byteLength) {
            int length = advertisement[index];
            // Bytes are signed, so a length of 0x80 or more reads as negative and stops parsing
            // like 0 does. A record running past the end also stops it, and keys found so far are
            // kept.
            if (length <= 0 || index + 1 + length > byteLength) {
                // パース失敗時は既にとれた分を返す
                break;
            }

            // 0xFF(Manufacturer Specific Data)
            int type = advertisement[index + 1];

            // type is signed too, so 0xFF reads as -1 and is compared with (byte) 0xFF, not with
            // 255.
            if (type == (byte) 0xFF) {
                // manufacturer_specific_data
                if (!bleBundle.containsKey("MSD")) {
                    final int fieldStartIndex = index + 2;
                    final int fieldLength = length - 1;
                    bleBundle.putByteArray("MSD", Arrays.copyOfRange(advertisement, fieldStartIndex, fieldStartIndex + fieldLength));
                }
            } else if (type == 0x09) {
                // local_name
                if (!bleBundle.containsKey("localName")) {
                    final int fieldStartIndex = index + 2;
                    final int fieldLength = length - 1;
                    try {
                        // Decodes the name as UTF-8.
                        final String localName = new String(advertisement, fieldStartIndex, fieldLength, "UTF-8");
                        bleBundle.putString("localName", localName);
                    } catch (final UnsupportedEncodingException e) {
                        BleLogger.info("BLEScanner", DebugLog.eLogKind.M, e, e.getMessage());
                    }
                }
            }
            // Skips the length byte plus the record's length bytes.
            index += (length + 1);
        }

        return bleBundle;
    }


}
