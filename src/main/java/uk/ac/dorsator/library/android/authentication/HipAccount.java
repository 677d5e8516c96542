/*
 * Holds a username and password for signing in to HIP; a null for either throws
 * NullPointerException at construction.
 */
package uk.ac.dorsator.library.android.authentication;

import com.google.common.base.Preconditions;

import uk.ac.dorsator.library.horizon.Account;

/** A library user's HIP sign-in details. */
public class HipAccount implements Account
{
	private final String mUsername;
	/**
	 * The same CharSequence object that was passed in is stored and returned.
	 */
	private final CharSequence mPassword;

	public HipAccount(String username, CharSequence password)
	{
		mUsername = Preconditions.checkNotNull(username, "username");
		mPassword = Preconditions.checkNotNull(password, "password");
	}

	@Override
	public String getUsername()
	{
		return mUsername;
	}

	@Override
	public CharSequence getPassword()
	{
		return mPassword;
	}
}
