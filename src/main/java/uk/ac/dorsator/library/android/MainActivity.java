/*
 * Home screen that sends button taps and options-menu choices to the search, loans, saved-items,
 * renewal-settings, login, contact and about screens. Each resume starts two background count
 * queries against the content provider and hands their results to notifiers built from the Handler
 * made in onCreate, so onCreate must run first. onResume also reloads the signed-in account into
 * mAccount. That account decides the menu title and whether the account item opens login or the
 * sign-out confirmation, and a confirmed sign-out clears it and resets the loans label.
 */
package uk.ac.dorsator.library.android;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import hal.android.util.async.Async;
import hal.android.util.async.Notifiers;
import hal.android.util.async.Outcome;

import java.util.concurrent.Callable;

import uk.ac.dorsator.library.android.authentication.LoginActivity;
import uk.ac.dorsator.library.android.items.ItemsContract;
import uk.ac.dorsator.library.android.loans.LoansContract;
import uk.ac.dorsator.library.android.util.Accounts;

public class MainActivity extends LibraryActivity implements View.OnClickListener {

	/**
	 * Layout and view ids for this screen; the name shadows the package-level Views helper, so
	 * that helper's requireView is reached through its full name below.
	 */
	private static class Views {
		public static final int ACTIVITY = R.layout.activity_main;
		public static final int BUTTON_SEARCH = R.id.main_btn_search;
		public static final int BUTTON_LOANS = R.id.main_btn_loans;
		public static final int BUTTON_SAVED = R.id.main_btn_saved;
		public static final int BUTTON_RENEWHELPER = R.id.main_btn_renewalhelper;
		public static final int TEXT_LOAN_COUNT = R.id.main_txt_loancount;
		public static final int TEXT_SAVED_COUNT = R.id.main_txt_savedcount;
	}

	private static class Menus {
		public static final int OPTIONS_MENU = R.menu.options_main;
		public static final int ACCOUNT_ITEM = R.id.menuaction_account;
		public static final int CONTACT_ITEM = R.id.menuaction_contact;
		public static final int ABOUT_ITEM = R.id.menuaction_about;
	}

	private static class Dialogs {
		public static final int SIGNOUT_CONFIRM = 1;
	}

	/**
	 * Created in onCreate on the activity's thread and given to both count queries' notifiers, so
	 * it must exist before onResume starts them.
	 */
	private Handler mHandler;

	/**
	 * Null means no account is signed in; refreshed on every resume, cleared after a confirmed
	 * sign-out, and read by the menu and the sign-out listener.
	 */
	private Account mAccount = null;
	private TextView mTxtLoans;
	private TextView mTxtSaved;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();

		setContentView(Views.ACTIVITY);

		uk.ac.dorsator.library.android.Views.requireView(this, Views.BUTTON_SEARCH).setOnClickListener(this);
		uk.ac.dorsator.library.android.Views.requireView(this, Views.BUTTON_LOANS).setOnClickListener(this);
		uk.ac.dorsator.library.android.Views.requireView(this, Views.BUTTON_SAVED).setOnClickListener(this);
		uk.ac.dorsator.library.android.Views.requireView(this, Views.BUTTON_RENEWHELPER).setOnClickListener(this);

