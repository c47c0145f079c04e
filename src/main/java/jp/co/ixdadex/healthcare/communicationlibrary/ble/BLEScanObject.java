/*
 * Keeps a static registry of active scan requests, at most one per listener, each with optional
 * address and name filters and an optional timeout. startScan replaces any earlier request for the
 * same listener and schedules its timeout on a lazily created handler thread. When the timeout
 * fires, the ScanTimeoutListener gets the listener and object, and removeScanObject drops it only
 * if it is still the registered one. notifyScanResult matches each advertisement against every
 * registered request and posts matches to a second handler thread, while stopScanWithError removes
 * one or all requests and posts an error to their listeners. Registry access is synchronized on
 * the class.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces.BLEOnScanListener;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

public class BLEScanObject {

    /**
     * Package-private so the timeout runnable can pass it to onTimeout.
     */
    BLEOnScanListener listener;
    /**
     * Compared by exact string equality with the device address; null means no address filter.
     */
    private String[] addressFilter;
    /**
     * Null when no name filter was given.
     */
    private Pattern namePattern;
    /**
     * Stays null when startScan gets timeoutms <= 0, which cancelTimeout checks before removing
     * anything.
     */
    private Runnable timeoutRunnable;

    /**
     * Joins the names into one regex alternation, e.g. {"BP", "Scale"} becomes "BP|Scale". Names
     * are not quoted, so regex metacharacters in them keep their meaning. Matching later uses
     * find(), so a name matches anywhere inside the local name. A null or empty array leaves
     * namePattern null.
     */
    private BLEScanObject(BLEOnScanListener listener, String[] addressFilter, String[] nameFilter) {
        this.listener = listener;
        this.addressFilter = addressFilter;

        Pattern namePattern = null;
        if ((nameFilter != null) && (nameFilter.length != 0)) {
            StringBuffer namePatternBuilder = new StringBuffer();
            for (String name : nameFilter) {
                namePatternBuilder.append(name).append("|");
            }

            // Drops the trailing "|" that the loop adds after every name; the array is known to be
            // non-empty here.
            String nameFilterString = namePatternBuilder.substring(0, namePatternBuilder.length() - 1);
            namePattern = Pattern.compile(nameFilterString);
        }
        this.namePattern = namePattern;
    }

    /**
     * Invoked from the timeout handler thread, outside the class lock.
     */
    interface ScanTimeoutListener {
        void onTimeout(BLEOnScanListener callback, BLEScanObject scanObject);
    }

    /**
     * A plain HashMap, so every read and write goes through a method synchronized on the class.
     */
    private static Map<BLEOnScanListener, BLEScanObject> scanObjects = new HashMap<>();
    /**
     * Advertisement count per address, reset by flushScanLog.
     */
    private static Bundle scanCounts = new Bundle();   // for debug
    private static Handler timeoutHandler = null;
    private static Handler callbackHandler = null;

    /**
     * Runs the filters of every registered request against one advertisement and posts a success
     * callback for each match.
     */
    protected static synchronized void notifyScanResult(final BluetoothDevice device, final int rssi, final byte[] data, Bundle parseDatas, final Context context) {
        String bdAddress = device.getAddress();

        // for debug
        {
            int count = scanCounts.getInt(bdAddress, 0);
            scanCounts.putInt(bdAddress, count + 1);
        }

        final String localName;
        // A name parsed from the advertisement (the "localName" key that parseAdvertisement fills)
        // wins over the device's cached name, which may be null.
        String localNameInAd = parseDatas.getString("localName", null);
        if (localNameInAd != null) {
            localName = localNameInAd;
        } else {
            localName = device.getName();
        }

        for (Map.Entry<BLEOnScanListener, BLEScanObject> entry : BLEScanObject.scanObjects.entrySet()) {
            final BLEScanObject scanObject = entry.getValue();
            if (scanObject == null) {
                continue;
            }

            boolean isMatchingAddressName = false;

            Pattern scanObjNamePattern = scanObject.namePattern;

            // The filters combine as OR: the name is tried first and the address only if the name
            // did not match.
            if ((scanObjNamePattern != null) || (scanObject.addressFilter != null)) {
                // A null or empty local name can never match by name, so only the address filter
                // can select such a device.
                if (scanObjNamePattern != null && localName != null && localName.length() != 0) {

                    if (scanObjNamePattern.matcher(localName).find()) {
                        isMatchingAddressName = true;
                    }
                }

                if (!isMatchingAddressName && (scanObject.addressFilter != null && bdAddress != null)) {
                    for (String anAddressFilter : scanObject.addressFilter) {
                        if ((anAddressFilter != null && anAddressFilter.equals(bdAddress))) {
                            isMatchingAddressName = true;
                            break;
                        }
                    }
                }
            } else {
                // フィルタ未指定の場合は全て該当
                isMatchingAddressName = true;
            }


            if (isMatchingAddressName) {
                // 該当するのでコールback
                final BLEDevice foundDevice = BLEDevice.create(device, localName, rssi, context);
                // Listeners run on the callback thread, not under the class lock. Results and
                // errors share this handler, so a result posted before a stop reaches the listener
                // before that stop's error.
                BLEScanObject.getCallbackHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Bundle
                        Bundle scanInfo = new Bundle();
                        scanInfo.putString("localName", localName);
                        // "uuid" and "bdAddress" both carry the device address.
                        scanInfo.putString("uuid", device.getAddress());
                        scanInfo.putString("bdAddress", device.getAddress());
                        scanInfo.putByteArray("datas", data);
                        scanInfo.putBundle("parseDatas", parseDatas);

                        entry.getKey().onScan(foundDevice, rssi, scanInfo, BLEErrorCode.makeError(BLEErrorCode.RESULT_SUCCESS));
                    }
                });
            }
        }
    }


    /**
     * A null target stops every registered scan; otherwise only that listener's scan is stopped
     * and told the error code.
     */
    protected static synchronized void stopScanWithError(BLEOnScanListener target, final int errorCode) {
        if (target != null) {
            // Removing before cancelling means a timeout that is already running cannot match this
            // object in removeScanObject.
            final BLEScanObject bleScanObject = BLEScanObject.scanObjects.remove(target);
            if (bleScanObject != null) {
                bleScanObject.cancelTimeout();
                // 通知
                BLEScanObject.getCallbackHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        target.onScan(null, 0, null, BLEErrorCode.makeError(errorCode));
                    }
                });
            } else {
                // No callback is posted when the listener had no active scan.
                BleLogger.warn("BLEScanObject", DebugLog.eLogKind.M, "bleScanObject is null");
            }
        } else {
            for (Map.Entry<BLEOnScanListener, BLEScanObject> entry : BLEScanObject.scanObjects.entrySet()) {
                final BLEScanObject bleScanObject = entry.getValue();
                if (bleScanObject != null) {
                    bleScanObject.cancelTimeout();
                    // 通知
                    BLEScanObject.getCallbackHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            entry.getKey().onScan(null, 0, null, BLEErrorCode.makeError(errorCode));
                        }
                    });
                }
            }
            // Cleared after the loop, because removing entries while iterating the entry set would
            // throw.
            BLEScanObject.scanObjects.clear();
        }
    }


    /**
     * Compares by identity, so a timeout belonging to a scan that startScan has since replaced for
     * the same listener leaves the newer scan in place and sends no callback. On a match the
     * listener gets RESULT_SCAN_TIMEOUT.
     */
    protected static synchronized void removeScanObject(BLEOnScanListener callback, BLEScanObject targetBLEScanObject) {
        BLEScanObject foundBLEScanObject = BLEScanObject.scanObjects.get(callback);
        if (foundBLEScanObject == targetBLEScanObject) {
            BLEScanObject.scanObjects.remove(callback);
            BLEScanObject.getCallbackHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onScan(null, 0, null, BLEErrorCode.makeError(BLEErrorCode.RESULT_SCAN_TIMEOUT));
                }
            });

        }
    }

    /**
     * Replaces any earlier request for the same listener, then registers the new one. The replaced
     * scan's listener gets no error callback.
     */
    protected static synchronized void startScan(BLEOnScanListener callback, String[] addressFilter, String[] localNameFilter, int timeoutms, ScanTimeoutListener timeoutListener) {
        // 前スキャンが未終了の場合は消去
        BLEScanObject oldBLEScanObject = BLEScanObject.scanObjects.remove(callback);
        if (oldBLEScanObject != null) {
            // Cancels the old timer so it cannot fire against the new registration.
            oldBLEScanObject.cancelTimeout();
        }

        // スキャンオブジェクト作成
        BLEScanObject bleScanObject = new BLEScanObject(callback, addressFilter, localNameFilter);
        // タイムアウト設定
        if (timeoutms > 0) {
            // setArgs binds the object and timeout listener into the runnable. With a null
            // timeoutListener the timer fires but does nothing, and the object stays registered.
            bleScanObject.timeoutRunnable = new Runnable() {
                protected BLEScanObject scanObject;
                private ScanTimeoutListener timeoutListener;

                public Runnable setArgs(BLEScanObject scanObject, ScanTimeoutListener timeoutListener) {
                    this.scanObject = scanObject;
                    this.timeoutListener = timeoutListener;
                    return this;
                }

                @Override
                public void run() {
                    if (timeoutListener != null) timeoutListener.onTimeout(scanObject.listener, scanObject);
                }

            }.setArgs(bleScanObject, timeoutListener);
            // The delay is in milliseconds, e.g. 10000 fires after ten seconds.
            BLEScanObject.getTimeoutHandler().postDelayed(bleScanObject.timeoutRunnable, timeoutms);
        }
        // 登録
        scanObjects.put(callback, bleScanObject);
    }

    /**
     * True while at least one request is registered.
     */
    protected static boolean isScanning() {
        synchronized (BLEScanObject.class) {
            return BLEScanObject.scanObjects.size() != 0;
        }
    }

    /**
     * Logs "address/count, " for each address, then a summary such as "<<Adv:5/Device:2>>" for
     * counts 3 and 2. It then resets the counts. Address order follows the Bundle's key set and is
     * not defined.
     */
    protected static synchronized void flushScanLog() {
        // for debug
        Collection<String> keys = scanCounts.keySet();
        int total = 0;
        StringBuffer buf = new StringBuffer();
        for (String key : keys) {
            int count = scanCounts.getInt(key, 0);
            total += count;
            buf.append(key).append("/").append(count).append(", ");
        }
        buf.append("<<Adv:").append(total).append("/Device:").append(keys.size()).append(">>");

        scanCounts.clear();

        BleLogger.info("BLEScanObject", DebugLog.eLogKind.M, buf.toString());
    }


    /**
     * Starts its HandlerThread on first use only; being synchronized, concurrent first calls still
     * create a single thread.
     */
    private static synchronized Handler getTimeoutHandler() {
        if (BLEScanObject.timeoutHandler == null) {
            HandlerThread thread = new HandlerThread("SCAN_TIMEOUT_HANDLER");
            thread.start();
            BLEScanObject.timeoutHandler = new Handler(thread.getLooper());
        }
        return BLEScanObject.timeoutHandler;
    }

    /**
     * A separate thread from the timeout handler, so listener code runs apart from timeout
     * processing.
     */
    private static synchronized Handler getCallbackHandler() {
        if (BLEScanObject.callbackHandler == null) {
            HandlerThread thread = new HandlerThread("SCAN_TIMEOUT_HANDLER");
            thread.start();
            BLEScanObject.callbackHandler = new Handler(thread.getLooper());
        }
        return BLEScanObject.callbackHandler;
    }

    /**
     * Only removes the timer if it is still queued; a timeout already running is not stopped.
     */
    private void cancelTimeout() {
        // タイムアウトハンドラ削除
        if (timeoutRunnable != null) {
            BLEScanObject.getTimeoutHandler().removeCallbacks(timeoutRunnable);
        }
    }

}
