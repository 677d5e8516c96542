package uk.ac.dorsator.library.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import hal.android.util.async.Async;
import hal.android.util.async.Notifiers;
import hal.android.util.async.Outcome;

import java.util.concurrent.Callable;

import uk.ac.dorsator.library.android.loans.LoansContract;

public class Accounts {

    private static final String TAG = Accounts.class.getSimpleName();

    private Accounts() {}

    /**
     * Returns the first account of the library account type, which is treated as the
     * 'current' account.
     * @param c
     *          The context to get the account manager from.
     * @return The current account, or null if no account has been signed into.
     */
    public static Account getAccount(Context c) {
        // Only the first account of this type is used. A null or empty array means no one is
        // signed in.
        Account[] accounts = AccountManager.get(c).getAccountsByType("io.h4l.huddersfield.library.authentication");
        return (accounts == null || accounts.length == 0 ? null : accounts[0]);
    }

    /**
     * Logs the current user out. Account data is removed from the account manager and any
     * cached account data is removed from the db.
     * @param c
     *          Context to get account manager and content resolver from.
     * @param a
     *          The account to sign out from.
     */
    public static void signOut(Context c, Account a) {
        AccountManager am = AccountManager.get(c);
        // No callback or handler is passed, so removal is not awaited and local clearing starts
        // straight away.
        am.removeAccount(a, null, null);
        asyncClearAnyStaleAccountData(c);
    }

    /**
     * Clears any locally cached account data.
     * @param c  The context used to get a content resolver from.
     */
    public static void asyncClearAnyStaleAccountData(Context c) {
        // Taken up front and final so the background callable can use it without the context.
        final ContentResolver content = c.getContentResolver();
        // The sync time and fine are reset on the calling thread. Only the loan row deletion runs
        // in the background.
        LoansContract.setLastSyncTimeAndResult(c, 0, LoansContract.SyncResult.SUCCESS);
        LoansContract.setFineAmount(c, null);
        Async.doAsync(null, new Callable<Integer>(){
            @Override
            public Integer call() throws Exception {
                // A null selection deletes every row under the URI. The result is the number of
                // rows removed.
                return content.delete(LoansContract.CONTENT_URI, null, null);
            }
        }, new Outcome<Void, Integer>() {

            @Override
            protected void succeeded(Void key, Integer result) {
                Log.d(TAG, "Sign out: removed local loan data: " + result + " loans deleted.");
            }

            @Override
            protected void failed(Void key, Throwable error) {
                // Failure is only logged and the caller is not told. The sync time and fine stay
                // reset regardless.
                Log.e(TAG, "Failed to remove cached loan data from db.", error);
            }
        }, Notifiers.basicNotifier());
    }
}
