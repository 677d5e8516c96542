/*
 * Robolectric tests for signing in and out. LoginActivity checks the entered credentials against
 * HipStandIn and adds an account only when they are accepted, and signing out through
 * MainActivity's menu removes the account and clears the loans, fines and last sync time. The
 * static helpers signIn, sync and loanCount drive these steps as a user or the sync manager would
 * and are package-visible. ShadowManagedDialogs is installed for the whole class, so the progress
 * and confirmation dialogs run through Activity's own showDialog and removeDialog.
 */
package uk.ac.dorsator.library.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;
import static uk.ac.dorsator.library.android.TestSupport.waitFor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hal.android.workarounds.FixedProgressDialog;
import hipstub.HipStandIn;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import uk.ac.dorsator.library.android.authentication.LoginActivity;
import uk.ac.dorsator.library.android.loans.LoansContract;
import uk.ac.dorsator.library.android.loans.LoansSyncAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowManagedDialogs.class)
public class SignInTest {
	/**
	 * The account type that sign-in must add and that the checks look up in AccountManager.
	 */
	static final String ACCOUNT_TYPE = "io.h4l.huddersfield.library.authentication";

	@After
	public void tearDown() throws Exception {
		TestSupport.forgetDatabases();
	}

	@Before
	public void setUp() throws Exception {
		// Reset before each test, so HipStandIn's state does not depend on the order the tests run
		// in.
		HipStandIn.ensureStarted().reset();
	}

	@Test
	public void signInAddsTheAccountOnlyWhenHipAcceptsThePassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView message = login.findViewById(R.id.login_txt_message);
		// A wrong password comes first: the progress dialog shows while the check runs, then
		// closes once the credentials error becomes visible.
		enter(login, "alice", "rabbit");
		FixedProgressDialog progress = (FixedProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> message.getVisibility() == View.VISIBLE);
		assertEquals(login.getString(R.string.login_error_credentials), message.getText().toString());
		assertFalse(progress.isShowing());

		// With HipStandIn stopped, even the right password fails with the network error; it is
		// restarted in finally.
		HipStandIn.ensureStarted().stop();
		try {
			enter(login, "alice", "wonderland");
			waitFor(() -> message.getVisibility() == View.VISIBLE);
			assertEquals(login.getString(R.string.login_error_network), message.getText().toString());
		} finally {
			HipStandIn.ensureStarted();
		}
		// Neither failure finishes the login screen or adds an account.
		assertFalse(login.isFinishing());
		assertEquals(0, accountManager().getAccountsByType(ACCOUNT_TYPE).length);

		// A password containing & and + must be stored unchanged, and the new account must be
		// syncable, with automatic sync on for the loans authority.
		Account account = signIn("bob", "can&we+fix1t");
		assertEquals("bob", account.name);
		assertEquals("can&we+fix1t", accountManager().getPassword(account));
		assertTrue(ContentResolver.getSyncAutomatically(account, LoansContract.AUTHORITY));
		assertEquals(1, ContentResolver.getIsSyncable(account, LoansContract.AUTHORITY));
	}

	@Test
	public void signOutRemovesTheAccountAndClearsLoansFinesAndSyncTime() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no account, the menu entry reads Sign in and opens LoginActivity.
		assertEquals("Sign in", accountTitle(main));
		shadowOf(main).clickMenuItem(R.id.menuaction_account);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		Account account = signIn("alice", "wonderland");
		// After one sync the account has 4 loans, fines and a nonzero last sync time, all of which
		// sign-out must clear.
		sync(account, new Bundle());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView loans = main.findViewById(R.id.main_txt_loancount);
		waitFor(() -> loans.getText().toString().equals("My Loans (4)"));
		assertEquals("Sign out", accountTitle(main));
		assertTrue(LoansContract.getFines(context) != null && LoansContract.getLastSyncTimeAndResult(context).first.getMillis() > 0);

		// The first confirmation is declined with the negative button, which keeps the account;
		// the second is accepted.
		shadowOf(main).clickMenuItem(R.id.menuaction_account);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, accountManager().getAccountsByType(ACCOUNT_TYPE).length);
		shadowOf(main).clickMenuItem(R.id.menuaction_account);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Removal and clearing are awaited together; the TextView fetched before sign-out then
		// shows the label without a count.
		waitFor(() -> accountManager().getAccountsByType(ACCOUNT_TYPE).length == 0 && loanCount() == 0);
		assertEquals("My Loans", loans.getText().toString());
		assertNull(LoansContract.getFines(context));
		assertEquals(0, LoansContract.getLastSyncTimeAndResult(context).first.getMillis());
		assertEquals("Sign in", accountTitle(main));
	}

	/** Signs in through LoginActivity as the user does; returns once the account is added and old data cleared. */
	static Account signIn(String username, String password) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AtomicBoolean cleared = new AtomicBoolean();
		// Any change notified on the loans URI sets the flag. Waiting on it as well as on
		// finishing makes signIn return only after the loan data has changed.
		context.getContentResolver().registerContentObserver(LoansContract.CONTENT_URI, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				cleared.set(true);
			}
		});
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		enter(login, username, password);
		waitFor(() -> login.isFinishing() && cleared.get());
		Account[] accounts = accountManager().getAccountsByType(ACCOUNT_TYPE);
		// Exactly one account of the type must exist afterwards, so callers must start with none.
		assertEquals(1, accounts.length);
		return accounts[0];
	}

	/** Runs the project's sync adapter for the loans authority, as Android's sync manager would. */
	static SyncResult sync(Account account, Bundle extras) {
		Context context = RuntimeEnvironment.getApplication();
		SyncResult result = new SyncResult();
		ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(LoansContract.AUTHORITY);
		try {
			new LoansSyncAdapter(context, true).onPerformSync(account, extras, LoansContract.AUTHORITY, provider, result);
		} finally {
			// The client is closed even if onPerformSync throws, and the SyncResult is returned
			// for callers to inspect.
			provider.close();
		}
		return result;
	}

	static int loanCount() {
		// Counts every loan row through the provider; try-with-resources closes the cursor.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(LoansContract.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	private static void enter(LoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.login_username)).setText(username);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		// Both fields are filled before the click, since the click submits them.
		login.findViewById(R.id.login_btn_signin).performClick();
	}

	private static String accountTitle(MainActivity main) {
		Menu menu = new RoboMenu(main);
		// Both create and prepare run on a fresh menu, so the title reflects the current account
		// whichever of the two sets it.
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return String.valueOf(menu.findItem(R.id.menuaction_account).getTitle());
	}

	private static AccountManager accountManager() {
		return AccountManager.get(RuntimeEnvironment.getApplication());
	}

	/**
	 * Managed dialogs as Android runs them: Robolectric's ShadowActivity builds them with
	 * onCreateDialog(int) only (the app overrides onCreateDialog(int, Bundle)) and never dismisses
	 * them on removeDialog.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Calls Activity's own showDialog through the reflector, bypassing the shadow, so the
			// app's onCreateDialog(int, Bundle) builds the dialog.
			return reflector(RealDialogs.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			// Likewise runs Activity's own removeDialog, so the dialog is dismissed as on a
			// device.
			reflector(RealDialogs.class, realActivity).removeDialog(id);
		}

		@ForType(Activity.class)
		public interface RealDialogs {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);
		}
	}
}
