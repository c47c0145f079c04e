package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import static jp.co.ixdadex.healthcare.communicationlibrary.ohq.LibraryTestSupport.await;
import static jp.co.ixdadex.healthcare.communicationlibrary.ohq.LibraryTestSupport.freshLibrary;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.constant.BLEUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.OGSCNotificationSetting;
import standin.ble.StandInGattServerShadow;
import standin.ble.StandInPeripheral;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGattServerShadow.class)
public class PhoneGattServerTest {
    private static final java.util.UUID ALERT = BLEUuids.Service.IXDADEX_CUSTOM_ALERT_NOTIFICATION;
    private static final java.util.UUID NEW_ALERT = BLEUuids.Characteristic.IXDADEX_CUSTOM_NEW_ALERT;

    /**
     * Alert layout: category byte, identifier byte, then the UTF-8 text. For example, alert(3, 2,
     * "0312345678") is 12 bytes long.
     */
    private static byte[] alert(int category, int identifier, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] b = Arrays.copyOf(new byte[]{(byte) category, (byte) identifier}, 2 + t.length);
        System.arraycopy(t, 0, b, 2, t.length);
        return b;
    }

    /** A GSM SMS-DELIVER PDU from 5551234567, text "Hi". */
    private static final byte[] SMS_PDU = {0x00, 0x04, 0x0A, (byte) 0x81, 0x55, 0x15, 0x32, 0x54, 0x76, 0x00, 0x00,
            0x42, 0x20, 0x10, 0x21, 0x43, 0x00, 0x00, 0x02, (byte) 0xC8, 0x34};

    @Test
    public void deviceReadsCurrentTimeAndReceivesNewAlertsForSmsCallsAndNotifications() throws Exception {
        Context context = freshLibrary();
        OHQBleManager.getInstance(context);   // starts the phone's GATT services
        // The identifiers 1, 2 and 3 given to SMS, call and instant message here appear as the
        // second byte of the expected alerts below.
        OHQNotificationService.setNotificationSettings(List.of(
                new OGSCNotificationSetting(OHQNotificationSetting.CATEGORY_SMS, "en", (byte) 1, true, "SMS"),
                new OHQNotificationSetting(OHQNotificationSetting.CATEGORY_CALL, "en", (byte) 2),
                new OHQNotificationSetting(OHQNotificationSetting.CATEGORY_INSTANT_MESSAGE, "en", (byte) 3)));

        StandInPeripheral watch = new StandInPeripheral("BLEsmart_W", "00:00:00:00:20:01");
        StandInGattServerShadow.register(watch);

        Calendar phoneClock = Calendar.getInstance();
        phoneClock.set(2024, Calendar.MAY, 5, 7, 8, 9);   // a Sunday
        // The phone time is fixed before the watch reads it, so the expected bytes follow from
        // this clock.
        SystemClock.setCurrentTimeMillis(phoneClock.getTimeInMillis());
        watch.connectToPhone(BLEUuids.Service.CURRENT_TIME);
        byte[] time = watch.readFromPhone(BLEUuids.Service.CURRENT_TIME, BLEUuids.Characteristic.CURRENT_TIME);
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x07, 5, 5, 7, 8, 9, 7, 0, 0}, time);

        watch.connectToPhone(ALERT);
        watch.subscribeToPhone(ALERT, NEW_ALERT);
        // Reading the CCCD back shows that the subscription was stored on the phone side.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, watch.readCccdFromPhone(ALERT, NEW_ALERT));

        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0312345678");
        context.sendBroadcast(call);
        context.sendBroadcast(new Intent(OHQNotificationService.ACTION_SMS_RECEIVED)
                .putExtra("pdus", new Object[]{SMS_PDU}));
        // Both broadcasts are handled only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = new Notification.Builder(context, "c").setContentTitle("Lunch at noon")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build();
        // The listener service is created directly, so notifications are fed to it by calling
        // onNotificationPosted, not by posting them through the system.
        OHQNotificationListenerService listener = Robolectric.setupService(OHQNotificationListenerService.class);
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null, 0, 0, n,
                Process.myUserHandle(), null, 0));
        // A group summary with no text lines gives its title.
        Notification summary = new Notification.Builder(context, "c").setContentTitle("2 new messages").setGroup("g")
                .setGroupSummary(true).setSmallIcon(android.R.drawable.ic_dialog_info).build();
        summary.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, new CharSequence[0]);
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 2, null, 0, 0, summary,
                Process.myUserHandle(), null, 0));

        List<byte[]> got = watch.notificationsFromPhone();
        // Alerts arrive asynchronously, in the order the events were produced: call (category 3),
        // SMS (5), then the two app notifications (9).
        await(() -> got.size() == 4);
        assertArrayEquals(alert(3, 2, "0312345678"), got.get(0));
        assertArrayEquals(alert(5, 1, "5551234567"), got.get(1));
        assertArrayEquals(alert(9, 3, "Lunch at noon"), got.get(2));
        assertArrayEquals(alert(9, 3, "2 new messages"), got.get(3));

        // Without the contacts permission, the caller's number is sent.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            // The query throws SecurityException, which is how a missing READ_CONTACTS permission
            // surfaces when the caller is looked up.
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new SecurityException("READ_CONTACTS"); }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        context.sendBroadcast(call);
        shadowOf(Looper.getMainLooper()).idle();
        // Four alerts came before, so this fifth one is the repeated call. It still carries the
        // raw number.
        await(() -> got.size() == 5);
        assertArrayEquals(alert(3, 2, "0312345678"), got.get(4));
    }
}
