/*
 * Value object for a device's wish for one kind of alert: a category, a language string and an
 * availability byte that is also the alert's identifier. There are no setters.
 * OHQNotificationService matches settings by getCategory and skips those whose isAvailable is
 * false.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

/**
 * What a device wants to be told about one kind of phone event. type is the alert category the
 * device shows (Bluetooth alert categories: CATEGORY_CALL for incoming calls, CATEGORY_SMS for
 * SMS; any other category is used for status-bar notifications); isAvailable is sent with each
 * alert as its notification identifier, 0 meaning the device does not want this kind.
 */
public class OHQNotificationSetting {
    public static final int CATEGORY_SIMPLE_ALERT = 0;
    public static final int CATEGORY_CALL = 3;
    public static final int CATEGORY_SMS = 5;
    public static final int CATEGORY_INSTANT_MESSAGE = 9;

    private int type = CATEGORY_SIMPLE_ALERT;
    private String language = "";
    /**
     * Stored as a signed byte; getIdentifier masks it, so byte -1 reads as 255 rather than a
     * negative number.
     */
    private byte isAvailable = 0;

    /**
     * The defaults give category 0, an empty language and an unavailable setting, so settingFor
     * never picks it.
     */
    public OHQNotificationSetting() {
    }

    public OHQNotificationSetting(int type, String language, byte isAvailable) {
        this.type = type;
        // A null language is stored as empty, so getLanguage never returns null.
        this.language = (language == null) ? "" : language;
        this.isAvailable = isAvailable;
    }

    /** Alert category sent as the first byte of a new alert. */
    public int getCategory() {
        return type;
    }

    /** Notification identifier sent as the second byte of a new alert. */
    public int getIdentifier() {
        return isAvailable & 0xFF;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isAvailable() {
        return isAvailable != 0;
    }
}
