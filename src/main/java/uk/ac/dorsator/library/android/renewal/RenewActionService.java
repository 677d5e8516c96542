package uk.ac.dorsator.library.android.renewal;

import android.app.IntentService;
import android.content.Intent;

/**
 * A service that does the work of performing a renewal helper action, started
 * by {@link RenewAlarmReceiver}. A broadcast receiver doesn't have a long-enough
 * lifecycle to run background networking and other operations.
 *
 * The wake-lock taken by the receiver is released once the action completes.
 */
public class RenewActionService extends IntentService {

    public RenewActionService() {
        super(RenewActionService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its own worker thread and handles queued intents one at a
        // time.
        Renewals.updateRenewHelperAction(RenewActionService.this);
        // Released only after the action returns, so the device stays awake through the query and
        // sync request.
        Renewals.releaseWakeLock();
    }
}
