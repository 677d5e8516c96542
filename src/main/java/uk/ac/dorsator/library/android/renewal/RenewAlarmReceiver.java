package uk.ac.dorsator.library.android.renewal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A receiver that wakes when it's time to run the renewal helper action.
 */
public class RenewAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RenewAlarmReceiver", "Received alarm broadcast: " + intent);
        // The lock must be taken here. Once onReceive returns, the device may sleep before the
        // service starts.
        Renewals.aquireWakeLock(context);
        context.startService(new Intent(context, RenewActionService.class));
    }
}
