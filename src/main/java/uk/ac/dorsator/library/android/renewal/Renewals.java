/*
 * Holds the renewal settings and links the alarm, the wake lock and the helper action. The alarm
 * PendingIntent targets RenewAlarmReceiver, which takes the shared wake lock and starts
 * RenewActionService; that service runs updateRenewHelperAction and then releases the lock. The
 * chosen action and the days-before-due count are stored in preferences as ints. The days count
 * becomes the SchedulePolicy that Scheduler and both actions use to decide when renewing starts.
 */
package uk.ac.dorsator.library.android.renewal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.collect.ImmutableList;

import org.joda.time.Period;

import uk.ac.dorsator.library.android.util.Enums;
import uk.ac.dorsator.library.android.util.Preferences;

/**
 * A collection of renewal-related features.
 */
public class Renewals {

    private static final String TAG = Renewals.class.getSimpleName();

    /**
     * Guards sWakeLock so acquire calls from the receiver and release calls from the service
     * thread don't interleave.
     */
    private static final Object LOCK = new Object();

    private static PowerManager.WakeLock sWakeLock = null;

    public static final String PREF_KEY_ACTION_DAYS_BEFORE_DUE =
            Renewals.class.getName() + "#actionDaysBeforeDue";

    public static final String PREF_KEY_RENEW_HELPER_ACTION =
            Renewals.class.getName() + "#renewHelperAction";

    public static enum RenewHelperAction {
        NOTHING, AUTO_RENEW, NOTIFY;

        public static final ImmutableList<RenewHelperAction> ITEMS = ImmutableList.copyOf(RenewHelperAction.values());
    }

    private Renewals() {

    }

    /**
     * Gets the intent that the alarm manager should fire when the renewal
     * helper action is due.
     */
    public static PendingIntent getAlarmManagerIntent(Context c) {
        Intent i = new Intent(c, RenewAlarmReceiver.class);
        return PendingIntent.getBroadcast(c, 0, i, 0);
    }

    /**
     * Only one lock is held at a time. A lock left from a run that never released is released
     * first, and then a new partial lock is taken to keep the CPU running until the service
     * finishes.
     */
    static void aquireWakeLock(Context c) {
        synchronized (LOCK) {
            if (sWakeLock != null) {
                Log.e(TAG, "aquireWakeLock() called with existing lock active. Releasing old lock...");
                sWakeLock.release();
                sWakeLock = null;
            }

            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);

            sWakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "RenewActionLock");

            sWakeLock.acquire();
        }
    }

    static void releaseWakeLock() {
        synchronized (LOCK) {
            if (sWakeLock == null) {
                Log.e(TAG, "releaseWakeLock() called with no lock active.");
            } else {
                sWakeLock.release();
                sWakeLock = null;
            }

        }
    }

    public static RenewHelperAction getChosenRenewHelperAction(Context c) {
        // The action is stored as its ordinal, so reordering the enum constants would change what
        // saved values mean. NOTIFY is used when nothing is stored.
        int action = PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_RENEW_HELPER_ACTION, RenewHelperAction.NOTIFY.ordinal());
        return Enums.<RenewHelperAction>get(action, RenewHelperAction.ITEMS, RenewHelperAction.NOTIFY);
    }

    public static void setChosenRenewHelperAction(Context c, RenewHelperAction action) {
        Preferences.setInt(c, PREF_KEY_RENEW_HELPER_ACTION, action.ordinal());
        // Choosing NOTHING clears every posted notification, including the ongoing need-renewing
        // one.
        if (action == RenewHelperAction.NOTHING) {
            RenewalNotifications.cancelAllNotifications(c);
        }
    }

    /**
     * Run the chosen RenewHelperAction.
     *
     * <p>Perform the action which the user has chosen to be carried out when
     * a renewable book comes up to it's due date.</p>
     */
    public static void updateRenewHelperAction(Context c) {

        RenewHelperAction action = Renewals.getChosenRenewHelperAction(c);

        // NOTHING runs nothing; AUTO_RENEW marks loans and requests a sync; any other value runs
        // the notify action.
        if (action != RenewHelperAction.NOTHING) {
            if (action == RenewHelperAction.AUTO_RENEW) {
                AutoRenewAction.INSTANCE.perform(c);
            } else {
                NotifyRenewAction.INSTANCE.perform(c);
            }
        }
    }

    public static void asyncUpdateRenewHelperAction(final Context c) {
        // Runs the same work on a new named thread, so the caller is not blocked by the loan
        // queries the actions make.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateRenewHelperAction(c);
            }
        }, "asyncUpdateRenewHelperAction").start();
    }

    public static Scheduler.SchedulePolicy getSchedulePolicy(Context c) {
        // Defaults to 3 days. For example, with the earliest loan due on the 10th, Scheduler
        // starts the action on the 7th.
        int days = Preferences.getInt(c, PREF_KEY_ACTION_DAYS_BEFORE_DUE, 3);
        return new Scheduler.SchedulePolicy(Period.days(days));
    }

}
