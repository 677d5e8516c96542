/*
 * Runs on an IntentService worker thread, building a Scheduler that sets or cancels the renewal
 * alarm from the earliest loan due date.
 */
package uk.ac.dorsator.library.android.renewal;

import android.app.IntentService;
import android.content.Intent;

/**
 * A service entry point for instantiating the {@link Scheduler}.
 */
public class SchedulerService extends IntentService {

    public SchedulerService() {
        super(SchedulerService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Scheduler s = new Scheduler(this);
        s.schedule(Renewals.getSchedulePolicy(this));
    }
}
