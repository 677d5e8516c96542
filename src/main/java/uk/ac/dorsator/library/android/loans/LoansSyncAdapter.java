/*
 * onPerformSync marks requested loans ACTIVE, signs in and calls storeLoans. That method reads the
 * stored rows, asks the portal either for the loan list or for renewals of the ACTIVE loans, and
 * replaces the table in one batch. Portal, I/O and provider failures go to onFailure. The renewal
 * scheduler and renew helper run only once loans are stored.
 */
package uk.ac.dorsator.library.android.loans;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.dorsator.library.android.NetworkUtils;
import uk.ac.dorsator.library.android.authentication.HipAccount;
import uk.ac.dorsator.library.android.db.DataTransformations;
import uk.ac.dorsator.library.android.loans.LoansContract.LoansTable.SyncState;
import uk.ac.dorsator.library.android.renewal.Renewals;
import uk.ac.dorsator.library.android.renewal.SchedulerService;
import uk.ac.dorsator.library.horizon.HorizonAuthException;
import uk.ac.dorsator.library.horizon.HorizonException;
import uk.ac.dorsator.library.horizon.HorizonInformationPortal;
import uk.ac.dorsator.library.horizon.Loan;
import uk.ac.dorsator.library.horizon.RenewedLoan;
import uk.ac.dorsator.library.horizon.Session;

/**
 * Signs in to HIP with the account, renews the loans marked REQUESTED (ACTIVE while it works),
 * replaces the stored loans (each keeps its row id, which the loans list's selection follows) and
 * keeps the fines and the time and result of the sync.
 *
 * <p>A failed sync keeps the stored loans and fines; loans it was renewing go back to REQUESTED
 * so the next sync renews them.</p>
 */
public class LoansSyncAdapter extends AbstractThreadedSyncAdapter
{
	private static final String TAG = LoansSyncAdapter.class.getSimpleName();
	/**
	 * Order matters, because storeLoans reads holding_key, renewal_error, renew_state and _id by
	 * indexes 0 to 3.
	 */
	private static final String[] PROJECTION = { "holding_key", "renewal_error", "renew_state", BaseColumns._ID };

	public LoansSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
	{
		final Context ctx = getContext();
		boolean loansStored = false;
		try {
			// storeLoans takes only ACTIVE rows as the set to renew, so this must run before it.
			setRenewState(provider, SyncState.REQUESTED, SyncState.ACTIVE);

			String password = AccountManager.get(ctx).getPassword(account);
			// Thrown as an auth error so that it is counted in numAuthExceptions and handled like
			// a rejected sign-in.
			if (password == null) {
				throw new HorizonAuthException("No password stored for account " + account.name);
			}
			HorizonInformationPortal hip = NetworkUtils.newHipPortal(ctx);
			Session session = hip.newSession(new HipAccount(account.name, password));

			storeLoans(provider, hip, session);
			// Set only after the batch commits, so if the fine fetch below fails, scheduling still
			// runs for the loans that did change.
			loansStored = true;

			LoansContract.setFineAmount(ctx, hip.getFines(session).getTotalFine());
			LoansContract.setLastSyncTimeAndResult(ctx, System.currentTimeMillis(), LoansContract.SyncResult.SUCCESS);
		}
		catch (HorizonAuthException e) {
			syncResult.stats.numAuthExceptions++;
			onFailure(provider, e);
		}
		catch (HorizonException e) {
			syncResult.stats.numParseExceptions++;
			onFailure(provider, e);
		}
		catch (IOException e) {
			syncResult.stats.numIoExceptions++;
			onFailure(provider, e);
		}
		catch (RemoteException | OperationApplicationException e) {
			syncResult.databaseError = true;
			onFailure(provider, e);
		}

		// Renewal scheduling depends only on the stored loans: nothing to redo when they are unchanged
		// (running the renew helper after a failure would request the failing sync again and again).
		if (loansStored) {
			ctx.startService(new Intent(ctx, SchedulerService.class));
			Renewals.asyncUpdateRenewHelperAction(ctx);
		}
	}

