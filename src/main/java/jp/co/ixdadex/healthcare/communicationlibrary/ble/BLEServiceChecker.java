/*
 * Records, per device address, the keys of characteristics and descriptors that have been used,
 * and later checks that all of them still appear in a discovered service list. Keys look like
 * "[service/characteristic]" or "[service/characteristic/descriptor]". They are kept in a list in
 * memory and stored in private SharedPreferences as one ", "-joined string under the device
 * address. The constructor splits that string back.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

/**
 * <p>
 * <pre>
 * Bluetooth low energy通信対応機器のサービスをチェックするためのクラス機能を提供します。
 * </pre>
 */
public final class BLEServiceChecker {

    private String tag;

    private SharedPreferences prefs = null;
    private String key = null;

    // pool all saved keys, in the format:
    // [ServiceUUID/CharacUUID] or [ServiceUUID/CharacUUID/DescrUUID]
    private List<String> savedServices = null;

    /**
     * A missing entry reads as "", which leaves the list empty instead of holding one empty key.
     */
    protected BLEServiceChecker(Context context, String deviceAddress) {
        tag = "BLEServiceChecker(" + deviceAddress + ")";
        prefs = context.getSharedPreferences("BLEServiceChecker", Context.MODE_PRIVATE);
        key = deviceAddress;
        String concated = prefs.getString(deviceAddress, "");
        savedServices = new ArrayList<>();
        if (!concated.isEmpty()) {
            // Reverses saveService's format, e.g. "[a/b], [a/b/c]" gives two keys.
            savedServices.addAll(Arrays.asList(concated.split(", ")));
        }
    }

    // helper, create well-formatted item name
    private static String buildCharacteristicKey(BLEService service, BLECharacteristic characteristic) {
        StringBuilder tmp = new StringBuilder().append("[");
        tmp.append(service.getUuid()).append("/").append(characteristic.getUuid());
        tmp.append("]");
        return tmp.toString();
    }

    private static String buildDescriptorKey(BLEService service, BLECharacteristic characteristic, BLEDescriptor descriptor) {
        StringBuilder tmp = new StringBuilder().append("[");
        tmp.append(service.getUuid()).append("/").append(characteristic.getUuid()).append("/").append(descriptor.getUuid());
        tmp.append("]");
        return tmp.toString();
    }

    /**
     * Drops the stored string and the in-memory list for this address.
     */
    protected final void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
        savedServices.clear();
    }

    /**
     * Duplicates are ignored, so each key is held once. The whole list is rewritten on every new
     * key, and apply() writes it in the background.
     */
    final void saveService(String item) {
        if (savedServices.contains(item)) {
            return;
        }

        savedServices.add(item);
        SharedPreferences.Editor editor = prefs.edit();
        String tmp = Arrays.toString(savedServices.toArray());
        // Arrays.toString gives "[[a/b], [a/b/c]]"; stripping its outer brackets leaves "[a/b],
        // [a/b/c]".
        editor.putString(key, tmp.substring(1, tmp.length() - 1));
        editor.apply();
    }

    /**
     * Save the key of the characteristic internally.
     */
    protected final void saveCharacteristic(BLECharacteristic characteristic) {
        // A null characteristic is logged and nothing is saved.
        if (characteristic == null) {
            BleLogger.warn(tag, DebugLog.eLogKind.M, "haracteristic is null");
            return;
        }
        saveService(buildCharacteristicKey(characteristic.getBleService(), characteristic));
    }

    /**
     * Save the key of the descriptor internally.
     */
    protected final void saveDescriptor(BLEDescriptor descriptor) {
        if (descriptor == null) {
            BleLogger.warn(tag, DebugLog.eLogKind.M, "descriptor is null");
            return;
        }
        // The service is taken from the descriptor's own characteristic.
        BLECharacteristic characteristic = descriptor.getBleCharacteristic();
        saveService(buildDescriptorKey(characteristic.getBleService(), characteristic, descriptor));
    }

    /**
     * Check that every saved key is found in the discovered services/characteristics/descriptors
     *
     * @return true:正常 false:異常
     */
    protected final boolean checkServicesSaved(List<BLEService> serviceList) {
        // Copies the saved keys and removes each key built from the discovered services; whatever
        // remains is missing and is logged. It returns true only when nothing remains. A null or
        // empty list returns false even when nothing was saved.
        boolean ret = false;
        do {
            if (serviceList == null || serviceList.size() == 0) {
                BleLogger.warn(tag, DebugLog.eLogKind.M, "serviceList is nil");
                break;
            }
            List<String> checker = new ArrayList<>(savedServices);

            for (BLEService service : serviceList) {
                for (BLECharacteristic characteristic : service.getBleCharacteristics(null)) {
                    for (BLEDescriptor descriptor : characteristic.getBleDescriptor(null)) {
                        // remove(Object) drops one occurrence, which is enough because saveService
                        // keeps keys unique.
                        checker.remove(buildDescriptorKey(service, characteristic, descriptor));
                    }
                    checker.remove(buildCharacteristicKey(service, characteristic));
                }
            }
            BleLogger.info(tag, DebugLog.eLogKind.M, "Shortage:" + checker);
            if (checker.size() == 0) {
                ret = true;
            }
        } while (false);
        return ret;
    }
}
