/*
 * Builds, posts and cancels three renewal notifications: library refused renewal, auto-renewal
 * succeeded, and books need renewing. Each uses the Notification constructor with
 * setLatestEventInfo, plays the default sound, alerts only once per id while shown, and opens the
 * loans screen when tapped. AutoRenewAction posts the refusal and success notifications.
 * NotifyRenewAction posts or cancels the need-renewing one. Renewals clears them all when the
 * helper action is set to nothing.
 */
package uk.ac.dorsator.library.android.renewal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import uk.ac.dorsator.library.android.LoansActivity;
import uk.ac.dorsator.library.android.R;

public class RenewalNotifications {

    /**
     * The success notification also posts under this refusal id, so a success and a refusal
     * replace each other in the tray rather than stacking.
     */
    public static int NOTIFICATION_ID_LIBRARY_REFUSED_RENEW = 1;
    public static int NOTIFICATION_ID_STANDARD_SHOULD_RENEW = 2;

    private RenewalNotifications() {
        
    }

    static void notifyLibraryRefusedRenewal(Context c) {
        Resources res = c.getResources();
        String title = res.getString(R.string.librefusedRenewalTitle);
        String minor = res.getString(R.string.libRefusedRenewalMinor);
        Notification n = new Notification(R.drawable.ic_notify,
                minor,
                System.currentTimeMillis());

        n.defaults = Notification.DEFAULT_SOUND;
        // Auto-cancel removes the notification once tapped, and only-alert-once keeps a re-post
        // under the same id from sounding again.
        n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.tickerText = minor;
        n.setLatestEventInfo(c, title, minor, openLoansActivityIntent(c));

        getNotificationManager(c).notify(NOTIFICATION_ID_LIBRARY_REFUSED_RENEW, n);
    }

    static void notifyAutoRenewalSuccessfull(Context c) {
        Resources res = c.getResources();
        String title = res.getString(R.string.autoRenewSuccessfullTitle);
        String minor = res.getString(R.string.autoRenewSuccessfullMinor);
        Notification n = new Notification(R.drawable.ic_notify,
                title,
                System.currentTimeMillis());

        n.defaults = Notification.DEFAULT_SOUND;
        n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.tickerText = title;
        n.setLatestEventInfo(c, title, minor, openLoansActivityIntent(c));

        // Same id as the refusal notification, so this replaces any refusal still showing.
        getNotificationManager(c).notify(NOTIFICATION_ID_LIBRARY_REFUSED_RENEW, n);
    }

    private static NotificationManager getNotificationManager(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Request code 0 and flags 0 mean each call returns the same PendingIntent for the loans
     * screen, which all three notifications share.
     */
    static PendingIntent openLoansActivityIntent(Context c) {
        Intent i = new Intent(c, LoansActivity.class);
        return PendingIntent.getActivity(c, 0, i, 0);
    }

    static void notifyBooksNeedRenewing(Context c) {
        Resources res = c.getResources();
        String title = res.getString(R.string.booksNeedRenewingTitle);
        String minor = res.getString(R.string.booksNeedRenewingMinor);
        Notification n = new Notification(R.drawable.ic_notify,
                title,
                System.currentTimeMillis());

        // There is no auto-cancel flag here, so tapping leaves it in place; it goes away only
        // through cancelBooksNeedRenewingNotification or cancelAllNotifications.
        n.defaults = Notification.DEFAULT_SOUND;
        n.flags |= Notification.FLAG_ONGOING_EVENT; // this makes the notification uncancelable
        n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        n.tickerText = title;

        n.setLatestEventInfo(c, title, minor, openLoansActivityIntent(c));

        getNotificationManager(c).notify(NOTIFICATION_ID_STANDARD_SHOULD_RENEW, n);
    }

    static void cancelBooksNeedRenewingNotification(Context c) {
        getNotificationManager(c).cancel(NOTIFICATION_ID_STANDARD_SHOULD_RENEW);
    }

    /**
     * Clears every notification this app has posted, including both ids above.
     */
    static void cancelAllNotifications(Context c) {
        getNotificationManager(c).cancelAll();
    }
}