	private void storeLoans(ContentProviderClient provider, HorizonInformationPortal hip, Session session)
			throws HorizonException, IOException, RemoteException, OperationApplicationException
	{
		Map<String, String> previousErrors = new HashMap<>();
		Map<String, Long> previousIds = new HashMap<>();
		Set<String> renewKeys = new HashSet<>();
		Cursor c = provider.query(LoansContract.CONTENT_URI, PROJECTION, null, null, null);
		try {
			while (c.moveToNext()) {
				previousErrors.put(c.getString(0), c.getString(1));
				previousIds.put(c.getString(0), c.getLong(3));
				// Keys are holding keys; if two rows share one, the last row's values win.
				if (c.getInt(2) == SyncState.ACTIVE.ordinal()) {
					renewKeys.add(c.getString(0));
				}
			}
		}
		finally {
			c.close();
		}

		// With nothing to renew, the plain loan list is fetched. Otherwise the renewal result
		// supplies the loans, and the RenewedLoan cast below depends on this branch.
		List<? extends Loan> loans = renewKeys.isEmpty()
				? hip.getLoans(session).getBooks()
				: hip.renewByHoldingKeys(session, renewKeys).getRenewedBooks();

		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// The delete and the reinserts share one batch, so a failing insert rolls the delete back
		// and the old rows stay.
		ops.add(ContentProviderOperation.newDelete(LoansContract.CONTENT_URI).build());
		for (Loan loan : loans) {
			String key = loan.getHoldingKey();
			StringBuilder authors = new StringBuilder();
			DataTransformations.createAuthorStringInBuffer(authors, loan.getAuthors());
			// A renewed loan takes its new renewal error. Others keep the error stored for their
			// holding key, or null for a key not seen before.
			String error = renewKeys.contains(key) ? ((RenewedLoan) loan).getRenewError() : previousErrors.get(key);

			ops.add(ContentProviderOperation.newInsert(LoansContract.CONTENT_URI)
					.withValue(BaseColumns._ID, previousIds.get(key))
					.withValue("authors", authors.toString())
					.withValue("checkout_date", loan.getCheckoutDate().toDateTimeAtStartOfDay().getMillis())
					.withValue("due_date", loan.getDueDate().toDateTimeAtStartOfDay().getMillis())
					.withValue("dewey_decimal_code", loan.getDeweyDecimalCode())
					.withValue("holding_key", key)
					.withValue("link", loan.getId())
					.withValue("name", loan.getName())
					.withValue("publication_date", loan.getPublicationDate())
					.withValue("publisher", loan.getPublisher())
					.withValue("renewal_count", loan.getRenewalCount())
					.withValue("renewal_error", error)
					.withValue("renew_state", SyncState.IDLE.ordinal())
					.build());
		}
		provider.applyBatch(ops);
	}

	private void onFailure(ContentProviderClient provider, Exception e)
	{
		Log.e(TAG, "Loans sync failed.", e);
		LoansContract.setLastSyncTimeAndResult(getContext(), System.currentTimeMillis(), LoansContract.SyncResult.FAILURE);
		try {
			// Only rows still ACTIVE go back to REQUESTED; after a committed batch none are, so a
			// failed fine fetch changes nothing here.
			setRenewState(provider, SyncState.ACTIVE, SyncState.REQUESTED);
		}
		catch (RemoteException re) {
			// A loan left ACTIVE is still renewed by the next sync, since storeLoans treats ACTIVE
			// rows as the set to renew.
			Log.e(TAG, "Failed to reset the renew state of loans.", re);
		}
	}

	private static void setRenewState(ContentProviderClient provider, SyncState from, SyncState to) throws RemoteException
	{
		ContentValues values = new ContentValues();
		values.put("renew_state", to.ordinal());
		// Example: REQUESTED to ACTIVE updates rows matching "renew_state=1" to renew_state 2.
		provider.update(LoansContract.CONTENT_URI, values, "renew_state=" + from.ordinal(), null);
	}
}
