/*
 * Android notification listener that passes every posted status-bar notification, unchanged, to
 * OHQNotificationService, which decides whether it becomes an alert; it keeps no state of its own.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Receives the status-bar notifications (once the user grants notification access) and hands
 * them to OHQNotificationService.
 */
public class OHQNotificationListenerService extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        OHQNotificationService.onStatusBarNotification(sbn);
    }
}
