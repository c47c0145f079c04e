package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OHQNotificationSetting;

/**
 * class for saving of status notification settings
 * <p>
 *       class to save status notification settings.<br/>
 *       A notice notification flag (Yes or No) is saved
 *       together with the phrase to be noticed.
 *       Phrases longer than 16 characters are truncated.<br/>
 * </p>
 */
public class OGSCNotificationSetting extends OHQNotificationSetting {
    private boolean notifyEnable = false;
    private String priorityText = "";


    /**
     * Constructor
     */
    public OGSCNotificationSetting() {
    }


    /**
     * Constructor
     * <p>
     *       Set the transmitted status notification setting types in class.
     * </p>
     * @param type
     *         Notification setting types
     * @param language
     *         Language settings
     * @param isAvailable
     *         Notification administrations
     * @param notifyEnable
     *         Notice notification flag
     * @param textInfo
     *         Phrase to be noticed
     */
    public OGSCNotificationSetting(int type, String language, byte isAvailable, boolean notifyEnable, String textInfo) {
        // The base class keeps the type, the language and the availability. This class adds only
        // the flag and the phrase.
        super(type, language, isAvailable);

        this.notifyEnable = notifyEnable;

        // Writing the phrase here and reading it in getPriorityText both lock on this object.
        synchronized (this) {
            // A null phrase is stored as an empty string, so the getter never returns null.
            if (textInfo == null) {
                this.priorityText = "";
            } else if (textInfo.length() <= 16) {
                this.priorityText = textInfo;
            } else {
                this.priorityText = textInfo.substring(0, 16);
            }
        }
    }


    /**
     * To acquire notice notification flag (Yes or No).
     * @return (true:active false:non-active)
     */
    public Boolean getNotifyEnable() {
        // The primitive flag is boxed, so the result is never null.
        return Boolean.valueOf(this.notifyEnable);
    }


    /**
     * To acquire notice notification phrases.
     * @return Phrases
     */
    public String getPriorityText() {
        synchronized (this) {
            return this.priorityText;
        }
    }
}
