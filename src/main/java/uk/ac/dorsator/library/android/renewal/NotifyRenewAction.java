package uk.ac.dorsator.library.android.renewal;

import android.content.Context;
import android.util.Log;

import org.joda.time.DateTime;

/**
 * An action which notifies the user that items are approaching their due date,
 * and should be renewed.
 */
public enum NotifyRenewAction {
    /**
     * Stateless single instance.
     */
    INSTANCE;

    private static final String TAG = NotifyRenewAction.class.getName();


    /**
     * Perform the action.
     */
    public void perform(Context c) {
        Scheduler s = new Scheduler(c);
        DateTime actionStartTime = s.getRenewHelperActionStartTime(Renewals.getSchedulePolicy(c));

        // Same test as AutoRenewAction, so both actions agree on when the renewal window has
        // opened.
        if (actionStartTime == null || actionStartTime.isAfterNow()) {

            Log.i(TAG, "No books are coming up to being due. Will notify at: " + actionStartTime);
            // Clears the ongoing notification once no loan is inside the window any more.
            RenewalNotifications.cancelBooksNeedRenewingNotification(c);

        } else {

            // Re-posted on every run. FLAG_ONLY_ALERT_ONCE keeps it from sounding again while it
            // is still shown.
            RenewalNotifications.notifyBooksNeedRenewing(c);

        }
    }
}
