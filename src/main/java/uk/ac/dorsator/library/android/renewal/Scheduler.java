package uk.ac.dorsator.library.android.renewal;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Period;

import uk.ac.dorsator.library.android.loans.LoansContract;

/**
 * Since books must be renewed *before* they become overdue this class provides
 * the means to set an alarm to perform an action such as being notified that
 * it's now time to renew.
 *
 * <p>The alarm is set for a random time around midday on the day the action
 * should start, so that not every device contacts the library at the same
 * moment.</p>
 */
public class Scheduler {

    private static final String TAG = Scheduler.class.getSimpleName();

    private static final String[] LOANS_QUERY_PROJECTION = new String[]{
            "due_date",
            "name"
    };

    /**
     * The context used to reach system services and build alarm intents.
     */
    private final Context mContext;

    /**
     * A content resolver.
     */
    private final ContentResolver mContentResolver;

    /**
     * An alarm manager.
     */
    private final AlarmManager mAlarmManager;

    public Scheduler(Context c) {
        // A null context fails here rather than later, inside a system-service call.
        mContext = Preconditions.checkNotNull(c);
        mContentResolver = c.getContentResolver();
        mAlarmManager = (AlarmManager) Preconditions.checkNotNull(c.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Schedule the next action.
     */
    public void schedule(SchedulePolicy policy) {

        // Start date only. The time of day is added below.
        LocalDate actionDate = getRenewalHelperActionStartDate(policy);

        if (actionDate == null) {

            Log.i(TAG, "No loans found, not scheduling anything.");
            cancelAnyExistingAlarms();

        } else {

            // Any earlier alarm is replaced, because the PendingIntent is equal each time. If the
            // moment has already passed, AlarmManager fires straight away.
            DateTime actionTime = actionDate.toDateTime(getRandomTimeAroundMidDay(), DateTimeZone.forID("GMT"));
            Log.i(TAG, "Scheduling renew action at: " + actionTime);
            scheduleAtTime(actionTime.getMillis());

        }
    }

    /**
     * Gets the date at which the renewal helper action should start.
     *
     * <p>Note that this date does not include the random time of day that
     * {@link #schedule(SchedulePolicy)} adds to it.</p>
     *
     * @return the date, or null if there are no loans
     */
    public LocalDate getRenewalHelperActionStartDate(SchedulePolicy policy) {

        LocalDate earliestRenewal = getOldestDueDate(parseDates(queryLoans()));
        LocalDate actionDate;

        if (earliestRenewal == null) {

            actionDate = null;

        } else {

            // Example: earliest due date the 10th with a 3-day policy gives the 7th. For an
            // overdue loan the result is in the past.
            actionDate = earliestRenewal.minus(policy.getTimeBeforeDueDate());
        }

        return actionDate;
    }

    public DateTime getRenewHelperActionStartTime(SchedulePolicy policy) {
        LocalDate date = getRenewalHelperActionStartDate(policy);
        // Midnight GMT of the start date. The actions compare this with now, so the window opens
        // at midnight GMT rather than at the scheduled alarm time.
        return date == null ? null : date.toDateTimeAtStartOfDay(DateTimeZone.forID("GMT"));
    }

    private LocalTime getRandomTimeAroundMidDay() {
        LocalTime time = new LocalTime(11, 30);

        // nextInt(59) gives 0 to 58 minutes and nextInt(60) gives 0 to 59 seconds. The result lies
        // between 11:30:00 and 12:28:59.
        Period randomMinutes = Period.minutes(new Random().nextInt(59));
        Period randomSecs = Period.seconds(new Random().nextInt(60));

        time = time.plus(randomMinutes).plus(randomSecs);

        return time;
    }

    private Cursor queryLoans() {
        // Every loan is read, whatever its renew state. Column 0 is due_date.
        return mContentResolver.query(LoansContract.CONTENT_URI, LOANS_QUERY_PROJECTION,
                null, null, null);

    }

    private ImmutableList<LocalDate> parseDates(Cursor loanQuery) {

        // A null cursor is treated as no loans, so schedule cancels the alarm.
        if (loanQuery != null) {

            ImmutableList.Builder<LocalDate> builder = new ImmutableList.Builder<LocalDate>();

            while (loanQuery.moveToNext()) {

                // due_date is epoch millis. LocalDate takes the calendar date in the device's
                // default zone.
                builder.add(parseDate(loanQuery.getLong(0)));
            }

            // The cursor is closed here, so queryLoans callers must not reuse it.
            loanQuery.close();
            return builder.build();

        } else {

            return ImmutableList.of();
        }
    }

    private LocalDate parseDate(long date) {
        return new LocalDate(date);
    }

    /**
     * Returns the earliest date in the list, or null when the list is empty. Ties keep the first
     * one found.
     */
    private LocalDate getOldestDueDate(List<LocalDate> dates) {
        if (!dates.isEmpty()) {

            LocalDate oldest = dates.get(0);

            for (int i = 1; i < dates.size(); ++i) {
                if (oldest.isAfter(dates.get(i))) {
                    oldest = dates.get(i);
                }
            }

            return oldest;

        } else {

            return null;
        }
    }

    /**
     * Prevents any already scheduled alarm from occurring.
     */
    private void cancelAnyExistingAlarms() {
        mAlarmManager.cancel(Renewals.getAlarmManagerIntent(mContext));
    }

    /**
     * Schedules a wake-up alarm at the specified time.
     */
    private void scheduleAtTime(long timeMillis) {
        mAlarmManager.set(AlarmManager.RTC_WAKEUP,
                timeMillis,
                Renewals.getAlarmManagerIntent(mContext));
    }

    /**
     * Describes how long before the earliest due date the renewal helper
     * action should start.
     */
    public static class SchedulePolicy {

        /**
         * The amount of time prior to the due of our renewables that our
         * renewing must commence.
         */
        private final Period mTimeBeforeRenewalDue;

        public SchedulePolicy(Period timeBefore) {
            // A null period is rejected at construction, so getTimeBeforeDueDate never returns
            // null.
            mTimeBeforeRenewalDue = Preconditions.checkNotNull(timeBefore);
        }

        /**
         * Returns the amount of time prior to the due of our renewables that our
         * renewing must commence.
         * @return the time period
         */
        public Period getTimeBeforeDueDate() {
            return mTimeBeforeRenewalDue;
        }
    }
}
