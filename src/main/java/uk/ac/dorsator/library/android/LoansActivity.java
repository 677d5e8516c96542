/*
 * Shows the signed-in account's library loans in a multi-choice list and lets the user ask for
 * renewals. AsyncCursorManager reads loans from the loans content provider through
 * LocalCursorProvider. Each new cursor reaches LocalCursorAvailabilityListener, which hands it to
 * LoanCursorAdapter, and the adapter fills each row through its cached Tag. A renewal writes
 * REQUESTED into renew_state for the chosen rows and then asks ContentResolver for a manual sync.
 * Sync status changes, observed while the activity is resumed, update mSyncState, which drives the
 * progress bar, the fines line and how each row's due field is drawn.
 */
package uk.ac.dorsator.library.android;

import static com.google.common.base.Preconditions.checkNotNull;
import static uk.ac.dorsator.library.android.Views.requireView;
import static uk.ac.dorsator.library.android.util.Projections.column;
import static uk.ac.dorsator.library.android.util.Projections.projection;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncStatusObserver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.joda.time.Duration;
import org.joda.time.Instant;

import uk.ac.dorsator.library.android.authentication.LoginActivity;
import uk.ac.dorsator.library.android.coverimages.CoverImageLoader;
import uk.ac.dorsator.library.android.db.AsyncCursorManager;
import uk.ac.dorsator.library.android.db.AsyncCursorManager.AbstractCursorProvider;
import uk.ac.dorsator.library.android.db.AsyncCursorManager.CursorAvailabilityListener;
import uk.ac.dorsator.library.android.db.DataTransformations;
import uk.ac.dorsator.library.android.loans.LoansContract;
import uk.ac.dorsator.library.android.loans.LoansContract.LoansTable;
import uk.ac.dorsator.library.android.loans.LoansContract.LoansTable.SyncState;
import uk.ac.dorsator.library.android.loans.LoansContract.SyncResult;
import uk.ac.dorsator.library.android.util.AbstractViewTag;
import uk.ac.dorsator.library.android.util.Accounts;
import uk.ac.dorsator.library.android.util.Cursors;
import uk.ac.dorsator.library.android.util.Enums;
import uk.ac.dorsator.library.android.util.Projections;
import uk.ac.dorsator.library.android.util.ResourceUtils;
import uk.ac.dorsator.library.android.util.ResourceUtils.CachedString;
import uk.ac.dorsator.library.android.util.TextStyles;

public class LoansActivity extends LibraryActivity implements SyncStatusObserver, OnClickListener, OnItemClickListener, OnItemLongClickListener
{
	private static final String TAG = LoansActivity.class.getSimpleName();
	/**
	 * Each column pairs a name with its index in PROJECTION. bindView reads cursor values by that
	 * index, so the numbers 0 to 12 must keep matching the argument order passed to projection().
	 */
	private static final Projections.Column C_ID = column(0, BaseColumns._ID);
	private static final Projections.Column C_AUTHORS = column(1, "authors");
	private static final Projections.Column C_CHECKOUT_DATE = column(2, "checkout_date");
	private static final Projections.Column C_DUE_DATE = column(3, "due_date");
	private static final Projections.Column C_DEWEY = column(4, "dewey_decimal_code");
	private static final Projections.Column C_HOLDING_KEY = column(5, "holding_key");
	private static final Projections.Column C_LINK = column(6, "link");
	private static final Projections.Column C_NAME = column(7, "name");
	private static final Projections.Column C_PUBLISH_DATE = column(8, "publication_date");
	private static final Projections.Column C_PUBLISHER = column(9, "publisher");
	private static final Projections.Column C_RENEW_COUNT = column(10, "renewal_count");
	private static final Projections.Column C_RENEW_ERROR = column(11, "renewal_error");
	private static final Projections.Column C_RENEW_STATE = column(12, "renew_state");
	private static final String[] PROJECTION = projection(C_ID, C_AUTHORS, C_CHECKOUT_DATE, C_DUE_DATE, C_DEWEY, C_HOLDING_KEY, C_LINK, C_NAME, C_PUBLISH_DATE, C_PUBLISHER, C_RENEW_COUNT, C_RENEW_ERROR, C_RENEW_STATE);
	/**
	 * 1000 * 60 * 60 milliseconds, so automatic syncs are requested when the last one is more than
	 * an hour old.
	 */
	private static final Duration TIME_BETWEEN_AUTO_REQUERY = new Duration(1000 * 60 * 60);
	private static final String WHERE_SYNC_STATE_IDLE = "renew_state" + "=" + LoansTable.SyncState.IDLE.ordinal();

