package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Objects;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

/**
 * This class provides Bluetooth Hes New Alert.
 * 
 *
 */
public class NewAlert {
    /** new alert category id */
    private int categoryId;

    /** 
     * new alert notification identifier.
     **/
    private int notificationIdentifier;

    /** new alert incoming sender information */
    private String textString;

    /** unique identification information for this class */
    private static final String TAG = "c";
    
    /**
     * Constructor.
     * 
     * @param categoryId
     *            new alert category id
     * @param notificationIdentifier
     *            new alert notification identifier
     * @param textString
     *            new alert incoming sender information
     */
    private NewAlert(int categoryId, int notificationIdentifier, String textString) {
        this.categoryId = categoryId;
        this.notificationIdentifier = notificationIdentifier;
        this.textString = textString;
    }

    /**
     * Looks up the contact display name for a phone number.
     * 
     * @param context
     *            the context
     * @param phoneNumber
     *            sender phone number
     * @return new alert incoming sender information
     */
    private static String lookupContactName(Context context, String phoneNumber) {
        Cursor cursor;
        String displayName = null;
        if (context == null || phoneNumber == null) {
            LogHelper.logError(TAG, DebugLog.eLogKind.M, "argument is null");
            return displayName;
        }
        try {
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
                    new String[] {
                        PhoneLookup.DISPLAY_NAME
                    },
                    null,
                    null,
                    null
                    );
            // A null cursor or no matching contact leaves the name null, which callers treat as
            // "use the phone number".
            if (cursor == null) {
                return displayName;
            }
            if (cursor.moveToFirst()) {
                displayName =
                        cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }
            cursor.close();
        } catch (SecurityException se) {
            LogHelper.logException(TAG, DebugLog.eLogKind.M, se, se.getMessage());
            // A missing contacts permission yields null, so callers fall back on the number.
            displayName = null;
        }
        return displayName;
    }

    /**
     * get information to send to subject from received SMS.
     * 
     * @param context
     *            the context
     * @param intent
     *            intent of received SMS
     * @param notificationSetting
     *            detail of new alert service to subject
     * @return new alert incoming sender information, if could not get contact information then get
     *         sender phone number only
     */
    protected static synchronized NewAlert fromSms(Context context,
            Intent intent, OHQNotificationSetting notificationSetting) {
        String phoneNumber;
        NewAlert newAlert = null;

        // Returns null when the intent has no extras or no "pdus" entry.
        if (intent.getExtras() == null) {
            return newAlert;
        }

        Object[] smsObjects = (Object[]) intent
                .getExtras().get("pdus");
        if (smsObjects == null) {
            return newAlert;
        }

        // Every PDU is parsed, but only the first message's originating address is used, so a
        // multi-part SMS yields one alert.
        SmsMessage[] messages = new SmsMessage[smsObjects.length];
        int offset = 0;
        for (Object message : smsObjects) {
            messages[offset++] = SmsMessage
                    .createFromPdu((byte[])message);
        }
        offset = 0;
        // An empty PDU array yields null.
        if (0 != messages.length) {
            phoneNumber = messages[offset].getDisplayOriginatingAddress();
            String displayName = lookupContactName(context, phoneNumber);
            if (displayName == null) {
                displayName = phoneNumber;
            }
            phoneNumber = displayName;
            int categoryId = notificationSetting.getCategory();
            int notificationIdentifier =
                    notificationSetting.getIdentifier();
            newAlert = new NewAlert(categoryId,
                    notificationIdentifier, phoneNumber);
        }
        return newAlert;
    }

    /**
     * get information to send to subject from received call.
     * 
     * @param context
     *            the context
     * @param intent
     *            intent of phone state change
     * @param notificationSetting
     *            detail of new alert service to subject
     * @param state
     *            phone state compared with the ringing state when no incoming number is given
     * @return new alert incoming sender information, if could not get contact information then get
     *         sender phone number only
     */
    protected static synchronized NewAlert fromPhoneCall(Context context,
            Intent intent, OHQNotificationSetting notificationSetting, String state) {
        NewAlert newAlert = null;

        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Only the ringing state produces an alert; any other state returns null.
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
            return newAlert;
        }

        String phoneNumber =
                intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // A missing number returns null only when the caller's state is also ringing. Otherwise
        // the alert is built anyway. With a null number, lookupContactName returns null, the text
        // stays null, and toBytes sends only the two header bytes.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                return newAlert;
            }
        }
        int categoryId = notificationSetting.getCategory();
        int notificationIdentifier =
                notificationSetting.getIdentifier();
        String displayName = lookupContactName(context, phoneNumber);
        if (displayName == null) {
            LogHelper.logWarning(TAG, DebugLog.eLogKind.M, "contactName:", displayName);
        } else {
            phoneNumber = displayName;
        }
        newAlert =
                new NewAlert(categoryId,
                        notificationIdentifier, phoneNumber);
        return newAlert;
    }

    /**
     * get information to send to subject from notify.
     * 
     * @param sbn
     *            the sbn
     * @param notificationSetting
     *            detail of new alert service to subject
     * @return the new alert
     */
    protected static synchronized NewAlert fromStatusBar(StatusBarNotification sbn,
            OHQNotificationSetting notificationSetting) {
        Bundle notifBundle = null;
        boolean isGetText = true;
        Notification notification = sbn.getNotification();
        String groupKey = notification.getGroup();
        String text = null;

        // An ungrouped notification uses its title as the text.
        if (groupKey == null) {
            // Individual notification
            notifBundle = notification.extras;
            text = Objects.toString(notifBundle.getCharSequence(Notification.EXTRA_TITLE), null);
        } else {
            // Group notification
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == Notification.FLAG_GROUP_SUMMARY) {

                // Send only Summary
                notifBundle = notification.extras;
                // For a group summary, the first text line is preferred, with the title as
                // fallback. Child notifications of a group produce no alert, so a group is
                // reported once, through its summary.
                CharSequence[] stringArray = notifBundle
                        .getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (stringArray != null && stringArray.length > 0) {
                    text = stringArray[0].toString();
                } else {
                    text = Objects.toString(notifBundle.getCharSequence(Notification.EXTRA_TITLE), null);
                }
            } else {
                // send no notification
                isGetText = false;
            }
        }

        NewAlert newAlert = null;
        // isGetText is false only for grouped non-summary notifications, which return null.
        if (isGetText == true) {
            int categoryId = notificationSetting.getCategory();
            int notificationIdentifier =
                    notificationSetting.getIdentifier();
            newAlert = new NewAlert(categoryId,
                    notificationIdentifier, text);
        }
        return newAlert;
    }

    /**
     * Converting to byte sequence.
     * 
     * @return byte sequence converted
     */
    public byte[] toBytes() {
        // If the charset is not supported, this empty array is returned.
        byte[] data = new byte[0];
        try {
            // Each header field is cast to a byte, keeping only its low 8 bits. For example, a
            // categoryId of 300 is sent as 44.
            byte[] headerByteArr = {(byte)this.categoryId, (byte)this.notificationIdentifier};
            byte[] textStringByteArr;
            byte[] listByte;
            // A null text sends the 2-byte header alone. An empty string also gives 2 bytes,
            // through the concatenation path.
            if (this.textString != null) {
                textStringByteArr = textString.getBytes("UTF8");
                // the text is limited to 18 bytes
                if (textStringByteArr.length > 18) {
                    // The cut is by bytes and backs off to the start of a multi-byte UTF-8 character
                    // at the boundary. For example, a 20-byte ASCII text keeps its first 18 bytes,
                    // giving 2 + 18 = 20 bytes in total, the maximum.
                    int cut = 18;
                    while (cut > 0 && (textStringByteArr[cut] & 0xC0) == 0x80) cut--;
                    textStringByteArr = Arrays.copyOf(textStringByteArr, cut);
                }
                byte[][] byteArr = {
                        headerByteArr,
                        textStringByteArr,
                        };
                int len = 0;
                for (int i = 0; i < byteArr.length; ++i) {
                    len += byteArr[i].length;
                }
                byte[] tmp = new byte[len];
                int index = 0;
                for (int i = 0; i < byteArr.length; ++i) {
                    System.arraycopy(byteArr[i], 0, tmp, index, byteArr[i].length);
                    index += byteArr[i].length;
                }
                listByte = tmp;
            } else {
                listByte = headerByteArr;
            }
            data = listByte;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * toString method.
     * 
     * @return string information to send to subject
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NewAlert").append("{");
        sb.append("CategoryId").append("=").append(categoryId).append(", ");
        sb.append("NotificationIdentifier").append("=").append(notificationIdentifier).append(", ");
        sb.append("TextString").append("=").append(textString);
        sb.append("}");
        return sb.toString();
    }
}
