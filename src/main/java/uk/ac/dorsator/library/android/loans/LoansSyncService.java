/*
 * Gives the sync framework one process-wide LoansSyncAdapter: onCreate builds it once under LOCK,
 * and onBind, which follows onCreate, returns its binder.
 */
package uk.ac.dorsator.library.android.loans;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Binds the system's sync manager to the {@link LoansSyncAdapter}. */
public class LoansSyncService extends Service
{
	private static final Object LOCK = new Object();
	private static LoansSyncAdapter sSyncAdapter;

	@Override
	public void onCreate()
	{
		super.onCreate();
		synchronized (LOCK) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new LoansSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