	private static final int DIALOG_LOAN_LONG_PRESS = 1;


	private Button mBtnRenew;
	private TextView mViewFines;
	private ListView mLoansList;

	/**
	 * Starts as null, so the first setSyncState call from onCreate always counts as a change and
	 * sets up the progress bar and the fines text.
	 */
	private SyncState mSyncState;
	private AsyncCursorManager mCursorManager;
	private Handler mHandler;
	private Account mAccount;
	private Drawable mDefaultCoverImage;
	private Object mSyncObserverHandle;
	private CoverImageLoader mCoverLoader;
	/**
	 * Set by onItemLongClick and read when a menu item is clicked, because the dialog built by
	 * onCreateDialog is reused and cannot capture a position of its own.
	 */
	private int mLongPressedLoanPosition;
	private Resources mResources;
	private CachedString mStrErrorRequestingSync;
	private CachedString mStrDueFieldPending;
	private CachedString mStrDueFieldRenewing;
	private CachedString mStrDueFieldIdle;
	private CachedString mStrErrorTextPrefix;
	private CachedString mStrErrorTextSuffix;
	private CachedString mStrBorrowedField;

	/**
	 * Caches the resource strings that bindView and buildErrorMessage use for every row, so rows
	 * do not look them up on each bind.
	 */
	private void initStrings()
	{
		mStrErrorRequestingSync = ResourceUtils.cacheResString(this, R.string.error_requesting_loan_sync);
		mStrDueFieldPending = ResourceUtils.cacheResString(this, R.string.loans_status_pending_sync);
		mStrDueFieldRenewing = ResourceUtils.cacheResString(this, R.string.loans_status_renewing);
		mStrDueFieldIdle = ResourceUtils.cacheResString(this, R.string.loans_status_due);
		mStrErrorTextPrefix = ResourceUtils.cacheResString(this, R.string.loans_error_field_text_prefix);
		mStrErrorTextSuffix = ResourceUtils.cacheResString(this, R.string.loans_error_field_text_suffix);
		mStrBorrowedField = ResourceUtils.cacheResString(this, R.string.loans_borrowed_field);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate() started");

		initStrings();

		mHandler = new Handler();

		// The manager and the cover loader are registered as lifecycle listeners, so the
		// LibraryActivity base class can pass lifecycle events on to them.
		mCursorManager = new AsyncCursorManager(mHandler, new LocalCursorProvider(), new LocalCursorAvailabilityListener());
		addLifecycleListener(mCursorManager);

		mResources = getResources();
		mDefaultCoverImage = mResources.getDrawable(R.drawable.no_cover_art);
		mCoverLoader = new CoverImageLoader(this, mHandler);
		addLifecycleListener(mCoverLoader);

		setContentView(R.layout.loans_activity);
		mLoansList = requireView(this, R.id.lstLoans);
		// Multiple choice lets a tap toggle a row's checked state; onItemClick and requestSync
		// read those checked positions.
		mLoansList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mLoansList.setItemsCanFocus(false);

		mLoansList.setOnItemLongClickListener(this);
		mLoansList.setOnItemClickListener(this);

		// The adapter starts with no cursor; LocalCursorAvailabilityListener swaps one in once the
		// async query finishes.
		mLoansList.setAdapter(new LoanCursorAdapter(this, null));

		mBtnRenew = requireView(this, R.id.btnRenew);
		mBtnRenew.setOnClickListener(this);
		mViewFines = requireView(this, R.id.viewFines);

		mAccount = Accounts.getAccount(this);
		// With no account, nothing that needs one runs: getCurrentSyncState and requestSync both
		// call checkNotNull on the account.
		if (mAccount == null) {
			Log.d(TAG, "No account setup, redirecting to login activity.");
			finish();
			startActivity(new Intent(this, LoginActivity.class));
		}
		else {
			setSyncState(getCurrentSyncState(mAccount));
			mCursorManager.asyncRequery();
			requestSyncIfRequired();
		}

	}

