/*
 * Starts SchedulerService for each broadcast it receives, except package-replaced broadcasts
 * naming a package other than uk.ac.dorsator.library.android.
 */
package uk.ac.dorsator.library.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.common.base.Strings;

import uk.ac.dorsator.library.android.renewal.SchedulerService;

public class LibraryBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = LibraryBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Ignore replacements of packages other than this app.
		if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			// nullToEmpty turns a missing package name into "", which fails the comparison below
			// and returns early.
			String pkg = Strings.nullToEmpty(intent.getData().getSchemeSpecificPart());
			if (!"uk.ac.dorsator.library.android".equals(pkg)) {
				return;
			}
		}
		Log.d(TAG, "onReceive: " + intent);
		context.startService(new Intent(context, SchedulerService.class));
	}
}
