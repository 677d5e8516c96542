/*
 * Validates the entered username and password, then tries to open a HIP session with them through
 * an Async call; the outcome comes back through a notifier built on mHandler. Until that outcome
 * arrives, a non-cancellable progress dialog blocks the screen. On success, onSignedIn stores the
 * account with its password and turns on loans syncing. It then answers any waiting authenticator
 * response and finishes. On failure, the dialog is removed and an error message is shown. Because
 * finish() reports cancellation to any response still in the intent, onSignedIn must remove that
 * extra before finishing.
 */
package uk.ac.dorsator.library.android.authentication;

import static uk.ac.dorsator.library.android.Views.requireView;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import hal.android.util.async.Async;
import hal.android.util.async.Notifiers;
import hal.android.util.async.Outcome;
import hal.android.workarounds.FixedProgressDialog;

import java.util.concurrent.Callable;

import uk.ac.dorsator.library.android.LibraryActivity;
import uk.ac.dorsator.library.android.NetworkUtils;
import uk.ac.dorsator.library.android.R;
import uk.ac.dorsator.library.android.loans.LoansContract;
import uk.ac.dorsator.library.android.util.Accounts;
import uk.ac.dorsator.library.horizon.HorizonAuthException;
import uk.ac.dorsator.library.horizon.Session;

/**
 * Checks a username and password against HIP and, when HIP accepts them, adds the library account
 * (which syncs the loans automatically).
 */
public class LoginActivity extends LibraryActivity implements OnClickListener
{
	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Used both for the Account added in onSignedIn and for the result returned to the
	 * authenticator response, so the two always agree.
	 */
	private static final String ACCOUNT_TYPE = "io.h4l.huddersfield.library.authentication";
	/**
	 * Id passed to showDialog and removeDialog; onCreateDialog builds the progress dialog only for
	 * this id.
	 */
	private static final int DIALOG_PROGRESS = 1;

	private Handler mHandler;
	private EditText mUsername;
	private EditText mPassword;
	private TextView mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Bound to the looper of the thread running onCreate; it is handed to the notifier below
		// so the Outcome callbacks, which touch views and the dialog, can be posted to it.
		mHandler = new Handler();

		setContentView(R.layout.activity_login);
		setTitle(R.string.activity_login_title);

		mUsername = requireView(this, R.id.login_username);
		mPassword = requireView(this, R.id.login_password);
		mMessage = requireView(this, R.id.login_txt_message);
		requireView(this, R.id.login_btn_signin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Only the username is trimmed, so a username of only spaces counts as empty, while the
		// password is sent exactly as typed.
		final String username = mUsername.getText().toString().trim();
		final String password = mPassword.getText().toString();
		if (username.length() == 0 || password.length() == 0) {
			showMessage(R.string.login_error_empty);
			return;
		}

		// Hides the message left by an earlier attempt before the new one starts.
		mMessage.setVisibility(View.GONE);
		showDialog(DIALOG_PROGRESS);
		// The null key comes back as the Void key of both callbacks; whether the callable returns
		// or throws decides which callback runs.
		Async.doAsync(null, new Callable<Session>() {
			@Override
			public Session call() throws Exception
			{
				// A fresh portal and HTTP client are built for each attempt, and the returned
				// Session is not kept: success only shows that HIP accepted the credentials.
				return NetworkUtils.newHipPortal(LoginActivity.this).newSession(new HipAccount(username, password));
			}
		}, new Outcome<Void, Session>() {
			@Override
			protected void succeeded(Void key, Session result)
			{
				// Uses the values captured when the button was clicked, not whatever the fields
				// hold now.
				onSignedIn(username, password);
			}

			@Override
			protected void failed(Void key, Throwable error)
			{
				Log.w(TAG, "Sign in failed.", error);
				removeDialog(DIALOG_PROGRESS);
				// Only HorizonAuthException counts as wrong credentials; any other error shows the
				// network message.
				showMessage(error instanceof HorizonAuthException ? R.string.login_error_credentials : R.string.login_error_network);
			}
		}, Notifiers.newThreadSpecificNotifier(mHandler));
	}

	private void onSignedIn(String username, String password)
	{
		Accounts.asyncClearAnyStaleAccountData(this);

		Account account = new Account(username, ACCOUNT_TYPE);
		AccountManager am = AccountManager.get(this);
		// addAccountExplicitly returns false when the account can't be added, for example because
		// it already exists; the stored password is then replaced instead.
		if (!am.addAccountExplicitly(account, password, null)) {
			am.setPassword(account, password);
		}
		// Marks the account syncable for the loans authority and lets the system sync it
		// automatically.
		ContentResolver.setIsSyncable(account, LoansContract.AUTHORITY, 1);
		ContentResolver.setSyncAutomatically(account, LoansContract.AUTHORITY, true);

		// Present only when the account manager started this screen to add an account.
		AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (response != null) {
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
			response.onResult(result);
			// Without this removal, the finish() call below would send onError to the same
			// response right after onResult.
			getIntent().removeExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		}

		removeDialog(DIALOG_PROGRESS);
		finish();
	}

	/** Tells an add-account request that is still waiting that the user left without signing in. */
	@Override
	public void finish()
	{
		// Still set only when onSignedIn did not run, for example when the user backs out.
		AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (response != null) {
			response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
		}
		super.finish();
	}

	/**
	 * Serves both the empty-field and the failure messages; the message stays visible until the
	 * next valid attempt hides it.
	 */
	private void showMessage(int resId)
	{
		mMessage.setText(resId);
		mMessage.setVisibility(View.VISIBLE);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		// Only DIALOG_PROGRESS is built here; any other id falls through to the superclass.
		if (id == DIALOG_PROGRESS) {
			FixedProgressDialog dialog = new FixedProgressDialog(this);
			dialog.setMessage(getString(R.string.login_progress));
			dialog.setIndeterminate(true);
			// Back can't dismiss it; only removeDialog in the failure path or in onSignedIn does.
			dialog.setCancelable(false);
			return dialog;
		}
		return super.onCreateDialog(id, args);
	}
}