		mTxtLoans = uk.ac.dorsator.library.android.Views.requireView(this, Views.TEXT_LOAN_COUNT);
		mTxtSaved = uk.ac.dorsator.library.android.Views.requireView(this, Views.TEXT_SAVED_COUNT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		asyncGetLoanCount();
		asyncGetSavedCount();
		// The counts are requested before the account is read; the menu picks up the new value the
		// next time it is prepared.
		mAccount = Accounts.getAccount(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(Menus.OPTIONS_MENU, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem accountItem = menu.findItem(Menus.ACCOUNT_ITEM);
		// This runs before the menu is shown, so the title follows the current mAccount: with an
		// account it reads sign out, without one sign in.
		int signInOutString = mAccount != null ? R.string.sign_out_btn : R.string.sign_in_btn;
		accountItem.setTitle(signInOutString);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;

		// The base activity gets the first chance at the item; if it handles it, none of the cases
		// below run.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
			case Menus.ACCOUNT_ITEM:
				if (mAccount == null) {
					// User clicked "Sign in"
					startActivity(new Intent(this, LoginActivity.class));
				} else {
					// User clicked "Sign out"
					showDialog(Dialogs.SIGNOUT_CONFIRM);
				}
				break;
			case Menus.CONTACT_ITEM:

				final Resources res = getResources();

				// The subject and recipient come from string resources, and the chooser lets the
				// user pick which app sends it.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.email_contact_subject));
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { res.getString(R.string.email_contact_to)});
				emailIntent.setType("message/rfc822"); // Only send to email clients.

				startActivity(Intent.createChooser(emailIntent, res.getString(R.string.email_contact_chooser_title)));

				break;
			case Menus.ABOUT_ITEM:
				startActivity(new Intent(this, AboutDialogActivity.class));
				break;
			default:
				handled = false;
				break;
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(final int id, final Bundle args) {
		Dialog dialog = null;

		// One listener serves both buttons and checks which was pressed; any other dialog id goes
		// to the base class.
		if (id == Dialogs.SIGNOUT_CONFIRM) {
			DialogInterface.OnClickListener dialogListener = new SignOutDialogListener();

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.sign_out_confirm_title)
					.setMessage(R.string.sign_out_confirm_text)
					.setPositiveButton(R.string.yes_btn, dialogListener)
					.setNegativeButton(R.string.no_btn, dialogListener)
					.create();
		} else {
			dialog = super.onCreateDialog(id, args);
		}

		return dialog;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/** Handle the Button clicks based off the ID */
	@Override
	public void onClick(final View item) {
		// Clicks from views with any other id are ignored.
		switch (item.getId()) {
			case Views.BUTTON_SEARCH:
				// Get the search bar to open.
				onSearchRequested();

				break;
			case Views.BUTTON_LOANS:
				startActivity(new Intent(this, LoansActivity.class));
				break;
			case Views.BUTTON_SAVED:
				startActivity(new Intent(this, SavedItemsActivity.class));
				break;
			case Views.BUTTON_RENEWHELPER:
				startActivity(new Intent(this, RenewalSettingsActivity.class));
				break;
		}
	}

	private void asyncGetLoanCount() {
		Async.doAsync(
			null,
			new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					Cursor c = null;
					try {
						// Asks for one row holding count(_id); moveToFirst then getInt(0) reads
						// that number, and the finally block closes the cursor even when reading
						// throws.
						c = getContentResolver().query(LoansContract.CONTENT_URI, new String[] { "count(_id)" }, null, null, null);
						c.moveToFirst();
						return c.getInt(0);
					} finally {
						if (c != null) c.close();
					}
				}
			}, new Outcome<Void, Integer>() {
				@Override
				protected void failed(Void key, Throwable error) {
					// On failure the label keeps whatever text it already had.
					Log.e("Library:MainActivity", "Failed to get loan count.", error);
				} @Override
				protected void succeeded(Void key, Integer result) {
					setLoanCount(result);
				}
			},
			Notifiers.newThreadSpecificNotifier(mHandler)
		);
	}

	private void setLoanCount(int count) {
		// A count of 0 shows the plain loans text; a count of 3 formats main_loans_btn_with_number
		// with 3.
		if (count == 0) {
			mTxtLoans.setText(R.string.main_loans_btn);			
		} else {
			mTxtLoans.setText(getResources().getString(R.string.main_loans_btn_with_number, count));
		}
	}

	private void asyncGetSavedCount() {

		Async.doAsync(
			null,
			new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					Cursor c = null;
					try {
						c = getContentResolver().query(ItemsContract.CONTENT_URI_SAVED, new String[] { "count(_id)" }, null, null, null);
						c.moveToFirst();
						return c.getInt(0);
					} finally {
						if (c != null) c.close();
					}
				}
			}, new Outcome<Void, Integer>() {
				@Override
				protected void failed(Void key, Throwable error) {
					Log.e("Library:MainActivity", "Failed to get saved count.", error);
				} @Override
				protected void succeeded(Void key, Integer result) {
					// Unlike the loans label, the saved label always uses the numbered string,
					// even when the count is 0.
					mTxtSaved.setText(getResources().getString(R.string.main_saved_btn_with_number, result));
				}
			},
			Notifiers.newThreadSpecificNotifier(mHandler)
		);
	}

	/**
	 * Only the positive button with an account present signs out; it clears mAccount so the menu
	 * next shows sign in, and resets the loans label to its zero form without running a new query.
	 * The dialog is dismissed whichever button was pressed.
	 */
	private class SignOutDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			if (which == DialogInterface.BUTTON_POSITIVE && mAccount != null) {
				Accounts.signOut(MainActivity.this, mAccount);
				mAccount = null;
				setLoanCount(0);
			}

			dialog.dismiss();
		}
	}
}
