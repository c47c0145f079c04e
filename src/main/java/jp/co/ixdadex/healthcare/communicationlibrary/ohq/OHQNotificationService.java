/*
 * Static hub that turns phone events into alerts sent to devices. initialize stores the
 * application context once, starts the GATT services through BLEManager and registers a receiver
 * for SMS and phone-state broadcasts; setNotificationSettings replaces the per-category settings.
 * Each event looks up an available setting with settingFor and, when one exists, builds a NewAlert
 * whose bytes go to BLEManager.notifyNewAlert. The context and the settings list are shared state
 * guarded by the class lock, and nothing is sent until initialize has run, because forward drops
 * alerts while the context is null.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BLEManager;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

/**
 * Forwards the phone's events to the devices subscribed to the phone's alert service: an incoming
 * SMS, a ringing call, or a status-bar notification (through OHQNotificationListenerService)
 * becomes a NewAlert built with the setting of its category, notified by the GATT server that
 * BleGattServerManager runs beside the current-time service.
 */
public final class OHQNotificationService {
    private static final String TAG = "OHQNotificationService";
    static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Null until initialize runs; it doubles as the once-only flag, and forward drops every alert
     * while it is null.
     */
    private static Context context = null;
    /**
     * Replaced wholesale by setNotificationSettings and scanned in order by settingFor, so with
     * two available settings of one category the earlier one wins.
     */
    private static final List<OHQNotificationSetting> notificationSettings = new ArrayList<>();

    private OHQNotificationService() {
    }

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Only the two actions registered in initialize are handled; any other action falls
            // through both branches and is ignored.
            String action = intent.getAction();
            if (ACTION_SMS_RECEIVED.equals(action)) {
                // No alert is built unless an available SMS setting exists.
                OHQNotificationSetting s = settingFor(OHQNotificationSetting.CATEGORY_SMS);
                if (s != null) {
                    forward(NewAlert.fromSms(c, intent, s));
                }
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                OHQNotificationSetting s = settingFor(OHQNotificationSetting.CATEGORY_CALL);
                if (s != null) {
                    // The phone state extra is passed to NewAlert.fromPhoneCall with the intent;
                    // forward ignores a null result.
                    forward(NewAlert.fromPhoneCall(c, intent, s, intent.getStringExtra(TelephonyManager.EXTRA_STATE)));
                }
            }
        }
    };

    /** Starts the phone's GATT services and listens for SMS and calls (once per process). */
    public static synchronized void initialize(Context c) {
        // A second call returns at once, so a later context is ignored and the services are not
        // started twice.
        if (context != null) {
            return;
        }
        // The application context is preferred so the static field does not hold an Activity; c is
        // kept only when getApplicationContext returns null.
        context = (c.getApplicationContext() != null) ? c.getApplicationContext() : c;
        // The bitmask is passed unchanged to BLEManager.
        BLEManager.getInstance(context).startGattServices(0x01 | 0x02);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SMS_RECEIVED);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    /** The settings the devices asked for, one per category (an OGSCNotificationSetting too). */
    public static synchronized void setNotificationSettings(List<? extends OHQNotificationSetting> settings) {
        // Clears first, so a null list leaves no settings and every later event is dropped.
        notificationSettings.clear();
        if (settings != null) {
            notificationSettings.addAll(settings);
        }
    }

    /** The available setting of category; for OTHER (-1), the first category that is neither call nor SMS. */
    private static synchronized OHQNotificationSetting settingFor(int category) {
        // The first setting that both matches and is available is returned, so an unavailable
        // setting earlier in the list does not hide a later available one of the same category.
        for (OHQNotificationSetting s : notificationSettings) {
            int sc = s.getCategory();
            // Example: category -1 with settings of categories 3, 5 and 9 skips 3 and 5 and
            // returns the category-9 setting if it is available.
            boolean match = (category < 0)
                    ? (sc != OHQNotificationSetting.CATEGORY_CALL && sc != OHQNotificationSetting.CATEGORY_SMS)
                    : (sc == category);
            if (match && s.isAvailable()) {
                return s;
            }
        }
        return null;
    }

    /** A status-bar notification was posted (from OHQNotificationListenerService). */
    static void onStatusBarNotification(StatusBarNotification sbn) {
        // Status-bar notifications always use the -1 lookup, so they never take the call or SMS
        // setting.
        OHQNotificationSetting s = settingFor(-1);
        // A notification without a Notification object is dropped before NewAlert is built.
        if (s != null && sbn != null && sbn.getNotification() != null) {
            forward(NewAlert.fromStatusBar(sbn, s));
        }
    }

    private static void forward(NewAlert alert) {
        Context c;
        // The context is read under the class lock because initialize writes it under the same
        // lock; the send runs outside the lock, so a slow BLE call does not block
        // setNotificationSettings.
        synchronized (OHQNotificationService.class) {
            c = context;
        }
        if (alert == null || c == null) {
            return;
        }
        // The int result of notifyNewAlert is only logged here.
        int sent = BLEManager.getInstance(c).notifyNewAlert(alert.toBytes());
        LogHelper.logInfo(TAG, DebugLog.eLogKind.M, alert, "sent to", sent);
    }
}
