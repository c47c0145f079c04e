/*
 * Queues analytics records for upload, with one queue and one worker thread per project, dataset
 * and table triple. insert wraps the caller's record with Android, app, user and device sections
 * and serializes it to JSON. It then appends the JSON to the key's TankingStore queue and posts a
 * TankingUploadTask on the key's HandlerThread. Each key also has a companion store named with
 * TankingStore.CACHE_SUFFIX. clearTanking and setTankingMaxSize act on both stores, while
 * getTankingNum counts only the main one.
 */
package jp.co.ixdadex.healthcare.matSystem;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.ixdadex.healthcare.matSystem.tanking.TankingStore;
import jp.co.ixdadex.healthcare.matSystem.upload.TankingUploadTask;
import jp.co.ixdadex.healthcare.matSystem.util.CacheManager;
import jp.co.ixdadex.healthcare.matSystem.util.RecordSerializer;

import org.json.JSONObject;

public class BigQueryREST {

    public static final String logTag = BigQueryREST.class.getSimpleName();
    /** Preferences file of the UUID and the tanking limits (TankingStore reads the limits). */
    public static final String PREFERENCES = "Omronhealthcare Firestore Rest Api";
    /**
     * Worker threads by store key. Within this class they are added only inside the
     * class-synchronized insert, so insert creates at most one thread per key.
     */
    public static Map<String, HandlerThread> handlerThreads = new HashMap<>();

    /**
     * Empties the main queue and its cache companion together.
     */
    public static void clearTanking(Context context, String project, String data, String table) {
        TankingStore.clear(context, TankingStore.createKey(project, data, table));
        TankingStore.clear(context, TankingStore.createKey(project, data, table) + TankingStore.CACHE_SUFFIX);
    }

    /**
     * Counts only the main queue; the cache companion is not included.
     */
    public static int getTankingNum(Context context, String project, String data, String table) {
        String appKey = TankingStore.createKey(project, data, table);
        return TankingStore.getCount(context, appKey);
    }

