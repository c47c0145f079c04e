/*
 * Wraps a shared BLEManager so apps can scan for health devices, look up devices, and get
 * Bluetooth on/off changes, each returned as an OHQDevice or a remapped state value. startScan
 * wraps each app listener in a BLEOnScanListener that decodes manufacturer-specific data, applies
 * optional filter Bundles, and posts results to a private HandlerThread. A static settings Bundle
 * holds the scan-mode and screen-off timeout values that setParameter changes. A small state
 * machine driven by screen on/off broadcasts holds a wake lock for a while after the screen turns
 * off, and it re-applies the scan mode on each change.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.bluetooth.le.ScanFilter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEManager;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces.BLEOnBluetoothStateChangeCallback;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.interfaces.BLEOnScanListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.constant.OHQErrorCode;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnBluetoothStateChangeCallback;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.interfaces.OHQOnScanListener;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.ChoicePseudoState;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Define.EIssueEventResult;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Interface.IAction;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Interface.IGuard;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Interface.IIssueEventResult;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Interface.ITimeout;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Region;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.State;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.StateMachine;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DataConvert;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugObject;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ErrorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.ObjectCopy;

// OHQの挙動を管理
public class OHQBleManager {
    private static final String TAG = OHQBleManager.class.getSimpleName();

    // OHQBleManagerの設定値を保持する
    protected static final Bundle settings;

    // OHQBleManager.setParameter()で設定可能な項目とデフォルト値

    // OHQBleManagerが管理するデバイスをスキャンするモード
    private static final String KEY_SETTING_OHQ_DEVICE_SCAN_MODE = "ohqDeviceScanMode";
    /**
     * Values a caller may store under the scan-mode key; applyScanMode turns each into the
     * bleScanMode value passed to BLEManager (LOW 0, MIDDLE 1, HIGH 2).
     */
    public static final int BLE_SCAN_MODE_LOW_POWER = 0;    // 低消費電力モード
    public static final int BLE_SCAN_MODE_MIDDLE_POWER = 1; // 中消費電力モード
    public static final int BLE_SCAN_MODE_HIGH_POWER = 2;   // 高消費電力モード
    /**
     * AUTO is resolved each time applyScanMode runs: 2 while the screen is on, 0 while it is off.
     */
    public static final int BLE_SCAN_MODE_AUTO = 3;         // 自動モード [default]
    // ※スクリーンONの場合は2を、スクリーンOFFの場合は0を割り当てる

    // シャローモード中のスクリーンOFFのタイムアウト（ミリ秒）
    private static final String KEY_SETTING_OHQ_SHALLOW_SCREEN_OFF_TIMEOUT = "ohqShallowScreenOffTimeout";

    // パラメータのデフォルト値を設定する
    static {
        // These defaults fix the set of keys this class owns, because setParameter only copies
        // keys already present in settings; the timeout default is 60000 ms.
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_SETTING_OHQ_DEVICE_SCAN_MODE, BLE_SCAN_MODE_AUTO);
        bundle.putInt(KEY_SETTING_OHQ_SHALLOW_SCREEN_OFF_TIMEOUT, 60000);

        // settings is static, so every caller and the single instance read and change the same
        // values.
        settings = bundle;
    }

    private DebugObject debugObject = new DebugObject();
    /**
     * Private; getInstance is the only way in, so one receiver, one handler thread and one state
     * machine exist per process.
     */
    private OHQBleManager(Context c) {
        OHQLog.debug(TAG, DebugLog.eLogKind.S);
        // A null context is rejected before anything is registered, so no half-built instance is
        // kept.
        if(c == null){
            throw new IllegalArgumentException("context = null");
        }

        // context and wakeLock must be set before getStateMachine runs, because its entry actions
        // read them (screenOnGuard, applyScanMode, the wake-lock actions).
        context = c;

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Partial wake lock owned by the SHALLOW state: taken on entry and released on exit.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        bleManager = BLEManager.getInstance(c);

        // Seven service-UUID filters are handed to BLEManager as a group, one per service this
        // library handles.
        List<ScanFilter> bleScanFilters = new ArrayList<ScanFilter>();
        ParcelUuid mService = new ParcelUuid(BLEUuids.Service.IXDADEX_WELLNESS_LINK);
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(mService).build();
        bleScanFilters.add(filter);

        mService = new ParcelUuid(BLEUuids.Service.IXDADEX_WELLNESS_LINK_SHORT);
        filter = new ScanFilter.Builder().setServiceUuid(mService).build();
        bleScanFilters.add(filter);

        mService = new ParcelUuid(BLEUuids.Service.GLUCOSE);
        filter = new ScanFilter.Builder().setServiceUuid(mService).build();
        bleScanFilters.add(filter);

        mService = new ParcelUuid(BLEUuids.Service.BLOOD_PRESSURE);
        filter = new ScanFilter.Builder().setServiceUuid(mService).build();
        bleScanFilters.add(filter);

        mService = new ParcelUuid(BLEUuids.Service.WEIGHT_SCALE);
        filter = new ScanFilter.Builder().setServiceUuid(mService).build();
        bleScanFilters.add(filter);

        mService = new ParcelUuid(BLEUuids.Service.HEALTH_THERMOMETER);
        filter = new ScanFilter.Builder().setServiceUuid(mService).build();
        bleScanFilters.add(filter);

        mService = new ParcelUuid(BLEUuids.Service.IXDADEX_CUSTOM_PULSE_OXIMETER);
        filter = new ScanFilter.Builder().setServiceUuid(mService).build();
        bleScanFilters.add(filter);

        // The filter list replaces BLEManager's filters once, at construction; startScan calls do
        // not change it.
        bleManager.setScanFilters(bleScanFilters);

        // アプリへのコールバック用処理スレッドを生成
        handlerThread = new HandlerThread("OHQBLEManagerHandler");
        // All app callbacks for scan results are posted to this thread's looper, so app code never
        // runs while scanListeners is locked.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        AppDetector.getInstance(context);

        OHQNotificationService.initialize(context);

        // ステートマシン生成
        getStateMachine();

        // スクリーン状態変更イベント通知登録
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered after the state machine exists, so the first screen broadcast always finds it
        // ready.
        context.registerReceiver(screenReceiver, screenFilter);
    }

    /**************************************************************************************************
     * void setParameter(Bundle)
     **************************************************************************************************/
    /**
     * 本ライブラリ内部の動作に係るパラメータを変更する
     * 引数のBundleはBLEManager.setParameter(Bundle)にも渡される
     * @param parameter Bundle key-valuesオブジェクト
     */
    public static synchronized void setParameter(Bundle parameter) {
        OHQLog.debug(TAG, DebugLog.eLogKind.S);

        // BLEManager receives the whole Bundle, including keys this class ignores.
        BLEManager.setParameter(parameter);
        // 本クラスで扱う項目は settings で管理
        settings.putAll(ObjectCopy.SelectCopy(parameter, settings.keySet()));

        // A new scan mode takes effect right away; a new screen-off timeout is only read at the
        // next SHALLOW entry or timeout.
        if (null != instance) {
            instance.applyScanMode();
        }
        OHQLog.debug(TAG, DebugLog.eLogKind.E);
    }

    /**************************************************************************************************
     * Bundle getParameter(Collection<String>)
     **************************************************************************************************/
    /**
     * 本ライブラリ内部の動作に係るパラメータを参照する
     * BLEManager.getParameter(Collection)の結果に本クラスの設定値を加えて返す
     * @param keyset 参照したいkeyのCollection<String> オブジェクト（nullの場合は全項目）
     * @return key-valuesオブジェクト(Bundle型)
     */
    public static synchronized Bundle getParameter(Collection<String> keyset) {
        Bundle bundle;
        // BLEManager's values come first; with a null keyset it is asked for everything it has.
        bundle = BLEManager.getParameter(keyset);
        // A null keyset means all of this class's own keys too.
        if(keyset == null){
            keyset = settings.keySet();
        }
        // putAll lets this class's value win if a key exists in both Bundles.
        bundle.putAll(ObjectCopy.SelectCopy(settings, keyset));
        OHQLog.debug(TAG, DebugLog.eLogKind.M, settings);
        return bundle;
    }

    private HandlerThread handlerThread;
    private Handler handler; // アプリへのコールバック通知用Handler
    private Context context;
    private BLEManager bleManager;

    /**
     * Replaced by setOnBluetoothStateChangeCallback and read by bleStateChangeListener, always
     * under callbackLock.
     */
    private OHQOnBluetoothStateChangeCallback stateChangeCallback = null;
    private Object callbackLock = new Object();

    /**
     * Guarded by the class lock through the synchronized static methods.
     */
    private static OHQBleManager instance = null;

    /**************************************************************************************************
     * OHQBleManager getInstance(Context)
     **************************************************************************************************/
    public static synchronized OHQBleManager getInstance(Context c) {
        // The context matters only on the first call; later calls return the existing instance
        // whatever they pass.
        if (instance == null) {
            instance = new OHQBleManager(c);
        }
        return instance;
    }

    /**************************************************************************************************
     * int getBluetoothState()
     **************************************************************************************************/
    public int getBluetoothState() {
        // BLEManager's raw state is turned into this library's numbering by mapBluetoothState.
        int state = bleManager.getBluetoothState();
        return mapBluetoothState(state);
    }

    /**
     * OFF maps to 1 and ON to 2; any other state, such as a transition state, maps to 0 and is
     * logged as an error.
     */
    private static int mapBluetoothState(int state) {
        int mappedState = 0;
        switch (state) {
            case BLEManager.BLUETOOTH_STATE_OFF:
                mappedState = 1;
                break;
            case BLEManager.BLUETOOTH_STATE_ON:
                mappedState = 2;
                break;
            default:
                OHQLog.error(TAG, DebugLog.eLogKind.M, "Other state : " + state);
                break;
        }
        return mappedState;
    }

    /**
     * Adapter registered with BLEManager; it runs on whichever thread BLEManager calls it from,
     * not on handler.
     */
    private BLEOnBluetoothStateChangeCallback bleStateChangeListener = new BLEOnBluetoothStateChangeCallback() {
        @Override
        public final void onBluetoothStateChange(int state) {
            final int mappedState = mapBluetoothState(state);
            // The lock keeps a concurrent setOnBluetoothStateChangeCallback from swapping the
            // callback mid-delivery; with a null callback the event is dropped.
            synchronized (callbackLock) {
                if (stateChangeCallback != null) {
                    OHQLog.callback(TAG, "callback.onBluetoothStateChange", DebugLog.eLogKind.S, mappedState);
                    stateChangeCallback.onBluetoothStateChange(mappedState);
                    OHQLog.callback(TAG, "callback.onBluetoothStateChange", DebugLog.eLogKind.E);
                }
            }
        }
    };

    /**************************************************************************************************
     * void setOnBluetoothStateChangeCallback(OHQOnBluetoothStateChangeCallback)
     **************************************************************************************************/
    public void setOnBluetoothStateChangeCallback(OHQOnBluetoothStateChangeCallback callback) {
        OHQLog.debug(TAG, DebugLog.eLogKind.S, callback);
        synchronized (callbackLock) {
            // Storing null stops delivery without unregistering the adapter from BLEManager.
            this.stateChangeCallback = callback;
        }
        // The same adapter instance is registered on every call, so repeated calls do not stack
        // listeners.
        bleManager.setOnBluetoothStateChangeCallback(bleStateChangeListener);
        OHQLog.debug(TAG, DebugLog.eLogKind.E);
    }

    /**************************************************************************************************
     * ErrorInfo startScan(String[], String[], int, OHQOnScanListener)
     **************************************************************************************************/
    public ErrorInfo startScan(String[] deviceModelNames, String[] serviceUuids, int timeout,
            OHQOnScanListener scanListener) {
        // Delegates with no advertisement filter, so every found device passes filtering.
        return startScan(deviceModelNames, serviceUuids, (Bundle) null, timeout, scanListener);
    }

    /**************************************************************************************************
     * ErrorInfo startScan(String[], String[], Bundle, int, OHQOnScanListener)
     **************************************************************************************************/
    public ErrorInfo startScan(String[] deviceModelNames, String[] serviceUuids, Bundle advertisementData,
            int timeout, OHQOnScanListener scanListener) {
        // A single filter Bundle is wrapped in a one-element array; null stays null, meaning no
        // filtering.
        return startScan(deviceModelNames, serviceUuids,
                ((advertisementData != null) ? new Bundle[] { advertisementData } : null), timeout, scanListener);
    }

    /**
     * スキャンを開始する。scanListener.onScan()は本クラスのhandlerスレッドから呼び出される
     *
     * @param deviceModelNames String 配列 スキャン対象とするデバイス種別
     * @param serviceUuids String 配列 スキャン対象とするサービスUUID
     * @param msdOrFilters MsdOrFilterBuilderで組み立てたOR検出用のフィルタの配列（MsdOrFilterBuilder.build()で取得する。内部でコピーされる）
     * @param timeout タイムアウト
     * @param scanListener デバイスが検出された時に通知される
     * @return 処理の実行結果
     */
    public ErrorInfo startScan(final String[] deviceModelNames, final String[] serviceUuids,
            final Bundle[] msdOrFilters, final int timeout,
            final OHQOnScanListener scanListener) {
        OHQLog.debug(TAG, DebugLog.eLogKind.S, deviceModelNames, ",", serviceUuids, ",", msdOrFilters, ","
                , timeout, ",", scanListener);
        // A null listener is rejected with an error result instead of starting a scan that could
        // not report anything.
        if (scanListener == null) {
            OHQLog.error(TAG, DebugLog.eLogKind.M, "scanListener is null");
            return OHQErrorCode.makeError(OHQErrorCode.RESULT_INVALID_ARGUMENT);
        }

        List<Bundle> filters = null;
        if (msdOrFilters != null) {
            // A deep copy means later changes to a builder's live Bundle do not affect this scan.
            filters = (List<Bundle>)ObjectCopy.deepCopy(Arrays.asList(msdOrFilters));
        }

        ErrorInfo e = null;
        // The map lock covers both the wrapper lookup and BLEManager.startScan, so two calls with
        // one listener cannot both create wrappers.
        synchronized (scanListeners) {
            // If this listener already has a wrapper, that wrapper and its original filters are
            // reused and msdOrFilters from this call are not applied.
            BLEOnScanListener bleOnScanListener = scanListeners.get(scanListener);
            if (bleOnScanListener == null) {
                // Effectively final copy captured by the wrapper; null means accept everything.
                final List<Bundle> msdFilters = filters;
                bleOnScanListener = new BLEOnScanListener() {
                    @Override
                    public final void onScan(final BLEDevice bleDevice, final int rssi,
                            final Bundle advertisementData, final ErrorInfo errorInfo) {
                        // Runs on BLEManager's callback thread; the lock serialises it against
                        // startScan, stopScan and the map removal below.
                        synchronized (scanListeners) {
                            /* デバイスが発見された */
                            final OHQDevice ohqDevice = OHQBleDevice.create(bleDevice, context);
                            // A failed result removes the mapping, so the next startScan with this
                            // listener builds a fresh wrapper.
                            if ((errorInfo != null) && !errorInfo.isSuccess()) {
                                /* エラー時はリスナの登録を解除する */
                                scanListeners.remove(scanListener);
                            }

                            // A null ohqDevice skips filtering entirely and is still forwarded to
                            // the app, for example with an error.
                            if (ohqDevice != null) {
                                boolean bResult = true;
                                // Every filter Bundle must pass (AND across Bundles); inside one
                                // Bundle any matching condition passes it (OR).
                                if (msdFilters != null) {
                                    for (Bundle filterIt : msdFilters) {
                                        // Missing advertisement data, missing parsed data, an
                                        // empty filter or no MSD all count as passing this filter.
                                        if (advertisementData == null) {
                                            OHQLog.warn(TAG, DebugLog.eLogKind.M, "advertisementData is null.");
                                            continue;
                                        }

                                        final Bundle adDataParse = advertisementData.getBundle("parseDatas");
                                        if (adDataParse == null) {
                                            OHQLog.warn(TAG, DebugLog.eLogKind.M, "adDataParse is null.");
                                            continue;
                                        }

                                        final byte[] msd = adDataParse.getByteArray("MSD");
                                        if (filterIt == null || filterIt.size() <= 0 || msd == null) {
                                            // フィルタなし
                                            continue;
                                        }

                                        boolean filterRes = false;
                                        // The first two MSD bytes, little-endian, are the company
                                        // identifier; 0x020e with fewer than 4 bytes has no
                                        // device-kind or flag byte and fails.
                                        if ((DataConvert.byteToUint16(java.util.Arrays.copyOfRange(msd, 0, 2), DataConvert.DataConvertByteOrder.LITTLE_ENDIAN)
                                                == 0x020e /* Company Identifier Code */) && (msd.length < 4)) {
                                            /* OHQのフォーマットとして長さが不足している */
                                            filterRes = false;
                                        } else if (DataConvert.byteToUint16(java.util.Arrays.copyOfRange(msd, 0, 2), DataConvert.DataConvertByteOrder.LITTLE_ENDIAN)
                                                == 0x020e /* Company Identifier Code */) {
                                            /* OHQのフォーマット */
                                            byte configFlagByte = msd[3];
                                            // Byte 2 selects the layout: kinds 0x01 and 0x02 carry
                                            // per-user sequence numbers, 0x03 is HEALTH_DATA, and
                                            // any other kind passes.
                                            byte deviceKind = msd[2];
                                            if ((deviceKind == 0x01) || (deviceKind == 0x02)) {
                                                // The low two flag bits hold the user count minus
                                                // one, so it ranges from 1 to 4; for example, flag
                                                // 0x02 gives 3 users.
                                                int userCount = (configFlagByte & 0x03) + 1;
                                                filterRes = false;
                                                for (int n = 0 ; n < userCount; n++) {
                                                    // Key numbering is 1-based to match
                                                    // notEqualSequenceNoFilter's userNo.
                                                    String key = "NOT_EQUAL_SEQUENCE_NO_" + (n+1);
                                                    if (filterIt.containsKey(key)) {
                                                        // User n's sequence number is two bytes at offset 4
                                                        // + 3n, so user index 1 needs at least 9 bytes; a
                                                        // shorter MSD skips that user.
                                                        if (msd.length < 4 + n * 3 + 2) {
                                                            continue;
                                                        }
                                                        int filterSequenceNo = filterIt.getInt(key);
                                                        int advertisedSequenceNo = DataConvert.byteToUint16(java.util.Arrays.copyOfRange(msd, 4 + n * 3, 4 + n * 3 + 2), DataConvert.DataConvertByteOrder.LITTLE_ENDIAN);
                                                        // Passes only when the advertised sequence number
                                                        // differs from the stored one, and the first
                                                        // differing user ends the loop.
                                                        filterRes = (filterSequenceNo != advertisedSequenceNo);
                                                        if (filterRes) {
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Each flag check runs only while nothing has
                                                // matched yet, so one true result short-circuits the
                                                // rest.
                                                if (filterRes == false && filterIt.containsKey("INVALID_TIME")) {
                                                    boolean invalidTime = filterIt.getBoolean("INVALID_TIME");
                                                    // Flag bits: 0x04 is the invalid-time flag, 0x08
                                                    // pairing, 0x10 streaming, and 0x20 service UUID
                                                    // mode; each check compares the filter's boolean
                                                    // with that bit.
                                                    int timeAdjust = (configFlagByte & 0x04);
                                                    filterRes = (invalidTime == (timeAdjust != 0));
                                                }
                                                if (filterRes == false && filterIt.containsKey("PAIRING_MODE")) {
                                                    boolean pairingMode = filterIt.getBoolean("PAIRING_MODE");
                                                    int pairingFlag = (configFlagByte & 0x08);
                                                    filterRes = (pairingMode == (pairingFlag != 0));
                                                }
                                                if (filterRes == false && filterIt.containsKey("STREAMING_MODE")) {
                                                    boolean streamingMode = filterIt.getBoolean("STREAMING_MODE");
                                                    int streamingFlag = (configFlagByte & 0x10);
                                                    filterRes = (streamingMode == (streamingFlag != 0));
                                                }
                                                if (filterRes == false && filterIt.containsKey("SERVICE_UUID_MODE")) {
                                                    boolean serviceUuidMode = filterIt.getBoolean("SERVICE_UUID_MODE");
                                                    int serviceUuidFlag = (configFlagByte & 0x20);
                                                    filterRes = (serviceUuidMode == (serviceUuidFlag != 0));
                                                }
                                            } else if (deviceKind == 0x03) {
                                                /* HEALTH_DATA:0x03 */
                                                if (filterIt.containsKey("INVALID_TIME")) {
                                                    /* contains INVALID_TIME*/
                                                    boolean invalidTime = filterIt.getBoolean("INVALID_TIME");
                                                    // HEALTH_DATA only supports the invalid-time and
                                                    // pairing conditions; a Bundle holding only other
                                                    // keys leaves filterRes false and fails.
                                                    int timeAdjust = (configFlagByte & 0x04);
                                                    filterRes = (invalidTime == (timeAdjust != 0));
                                                    }
                                                if (filterRes == false && filterIt.containsKey("PAIRING_MODE")) {
                                                    boolean pairingMode = filterIt.getBoolean("PAIRING_MODE");
                                                    int pairingFlag = (configFlagByte & 0x08);
                                                    filterRes = (pairingMode == (pairingFlag != 0));
                                                }
                                            } else {
                                                /* その他の種別はフィルタ対象外 */
                                                filterRes = true;
                                            }
                                        } else if (DataConvert.byteToUint16(java.util.Arrays.copyOfRange(msd, 0, 2), DataConvert.DataConvertByteOrder.LITTLE_ENDIAN)
                                                == 0x004c /* Company Identifier Code */) {
                                            /* iBeaconのフォーマットはフィルタに一致しない */
                                            filterRes = false;
                                        } else {
                                            // MSD from any other company identifier is not
                                            // filtered and passes.
                                            filterRes = true;
                                        }
                                        // One failing Bundle rejects the advertisement and stops
                                        // checking the others.
                                        if (filterRes == false) {
                                            /* フィルタ条件に一致しなかった */
                                            bResult = false;
                                            break;
                                        }
                                    }
                                }
                                if (bResult == false) {
                                    // The device is dropped silently: no callback and no error is
                                    // reported for a filtered-out advertisement.
                                    return;
                                }
                            }
                            /* 全フィルタの処理が終わり残した */
                            if (advertisementData != null) {
                                // Decoded HEALTH_DATA fields are added to the caller's Bundle
                                // under parseMsd; the Bundle is empty for other formats.
                                advertisementData.putBundle("parseMsd", parseMsdData(advertisementData));
                            }
                            /* アプリへのcallbackは本クラスで立てたhandlerから呼び出す */
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Delivered on handler's thread, outside the scanListeners
                                    // lock.
                                    scanListener.onScan(ohqDevice, rssi, advertisementData, errorInfo);
                                }
                            });
                        }
                    }
                };
            }

            // The mapping is stored only when BLEManager accepts the scan, so a failed start
            // leaves no entry behind.
            e = bleManager.startScan(deviceModelNames, serviceUuids, timeout, bleOnScanListener);
            if (e.isSuccess()) {
                scanListeners.put(scanListener, bleOnScanListener);
            }
        }
        OHQLog.debug(TAG, DebugLog.eLogKind.E, e);
        return e;
    }

    /**
     * Maps each app listener to its BLE wrapper so stopScan can pass BLEManager the same object
     * that startScan registered.
     */
    private HashMap<OHQOnScanListener, BLEOnScanListener> scanListeners = new HashMap<OHQOnScanListener, BLEOnScanListener>();

    /**
     * A null listener asks BLEManager to stop with null; a non-null one stops only that listener's
     * wrapper.
     */
    public void stopScan(OHQOnScanListener scanListener) {
        OHQLog.debug(TAG, DebugLog.eLogKind.S, scanListener);
        if (scanListener != null) {
            synchronized (scanListeners) {
                // The mapping is not removed here, so a later startScan with this listener reuses
                // the same wrapper and filters.
                BLEOnScanListener l = scanListeners.get(scanListener);
                if (l == null) {
                    OHQLog.warn(TAG, DebugLog.eLogKind.M, "scan is not running.");
                    // With no known wrapper, a new pass-through wrapper is still handed to
                    // BLEManager; any result it gets is forwarded with a null device.
                    l = new BLEOnScanListener() {
                        @Override
                        public void onScan(BLEDevice bleDevice, int rssi, Bundle advertisementData, ErrorInfo errorInfo) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    scanListener.onScan(null, rssi, advertisementData, errorInfo);
                                }
                            });
                        }
                    };
                }
                bleManager.stopScan(l);
            }
        } else {
            bleManager.stopScan(null);
        }
        OHQLog.debug(TAG, DebugLog.eLogKind.E);
    }

    /**************************************************************************************************
     * void setScanFilterWithServiceUUIDs(String[])
     **************************************************************************************************/
    public void setScanFilterWithServiceUUIDs(String[] serviceUuids) {
        // 何もしない
    }

    /**************************************************************************************************
     * OHQDevice retrieve(String)
     **************************************************************************************************/
    public OHQDevice retrieve(String address) {
        OHQLog.debug(TAG, DebugLog.eLogKind.S, address);

        OHQDevice result = null;

        // Returns null when BLEManager has no device for the address; otherwise a new OHQDevice
        // wrapper is built.
        BLEDevice bleNode = bleManager.retrieve(address);
        if (bleNode != null) {
            result = OHQBleDevice.create(bleNode, context);
        }

        OHQLog.debug(TAG, DebugLog.eLogKind.E, result);
        return result;
    }

    /**************************************************************************************************
     * OHQDevice getOhqBleDevice(String)
     **************************************************************************************************/
    public OHQDevice getOhqBleDevice(String deviceAddress) {
        OHQLog.debug(TAG, DebugLog.eLogKind.S, deviceAddress);

        OHQDevice result = null;

        // Same as retrieve, but uses BLEManager.getBleDevice and logs a miss.
        BLEDevice bleNode = bleManager.getBleDevice(deviceAddress);
        if (bleNode != null) {
            result = OHQBleDevice.create(bleNode, context);
        } else {
            OHQLog.debug(TAG, DebugLog.eLogKind.M, "not found the device :" +  deviceAddress);
        }

        OHQLog.debug(TAG, DebugLog.eLogKind.E, result);
        return result;
    }

    /**
     * 広告データのMSDがOHQのHEALTH_DATA形式の場合、configFlag等を解析した結果を返す
     * @param bundle 広告データ
     * @return 解析結果（対象外または解析失敗の場合は空のBundle）
     */
    private static Bundle parseMsdData(Bundle bundle) {
        // Always returns a non-null Bundle, so callers can store it without a null check.
        Bundle parseMsdBundle = new Bundle();
        Bundle parseDatas = null;
        byte[] msd = null;
        if (bundle != null) {
            parseDatas = bundle.getBundle("parseDatas");
        }
        if (parseDatas != null) {
            msd = parseDatas.getByteArray("MSD");
        }
        // At least 4 bytes are needed for company ID, kind and flags, but byte 4 is read too, so a
        // 4-byte MSD throws and the catch returns an empty Bundle.
        if (msd != null && msd.length > 3) {
            try {
                if (DataConvert.byteToUint16(java.util.Arrays.copyOfRange(msd, 0, 2), DataConvert.DataConvertByteOrder.LITTLE_ENDIAN)
                        == (0x020e) /* Company Identifier Code */) {
                    if (msd[2] == 3 /* HEALTH_DATA:0x03 */) {
                        byte configFlagByte = msd[3];
                        // Unlike the scan filter's userCount, this is the raw two-bit value (0 to
                        // 3) with no +1.
                        int userRegisterCount = configFlagByte & 0x03;
                        Boolean timeAdjust = (configFlagByte & 0x04) != 0;
                        Boolean pairingFlag = (configFlagByte & 0x08) != 0;
                        // Bits 4 and 5 shifted down; for example, flag 0x30 gives guidance mode 3
                        // and 0x10 gives 1.
                        int guidanceMode = (configFlagByte & 0x30) >> 4;

                        // Masked with 0xFF so a byte such as 0xC8 reads as 200, not -56.
                        long resultIdentifierCount = msd[4] & 0xFF;
                        parseMsdBundle.putInt("USER_REGISTER_COUNT", userRegisterCount);
                        parseMsdBundle.putBoolean("INVALID_TIME", timeAdjust);
                        parseMsdBundle.putBoolean("PAIRING_MODE", pairingFlag);
                        parseMsdBundle.putInt("GUIDANCE_MODE", guidanceMode);
                        parseMsdBundle.putLong("RESULT_IDENTIFIER_NUM", resultIdentifierCount);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | NullPointerException e) {
                // Any partial result is cleared, so callers never see half-filled fields.
                parseMsdBundle.clear();
            }
        }
        return parseMsdBundle;
    }

    /**
     * {@link OHQOnScanListener}のスキャンデバイス抽出時に使用するフィルタリング条件パラメータを構築する
     * <br>
     * 設定した条件のいずれかに一致した広告がフィルタを通過する
     */
    public static class MsdOrFilterBuilder {
        /**
         * Each condition is one key in this Bundle; setting the same condition again overwrites
         * it.
         */
        private Bundle filterBundle = new Bundle();

        /**
         * フィルタリング条件パラメータを取得する.
         * @return フィルタリング条件パラメータ
         */
        public Bundle build() {
            // Returns the live Bundle, not a copy; startScan deep-copies it, so changes after the
            // call do not reach a scan already started.
            synchronized (filterBundle) {
                return filterBundle;
            }
        }

        /**
         * 指定ユーザNo.のシーケンスNo.が指定値と異なる広告をスキャン対象とするフィルタを設定する。
         * ユーザNo.毎に条件設定の指定を要する。
         *
         * @param userNo 対象とするユーザNo.（１～４）
         * @param sequenceNo この値と異なるシーケンスNo.の場合にフィルタが成功したと判定する
         * @return MsdOrFilterBuilderオブジェクト
         */
        public MsdOrFilterBuilder notEqualSequenceNoFilter(int userNo, int sequenceNo) {
            // userNo must be 1 to 4, matching the four two-bit user slots; bad input is logged and
            // the builder is returned unchanged.
            if ((userNo <= 0) || (userNo > 4)) {
                OHQLog.warn(TAG, DebugLog.eLogKind.M, "userNo(", userNo, ") is out of range");
                return this;
            }
            // Limited to 0 to 0xFFFF because the advertised value is a 16-bit unsigned number.
            if ((sequenceNo < 0) || (sequenceNo > 0xFFFF)) {
                OHQLog.warn(TAG, DebugLog.eLogKind.M, "sequenceNo(", sequenceNo, ") is out of range");
                return this;
            }
            {
                // The key format must match the one built in startScan's sequence loop.
                String key = "NOT_EQUAL_SEQUENCE_NO_" + userNo;
                synchronized (filterBundle) {
                    filterBundle.putInt(key, sequenceNo);
                }
            }
            return this;
        }

        /**
         * 広告のconfigFlagの時刻無効フラグがこの値と一致する場合にスキャン対象とするフィルタを設定する。
         *
         * @param invalidTime 時刻が無効な機器を対象とする場合はtrue
         * @return MsdOrFilterBuilderオブジェクト
         */
        public MsdOrFilterBuilder invalidTime(Boolean invalidTime) {
            synchronized (filterBundle) {
                // putBoolean takes a primitive, so a null Boolean argument throws
                // NullPointerException on unboxing; the same holds for the other flag setters.
                filterBundle.putBoolean("INVALID_TIME", invalidTime);
            }
            return this;
        }

        /**
         * 広告のconfigFlagのペアリングモードフラグがこの値と一致する場合にスキャン対象とするフィルタを設定する。
         * true : ペアリングモードである
         * false : ペアリングモードでない
         *
         * @param pairingMode ペアリングモード設定（true:ペアリングモード/false:非ペアリングモード）
         * @return MsdOrFilterBuilderオブジェクト
         */
        public MsdOrFilterBuilder pairingMode(Boolean pairingMode) {
            synchronized (filterBundle) {
                filterBundle.putBoolean("PAIRING_MODE", pairingMode);
            }
            return this;
        }

        /**
         * 広告のconfigFlagのストリーミングモードフラグがこの値と一致する場合にスキャン対象とするフィルタを設定する。
         * true : ストリーミングモードである
         * false : ストリーミングモードでない
         *
         * @param streamingMode ストリーミングモード設定（true:ストリーミングモード/false:非ストリーミングモード）
         * @return MsdOrFilterBuilderオブジェクト
         */
        public MsdOrFilterBuilder streamingMode(Boolean streamingMode) {
            synchronized (filterBundle) {
                filterBundle.putBoolean("STREAMING_MODE", streamingMode);
            }
            return this;
        }

        /**
         * 広告のconfigFlagのサービスUUIDモードフラグがこの値と一致する場合にスキャン対象とするフィルタを設定する。
         * true : サービスUUIDモードである
         * false : サービスUUIDモードでない
         *
         * @param serviceUuidMode サービスUUIDモード設定（true:サービスUUIDモード/false:非サービスUUIDモード）
         * @return MsdOrFilterBuilderオブジェクト
         */
        public MsdOrFilterBuilder serviceUuidMode(Boolean serviceUuidMode) {
            synchronized (filterBundle) {
                filterBundle.putBoolean("SERVICE_UUID_MODE", serviceUuidMode);
            }
            return this;
        }
    }

    private PowerManager.WakeLock wakeLock;
    /**
     * Turns screen broadcasts into state-machine events; any other action is ignored.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String event;
            Object params[];
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                event = "EVT_SCREEN_OFF";
                params = new Object[0];
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                event = "EVT_SCREEN_ON";
                params = new Object[0];
            } else {
                return;
            }
            // Queued asynchronously with resultAction, whose callback does nothing, so the outcome
            // is not checked.
            getStateMachine().issueEventAsync(event, resultAction, params);
        }
    };

    /**
     * Built lazily and reused; the constructor's call creates it, and later receiver calls get the
     * same instance.
     */
    private StateMachine stateMachine = null;
    private synchronized StateMachine getStateMachine() {
        if (stateMachine == null) {
            stateMachine = new StateMachine("OHQBleManager");
            // Choice point that picks SCREEN_ON or SCREEN_OFF from the live screen state, not from
            // the last broadcast.
            ChoicePseudoState branch = new ChoicePseudoState(stateMachine, "BRANCH_SCREEN_STATE");

            // Entering SCREEN_ON applies the scan mode, so AUTO switches to high power as the
            // screen turns on.
            State scsOn = new State(stateMachine, scanModeAction, null, null, "SCREEN_ON");

            State scsOff = new State(stateMachine, null, null, null, "SCREEN_OFF");
            // SCREEN_OFF has a sub-region: SHALLOW first, then DEEP after the configured timeout.
            Region reg = scsOff.addRegion();
            // SHALLOW holds the wake lock while inside it; its exit action releases it whether it
            // leaves for DEEP or for SCREEN_ON.
            State scShallow = new State(reg, wakeLockAcquireAction, null, wakeLockReleaseAction, "SHALLOW");
            // Scan mode is re-applied only on reaching DEEP, so AUTO keeps high power through the
            // shallow period and drops to 0 afterwards.
            State scDeep = new State(reg, scanModeAction, null, null, "DEEP");

            // The guard picks SCREEN_ON when true; going to SCREEN_OFF also runs scanModeAction.
            branch.setTransition(screenOnGuard, scsOn, null, null, scsOff, scanModeAction, null);
            scsOn.setTransition("EVT_SCREEN_OFF", null, scsOff, null, null);
            scsOff.setTransition("EVT_SCREEN_ON", null, scsOn, null, null);
            // Timed transition from SHALLOW to DEEP, with the delay read from screenOffTimeout.
            scShallow.setTransition(null, scDeep, null, screenOffTimeout, null, resultAction, null);

            stateMachine.active();
        }
        return stateMachine;
    }

    private IAction scanModeAction = new IAction() {
        @Override
        public void callback(Object state, Object... params) {
            applyScanMode();
        }
    };

    private IAction wakeLockAcquireAction = new IAction() {
        @Override
        public void callback(Object state, Object... params) {
            int t = settings.getInt(KEY_SETTING_OHQ_SHALLOW_SCREEN_OFF_TIMEOUT);
            if (t > 0) {
                // The lock auto-expires after twice the shallow timeout (120000 ms with the 60000
                // ms default), so it still frees itself if the timed exit is missed.
                wakeLock.acquire(t * 2);
            } else {
                // With no positive timeout the lock is taken with no expiry and only the SHALLOW
                // exit releases it.
                wakeLock.acquire();
            }
        }
    };

    private IAction wakeLockReleaseAction = new IAction() {
        @Override
        public void callback(Object state, Object... params) {
            // The isHeld check avoids calling release on a lock that was never taken or has
            // already expired.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    };

    private IGuard screenOnGuard = new IGuard() {
        @Override
        public boolean callback(Object state, Object... params) {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // Reads the current screen state when the choice is evaluated.
            return powerManager.isScreenOn();
        }
    };

    private ITimeout screenOffTimeout = new ITimeout() {
        @Override
        public int get() {
            int timeout = settings.getInt(KEY_SETTING_OHQ_SHALLOW_SCREEN_OFF_TIMEOUT);
            // Negative settings are clamped to 0, meaning an immediate move to DEEP.
            if (timeout < 0) {
                timeout = 0;
            }
            return timeout;
        }
    };

    // 設定されたスキャンモードをBLEManagerのスキャンモード(bleScanMode)に変換して反映する
    private void applyScanMode() {
        int mode;
        // Reads the shared static setting on each call, so setParameter and state changes both see
        // the latest value.
        switch (settings.getInt(KEY_SETTING_OHQ_DEVICE_SCAN_MODE)) {
            case BLE_SCAN_MODE_LOW_POWER:
                mode = 0;
                break;
            case BLE_SCAN_MODE_MIDDLE_POWER:
                mode = 1;
                break;
            case BLE_SCAN_MODE_AUTO:
                PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                mode = powerManager.isScreenOn() ? 2 : 0;
                break;
            // Unknown values fall back to high power (2).
            case BLE_SCAN_MODE_HIGH_POWER:
            default:
                mode = 2;
                break;
        }
        Bundle parameter = new Bundle();
        // Only bleScanMode is written, so other BLEManager parameters stay as they were.
        parameter.putInt("bleScanMode", mode);
        BLEManager.setParameter(parameter);
    }

    /**
     * Empty result handler shared by event issuing and the timed transition; results are ignored.
     */
    private IIssueEventResult resultAction = new IIssueEventResult() {
        @Override
        public void callback(Object event, EIssueEventResult result) {
        }
    };

}
