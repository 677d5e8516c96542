package uk.ac.dorsator.library.android.renewal;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

import uk.ac.dorsator.library.android.loans.LoansContract;
import uk.ac.dorsator.library.android.util.Accounts;
import uk.ac.dorsator.library.android.util.Preferences;

/**
 * An action which performs auto-renewal of items approaching their due date.
 *
 * <p>This is run when an alarm scheduled by {@link Scheduler} goes off.</p>
 */
enum AutoRenewAction {

    /**
     * Single stateless instance; all state lives in shared preferences and the loans provider.
     */
    INSTANCE;

    private static final String TAG = AutoRenewAction.class.getSimpleName();

    /**
     * The minimum amount of time we should wait before sending another
     * notification that library refused to renew anything. This is so that if
     * library repeatedly refuses to renew, the user isn't annoyed by repeated
     * notifications.
     */
    private static final Period MIN_NOTIFY_DELTA = Period.hours(4);


    /**
     * Holds the wall-clock millis of the last refusal notification, read back by
     * sendNotificationOfFailureIfRequired.
     */
    private static final String PREF_KEY_LAST_AUTO_RENEW_FAILURE_TIME =
            AutoRenewAction.class.getName() + "#lastAutoRenewFailNotificationTime";

    /**
     * Set when a sync is requested. The next run that finds no loan inside the window takes that
     * as success, posts the success notification and clears the flag.
     */
    private static final String PREF_KEY_NOTIFY_NEXT_RUN_IF_NO_RENEWAL_REQUIRED =
            AutoRenewAction.class.getName() + "#notifyNextRunIfNoRenewalsRequired";

    /**
     * Performs the renewal action.
     *
     * @param c if no library account is configured, no action will take place.
     */
    public void perform(Context c) {
        // Runs on the RenewActionService worker thread, or on the thread from
        // asyncUpdateRenewHelperAction, because it queries the loans provider.
        Log.i(TAG, "Beginning auto renewal action.");
        ContentResolver cr = c.getContentResolver();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        Account account = Accounts.getAccount(c);
        if (account == null) {
            Log.e(TAG, "No library account available, cannot renew!");
            return;
        }

        Scheduler scheduler = new Scheduler(c);

        Scheduler.SchedulePolicy policy = Renewals.getSchedulePolicy(c);

        DateTime actionStartTime = scheduler.getRenewHelperActionStartTime(policy);

        // Null means there are no loans. A future start means the earliest due date is still more
        // than the configured days away.
        if (actionStartTime == null || actionStartTime.isAfterNow()) {
            Log.i(TAG, "No action required, start time not yet reached. Start is: " + actionStartTime);
            if (Preferences.getBool(c, PREF_KEY_NOTIFY_NEXT_RUN_IF_NO_RENEWAL_REQUIRED, false)) {
                RenewalNotifications.notifyAutoRenewalSuccessfull(c);
                Preferences.setBool(c, PREF_KEY_NOTIFY_NEXT_RUN_IF_NO_RENEWAL_REQUIRED, false);
            }
        } else {

            // Key and default of 3 must match Renewals.getSchedulePolicy, or the cut-off will not
            // line up with the start time.
            Period daysBeforeDue = Period.days(prefs.getInt(Renewals.PREF_KEY_ACTION_DAYS_BEFORE_DUE, 3));
            // The start time is midnight GMT of the earliest due date minus the days, so adding
            // them back gives midnight GMT of that due date. For example, earliest due on the 10th
            // with 3 days: start is the 7th 00:00, cut-off is the 10th 00:00.
            DateTime cutOff = actionStartTime.plus(daysBeforeDue);

            Log.i(TAG, String.format(
                    "Renewing loans due up to %s days from %s. Cut off calculated as: %s",
                    daysBeforeDue, actionStartTime, cutOff));

            // Any loan with a due date up to the cut off should be renewed.

            ContentValues values = new ContentValues();

            // This update runs before the checks below, so matched rows are left REQUESTED
            // whichever branch runs.
            values.put("renew_state", LoansContract.LoansTable.SyncState.REQUESTED.ordinal());

            String whereClause = "due_date <= ?";

            // Due dates are compared as epoch millis, the same unit Scheduler reads them in.
            int updated = cr.update(LoansContract.CONTENT_URI, values, whereClause, new String[]{
                    Long.toString(cutOff.getMillis())
            });
            Log.i(TAG, String.format("%d loans selected for renewal.", updated));

            if (updated == 0) {

                // No loans need renewal, so do nothing.
                Log.i(TAG, "not renewing because no loans are within cut off.");

            } else if (getRenewalWithLibraryRefusalCount(cr) > 0) {

                // The library refused to renew one or more loans, so don't keep
                // trying. Instead, notify the user if we haven't done so recently.
                Log.i(TAG, "not renewing because library refused to renew one or more loans.");

                sendNotificationOfFailureIfRequired(c);

            } else {

                // Set before the sync is requested, so the success notice depends only on a later
                // run seeing no loans in the window.
                Preferences.setBool(c, PREF_KEY_NOTIFY_NEXT_RUN_IF_NO_RENEWAL_REQUIRED, true);

                // Request a sync of the loans table, which renews the loans
                // marked as requested above.
                Bundle extras = new Bundle();
                // The empty extras request an ordinary sync. The loans sync adapter is what talks
                // to the library.
                ContentResolver.requestSync(account, "io.h4l.huddersfield.library.loans.LoansContentProvider", extras);
            }


        }
    }

    /**
     * Counts the number of loans that have a non-empty renewal error string.
     *
     * @return the count
     */
    private static int getRenewalWithLibraryRefusalCount(ContentResolver resolver) {
        Cursor cursor = null;
        try {
            // An aggregate query, so the cursor has exactly one row. The count is 0 when no loan
            // has an error text.
            cursor = resolver.query(LoansContract.CONTENT_URI,
                    new String[]{"count(_id)"},
                    "length(renewal_error) > 0",
                    null,
                    null
            );

            cursor.moveToFirst();
            return cursor.getInt(0);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Posts the refusal notification at most once per MIN_NOTIFY_DELTA. With no stored time the
     * default 0 is the epoch, so the first refusal always notifies.
     */
    private static void sendNotificationOfFailureIfRequired(Context context) {

        DateTime lastRunDateTime = new DateTime(
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getLong(PREF_KEY_LAST_AUTO_RENEW_FAILURE_TIME, 0),
                DateTimeZone.forID("GMT"));

        // Compares instants, so the GMT zone has no effect on the result. At exactly 4 hours since
        // the last notice it notifies again.
        boolean notificationRequired = !lastRunDateTime.plus(MIN_NOTIFY_DELTA).isAfterNow();

        if (notificationRequired) {
            RenewalNotifications.notifyLibraryRefusedRenewal(context);
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(PREF_KEY_LAST_AUTO_RENEW_FAILURE_TIME, System.currentTimeMillis())
                    .commit();
        }
    }
}