    /**
     * Returns null without a context. Otherwise the first call creates a random UUID and saves it
     * under "ApplicationUUID", and later calls return the saved value.
     */
    public static String getUUID(Context context) {
        if (context == null) {
            return null;
        }
        String sUUId = null;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES, 0);
        sUUId = pref.getString("ApplicationUUID", null);
        if (sUUId == null) {
            sUUId = UUID.randomUUID().toString();
            pref.edit().putString("ApplicationUUID", sUUId).apply();
        }
        return sUUId;
    }

    /**
     * Returns true once the record is stored and an upload task is posted. It returns false when
     * serialization yields null or the worker thread is no longer alive. Because it is static
     * synchronized, calls for all keys run one at a time.
     */
    public static synchronized boolean insert(Context context, String project, String data, String table, BQRecord record, BQInsertCallback callback, String requestId, String requestTime) {
        String appKey;
        int chargeStatus;

        BQRecord deviceRecord;
        BQRecord androidInfoRecord;
        BQRecord appInfoRecord;

        // Sections nest under "android", "app", "user" and "device"; putField takes the value
        // first and the field name second.
        BQRecord postRecord = new BQRecord();
        {   // 1. android
            androidInfoRecord = new BQRecord();
            androidInfoRecord.putField(Build.BRAND, "brand");
            androidInfoRecord.putField(Build.DEVICE, "device");
            androidInfoRecord.putField(Build.HARDWARE, "hardware");
            androidInfoRecord.putField(Build.MANUFACTURER, "manufacture");
            androidInfoRecord.putField(Build.MODEL, "model");
            androidInfoRecord.putField(Build.PRODUCT, "product");
            androidInfoRecord.putField(Build.VERSION.INCREMENTAL, "incremental");
            androidInfoRecord.putField(Build.VERSION.RELEASE, "release");
            androidInfoRecord.putField(Build.VERSION.SDK_INT, "sdk_int");
            postRecord.putField(androidInfoRecord, "android");
        }
        // Without a context only the "android" section is filled.
        if (context != null) {
            // 2. app
            appInfoRecord = new BQRecord();
            try {
                PackageManager packMan = context.getPackageManager();
                final ApplicationInfo applicationInfo = context.getApplicationInfo();
                final String packageName = applicationInfo.packageName;
                final PackageInfo packageInfo = packMan.getPackageInfo(packageName, 0);
                appInfoRecord.putField(applicationInfo.loadLabel(packMan).toString(), "name");
                appInfoRecord.putField(packageInfo.versionName, "version");
                appInfoRecord.putField(packageName, "id");

                // memory
                Runtime rt = Runtime.getRuntime();
                // Converts bytes to kilobytes, e.g. a total of 8,388,608 bytes gives 8192.
                appInfoRecord.putField((long) (rt.totalMemory() / 1024.0), "totalMemKB");
                // Used share as a truncated percentage: 8 MB total with 2 MB free gives (6 / 8) *
                // 100 = 75.
                appInfoRecord.putField((long) (((double) (rt.totalMemory() - rt.freeMemory()) / (double) rt.totalMemory()) * 100.0), "usedMem");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Attached even when the try block failed, so it may hold only the fields set before
            // the exception.
            postRecord.putField(appInfoRecord, "app");

            // 3. user
            {
                BQRecord userRecord = new BQRecord();
                userRecord.putField(getUUID(context), "uuid");
                postRecord.putField(userRecord, "user");
            }

            // 4. device
            deviceRecord = new BQRecord();
            // 4.1. power state
            PowerManager powerMan = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerMan != null) {
                deviceRecord.putField(powerMan.isInteractive() ? "on" : "off", "screenState");
            }
            // 4.2. battery
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // registerReceiver with a null receiver only returns the last sticky battery
            // broadcast, or null, without registering anything.
            if (batteryIntent != null) {
                // level
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level as a truncated percentage of scale: level 45 of scale 50 gives 90.
                deviceRecord.putField((long) (((float) level / (float) scale) * 100.0f), "batteryLevel");
                // chargeState
                chargeStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Unknown, discharging and not-charging all report "unplugged". Any other value,
                // including the -1 default when the extra is absent, leaves chargeState unset.
                switch (chargeStatus) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        deviceRecord.putField("charging", "chargeState");
                        break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        deviceRecord.putField("unplugged", "chargeState");
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        deviceRecord.putField("full", "chargeState");
                        break;
                    default:
                        break;
                }
            }
            // 4.3. bootup time
            deviceRecord.putField(SystemClock.elapsedRealtime(), "bootMs");     // [ms]
            // 4.4. time stamp
            {
                // One Calendar instant feeds both timestamps, so timeUTC and timeLocal describe
                // the same moment.
                Calendar timeNow = Calendar.getInstance();
                timeNow.setTimeInMillis(System.currentTimeMillis());
                deviceRecord.putFieldTimestamp(timeNow, "timeUTC"); // UTC
                deviceRecord.putField(TimeZone.getDefault().getID(), "timezone");
                deviceRecord.putFieldDateTime(timeNow, "timeLocal"); // Local
            }
            postRecord.putField(deviceRecord, "device");
        }

        // posted record
        if (record != null) {
            // The sections are appended to the caller's own record, which is modified. When record
            // is null the gathered data is not attached.
            record.add(postRecord);
        }

        JSONObject jsonObject = RecordSerializer.toJson(record);
        // On failure nothing is queued and no worker thread is created.
        if (jsonObject == null) {
            Log.e(logTag, "[insert] invalid parameter : json format");
            return false;
        }

        appKey = TankingStore.createKey(project, data, table);
        HandlerThread handlerThread = handlerThreads.get(appKey);
        // On the first insert for a key, the thread is registered and started. The cache and
        // tanking stores are then initialised for the key and its companion, but only the main key
        // is prepared. Later inserts reuse the thread.
        if (handlerThread == null) {
        	handlerThread = new HandlerThread(appKey);
            {
            	handlerThreads.put(appKey, handlerThread);
            	handlerThread.start();
            	CacheManager.init(context, appKey);
            	CacheManager.init(context, appKey + TankingStore.CACHE_SUFFIX);
            	TankingStore.init(context, appKey);
            	TankingStore.init(context, appKey + TankingStore.CACHE_SUFFIX);
                TankingStore.prepare(context, appKey);
            }
        }
        // The record is queued before the task is posted, so it stays stored even when false is
        // returned below.
        TankingStore.add(context, TankingStore.createKey(project, data, table), jsonObject.toString());

        if (handlerThread.isAlive()) {
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new TankingUploadTask(context, project, data, table, callback, requestId, requestTime));
            return true;
        }
        return false;
    }

    /**
     * Ignores a null context and negative sizes. The cache companion's limit is ten larger, e.g.
     * size 100 stores 100 and 110.
     */
    public static void setTankingMaxSize(Context context, String project, String data, String table, int size) {
        if (context == null) {
            return;
        } else if (size >= 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, 0);
            String storeKey = TankingStore.createKey(project, data, table);
            String maxSizeKey = "TankingMaxSize|" + storeKey;
            // apply() updates the in-memory preferences at once, so the new limit is readable in
            // this process before applyMaxSize runs.
            sharedPreferences.edit().putInt(maxSizeKey, size).apply();
            TankingStore.applyMaxSize(context, storeKey);
            String cacheStoreKey = storeKey + TankingStore.CACHE_SUFFIX;
            String cacheMaxSizeKey = maxSizeKey + TankingStore.CACHE_SUFFIX;
            sharedPreferences.edit().putInt(cacheMaxSizeKey, size + 10).apply();
            TankingStore.applyMaxSize(context, cacheStoreKey);
        }
    }
}