	private void requestSyncIfRequired()
	{
		// A sync is requested if any one of three things holds: the last result is over an hour
		// old, the last sync failed, or no fines value has been stored yet. For example, a
		// successful sync 90 minutes ago passes the time test alone.
		final Pair<Instant, SyncResult> sr = LoansContract.getLastSyncTimeAndResult(this);
		final Instant lastResultTime = sr.first;
		final Duration timeSinceLastSync = new Duration(lastResultTime, new Instant());
		final boolean timeElapsedSinceLastSync = timeSinceLastSync.isLongerThan(TIME_BETWEEN_AUTO_REQUERY);
		final SyncResult lastSyncResult = sr.second;
		final BigDecimal fine = LoansContract.getFines(this);

		if (timeElapsedSinceLastSync || lastSyncResult == SyncResult.FAILURE || fine == null) {
			Log.i(TAG, "Last sync resulted in " + lastSyncResult + " " + timeSinceLastSync.getStandardSeconds() + " seconds ago, fines: nullrequesting sync...");
			try {
				// NONE marks no rows for renewal, so this only refreshes loans and fines through a
				// manual sync.
				requestSync(mAccount, RenewType.NONE);
			}
			catch (RemoteException e) {
				onErrorRequestingSync(e);
			}
			catch (OperationApplicationException e) {
				onErrorRequestingSync(e);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Active, pending and settings changes all call onStatusChanged, but only while the
		// activity is resumed; onPause removes the listener with the returned handle.
		mSyncObserverHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE | ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (mSyncObserverHandle != null) {
			ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
		}
	}

	@Override
	public void onStatusChanged(int which)
	{
		// The callback does not assume it runs on the UI thread. Posting to mHandler, which
		// onCreate created on that thread, moves the view updates there.
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				setSyncState(getCurrentSyncState(mAccount));
			}
		});
	}


	/**
	 * Active takes priority over pending: when both report true, the later check overwrites
	 * REQUESTED with ACTIVE.
	 */
	private SyncState getCurrentSyncState(Account a)
	{
		checkNotNull(a);
		SyncState ret = SyncState.IDLE;

		if (ContentResolver.isSyncPending(a, "io.h4l.huddersfield.library.loans.LoansContentProvider")) {
			ret = SyncState.REQUESTED;
		}

		if (ContentResolver.isSyncActive(a, "io.h4l.huddersfield.library.loans.LoansContentProvider")) {
			ret = SyncState.ACTIVE;
		}

		return ret;
	}


	private void setSyncState(SyncState newState)
	{
		checkNotNull(newState);
		// Nothing is redrawn unless the state really changed, so repeated status callbacks with
		// the same state cost nothing.
		if (newState != mSyncState) {
			mSyncState = newState;

			if (newState != SyncState.IDLE) {
				showIndeterminateProgressBar();
			}
			else {
				hideIndeterminateProgressBar();
			}

			((CursorAdapter)mLoansList.getAdapter()).notifyDataSetChanged();
			updateFine();
		}
	}

	private void updateFine()
	{
		BigDecimal fines = LoansContract.getFines(this);
		// Formats the fines to two decimal places, for example 1.5 becomes "1.50". A null value,
		// meaning no stored fines, shows a dash instead.
		String fineText = fines != null ? String.format("%.2f", fines) : "—";

		mViewFines.setText(getResources().getString(R.string.fines_prefix) + fineText);
	}


	@Override
	public void onClick(View v)
	{
		if (v == mBtnRenew) {

			RenewType renewType;

			// With no rows checked, the button renews every loan; otherwise it renews only the
			// checked ones.
			if (getTrueCount(mLoansList) == 0) {
				renewType = RenewType.ALL;
			}
			else {
				renewType = RenewType.SELECTED;
			}

			try {
				requestSync(mAccount, renewType);
			}
			catch (RemoteException e) {
				onErrorRequestingSync(e);
			}
			catch (OperationApplicationException e) {
				onErrorRequestingSync(e);
			}
		}
	}

	private void onErrorRequestingSync(Exception e)
	{
		Log.e(TAG, "Caught exception requesting loan sync.", e);
		Toast.makeText(this, R.string.error_requesting_loan_sync, Toast.LENGTH_LONG).show();
	}

	private void requestSync(Account account, RenewType renewType) throws RemoteException, OperationApplicationException
	{
		checkNotNull(account);
		checkNotNull(renewType);
		// SparseBooleanArray.get returns false for positions that were never toggled, so unchecked
		// rows are skipped without a lookup failure.
		SparseBooleanArray checked = mLoansList.getCheckedItemPositions();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		if (renewType == RenewType.ALL) {
			// The update has no selection, so every loan row is marked REQUESTED.
			ops.add(ContentProviderOperation.newUpdate(LoansContract.CONTENT_URI).withValue("renew_state", LoansTable.SyncState.REQUESTED.ordinal()).withYieldAllowed(true).build());
		}
		else if (renewType == RenewType.SELECTED) {
			for (int i = 0; i < mLoansList.getCount(); ++i) {
				final boolean isChecked = checked.get(i);
				if (isChecked) {
					// The item id is the row's _ID column, because CursorAdapter takes ids from
					// the cursor. It is appended to CONTENT_URI to update just that loan.
					long loanId = mLoansList.getItemIdAtPosition(i);
					Uri uri = ContentUris.withAppendedId(LoansContract.CONTENT_URI, loanId);

					ops.add(ContentProviderOperation.newUpdate(uri).withValue("renew_state", LoansTable.SyncState.REQUESTED.ordinal()).withYieldAllowed(true).build());
				}
			}
		}

		// The batch runs before the sync request so the sync sees the REQUESTED rows. With NONE
		// the batch is empty and only the sync is requested.
		getContentResolver().applyBatch("io.h4l.huddersfield.library.loans.LoansContentProvider", ops);

		Bundle b = new Bundle();
		// Marks the sync as user-requested, so ContentResolver runs it now instead of waiting for
		// automatic sync settings.
		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		ContentResolver.requestSync(account, "io.h4l.huddersfield.library.loans.LoansContentProvider", b);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Returning true consumes the long press, so the same gesture does not also fire
		// onItemClick and toggle the row.
		mLongPressedLoanPosition = position;
		showDialog(DIALOG_LOAN_LONG_PRESS);
		return true;
	}

	/**
	 * Counts checked rows by testing every position up to getCount. For example, five rows with
	 * positions 1 and 3 checked give 2.
	 */
	private static int getTrueCount(ListView listView)
	{
		int count = 0;
		SparseBooleanArray sba = listView.getCheckedItemPositions();
		for (int i = 0; i < listView.getCount(); ++i) {
			if (sba.get(i)) {
				count += 1;
			}
		}

		return count;
	}

	private void updateRenewButton()
	{
		int checkedCount = getTrueCount(mLoansList);
		if (checkedCount == 0) {
			mBtnRenew.setText(R.string.renew);
		}
		else {
			// The checked count is passed as a format argument to the renew_selected string.
			mBtnRenew.setText(getResources().getString(R.string.renew_selected, checkedCount));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId)
	{
		// In multiple-choice mode the click has already toggled the row, so the label is recounted
		// from the list's checked state.
		updateRenewButton();
	}

	private enum RenewType {
		NONE, ALL, SELECTED
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		if (id == DIALOG_LOAN_LONG_PRESS) {
			return new AlertDialog.Builder(this).setItems(R.array.loans_long_press_menu, new OnLoanLongPressMenuResultClickListener()).create();
		}
		else {
			return super.onCreateDialog(id, args);
		}
	}


	private final class LoanCursorAdapter extends CursorAdapter
	{

		private final Context mContext;
		private final LayoutInflater mInflator;

		public LoanCursorAdapter(Context context, Cursor c)
		{
			super(context, c, false);
			mContext = checkNotNull(context);
			mInflator = LayoutInflater.from(mContext);
		}

		private StringBuffer mStringBuffer = new StringBuffer();

		/**
		 * Underlines the prefix up to, but not including, its last two characters. It then
		 * underlines again from the prefix's last character through the message and suffix. For an
		 * 8-character prefix, the first span covers 0 to 6 and the second starts at 7. The prefix
		 * needs at least two characters, or the first span's end would be negative.
		 */
		private CharSequence buildErrorMessage(String errorMsg)
		{
			String prefix = mStrErrorTextPrefix.get();

			SpannableStringBuilder sp = new SpannableStringBuilder(prefix);
			sp.setSpan(TextStyles.UNDERLINE, 0, sp.length() - 2, 0);
			int pos = sp.length() - 1;
			sp.append(errorMsg);
			sp.append(mStrErrorTextSuffix.get());
			sp.setSpan(new UnderlineSpan(), pos, sp.length(), 0);

			return sp;
		}

		/**
		 * Reuses the shared mStringBuffer: it is cleared, the date in epoch milliseconds is
		 * printed into it, and the result follows the idle due label.
		 */
		private CharSequence buildDueStrIdle(long date)
		{
			mStringBuffer.setLength(0);
			DataTransformations.DATE_FORMAT.printTo(mStringBuffer, date);
			return mStrDueFieldIdle.get() + " " + mStringBuffer.toString();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// Tag.getTag throws for a view that has no Tag, so every row view must come from
			// newView.
			Tag tag = Tag.getTag(view);

			String linkId = cursor.getString(C_LINK.pos());
			tag.setLinkId(linkId);
			// The cover request goes to the Tag after its link id is set, so the loader can fill
			// this row's icon once the image is ready.
			mCoverLoader.requestImage(linkId, tag);

			tag.title.setText(cursor.getString(C_NAME.pos()));

			mStringBuffer.setLength(0);
			DataTransformations.DATE_FORMAT.printTo(mStringBuffer, cursor.getLong(C_CHECKOUT_DATE.pos()));
			tag.borrowed.setText(mStrBorrowedField.get() + " " + mStringBuffer.toString());


			String error = cursor.getString(C_RENEW_ERROR.pos());

			// An empty error string counts as no error, the same as null, and hides both the
			// separator and the message.
			if (error != null && error.length() != 0) {
				tag.errorSeparator.setVisibility(View.VISIBLE);
				tag.errorMessage.setVisibility(View.VISIBLE);
				tag.errorMessage.setText(this.buildErrorMessage(error));
			}
			else {
				tag.errorSeparator.setVisibility(View.GONE);
				tag.errorMessage.setVisibility(View.GONE);
			}

			// The per-loan renew_state is only shown while an account-wide sync is requested or
			// active. When the account is idle, every row shows its due date whatever its stored
			// state.
			switch (mSyncState) {
				case REQUESTED:
				case ACTIVE: {
					tag.syncIcon.setVisibility(ImageView.VISIBLE);

					// Enums.get turns the stored ordinal back into a SyncState, with IDLE passed
					// as the fallback value.
					SyncState loanSyncState = Enums.get(cursor.getInt(C_RENEW_STATE.pos()), SyncState.VALUES, SyncState.IDLE);

					if (loanSyncState == SyncState.REQUESTED) {
						tag.progressBar.setVisibility(View.VISIBLE);
						tag.due.setText(mStrDueFieldPending.get());
					}
					else if (loanSyncState == SyncState.ACTIVE) {
						tag.progressBar.setVisibility(View.VISIBLE);
						tag.due.setText(mStrDueFieldRenewing.get());
					}
					else {
						tag.progressBar.setVisibility(View.GONE);
						tag.due.setText(buildDueStrIdle(cursor.getLong(C_DUE_DATE.pos())));
					}
					break;
				}
				default: {
					tag.syncIcon.setVisibility(ImageView.INVISIBLE);
					tag.progressBar.setVisibility(View.GONE);


					mStringBuffer.setLength(0);
					DataTransformations.DATE_FORMAT.printTo(mStringBuffer, cursor.getLong(C_DUE_DATE.pos()));
					tag.due.setText(buildDueStrIdle(cursor.getLong(C_DUE_DATE.pos())));
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Rows are inflated without being attached to the parent; the ListView adds them
			// itself.
			View v = mInflator.inflate(R.layout.loan_row, parent, false);
			v.setTag(new Tag(mDefaultCoverImage, v));
			return v;
		}

	}


	/**
	 * Holds a row's subviews, looked up once when the row is inflated, so bindView does not search
	 * the row on every bind. The cover ImageView and default drawable go to AbstractViewTag.
	 */
	private static final class Tag extends AbstractViewTag
	{
		private Tag(Drawable defaultCoverDrawable, View v)
		{
			super(defaultCoverDrawable, requireView(v, R.id.imgIcon));
			this.title = requireView(v, R.id.viewTitle);
			this.due = requireView(v, R.id.viewDue);
			this.borrowed = requireView(v, R.id.viewBorrowed);
			this.syncIcon = requireView(v, R.id.imgSyncIcon);
			this.progressBar = requireView(v, R.id.progLoadingSync);
			this.errorSeparator = requireView(v, R.id.viewErrorSeparator);
			this.errorMessage = requireView(v, R.id.viewErrorText);

		}

		public static Tag getTag(View v)
		{
			Tag tag = (Tag)v.getTag();
			if (tag == null)
				throw new IllegalArgumentException("View did not have a tag.");
			return tag;
		}

		final TextView title;
		final TextView due;
		final TextView borrowed;
		final ImageView syncIcon;
		final ProgressBar progressBar;
		final View errorSeparator;
		final TextView errorMessage;
	}

	private class LocalCursorAvailabilityListener implements CursorAvailabilityListener
	{
		@Override
		public void onCursorAvailable(Cursor cursor)
		{
			// changeCursor swaps in the new cursor and closes the previous one, so each requery
			// replaces the list contents.
			CursorAdapter adapter = ((CursorAdapter)mLoansList.getAdapter());
			adapter.changeCursor(cursor);
		}

		@Override
		public void onCursorRequestFailed(Throwable e)
		{
			Log.e(TAG, "Error querying content provider for results.", e);
			Toast.makeText(LoansActivity.this, "Error querying content provider for loans.", Toast.LENGTH_LONG).show();
		}

	}

	private class LocalCursorProvider extends AbstractCursorProvider
	{
		public LocalCursorProvider()
		{
			// The content resolver and the true flag are passed to AbstractCursorProvider, whose
			// handling of them lies outside this class.
			super(getContentResolver(), true);
		}

		@Override
		@SuppressWarnings("synthetic-access")
		public Cursor query()
		{
			// Reads every loan with the fixed PROJECTION and the provider's default order; no
			// selection is applied.
			return getContentResolver().query(LoansContract.CONTENT_URI, PROJECTION, null, null, null);
		}

		@Override
		protected Uri getObserverWatchUri()
		{
			// The base class is given CONTENT_URI as the URI to observe, so loan changes, such as
			// renewal flags written by requestSync, can start a new query.
			return LoansContract.CONTENT_URI;
		}
	}


	private class OnLoanLongPressMenuResultClickListener implements DialogInterface.OnClickListener
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The long-press menu is expected to offer a single choice, opening the item's
			// details; any other index throws.
			Preconditions.checkArgument(which == 0, "unexpected dialog option");

			final int loanIdx = mLongPressedLoanPosition;
			// CursorAdapter returns its cursor moved to the given position, so the link column is
			// read from the long-pressed loan.
			final Cursor c = (Cursor)mLoansList.getItemAtPosition(loanIdx);
			final String linkId = Cursors.getString(c, "link");
			startActivity(ItemDetailActivity.makeStartIntent(getBaseContext(), linkId));
		}
	}

}
