/*
 * A service that makes one authenticator in onCreate and returns that authenticator's binder to
 * every client that binds.
 */
package uk.ac.dorsator.library.android.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Binds the system's account manager to the {@link AccountAuthenticator}. */
public class AccountAuthenticatorService extends Service
{
	private AccountAuthenticator mAuthenticator;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Made here because onBind reads it.
		mAuthenticator = new AccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mAuthenticator.getIBinder();
	}
}
