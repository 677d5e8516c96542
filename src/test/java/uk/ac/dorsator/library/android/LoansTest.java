/*
 * Robolectric tests of the loans screen with an account signed in through SignInTest. Two shadows
 * are installed: SignInTest.ShadowManagedDialogs, and ShadowSyncManager, which adds sync state and
 * status listeners. Syncs never run on their own. runRequestedSync checks that one was requested,
 * raises the shadow's running flag so the screen shows its progress bar, and runs the sync through
 * SignInTest.sync with the requested extras. It then clears the request and lowers the flag. The
 * shadow's static state is reset in setUp, and the databases are forgotten after each test.
 */
package uk.ac.dorsator.library.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.dorsator.library.android.TestSupport.waitFor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import hipstub.HipStandIn;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import uk.ac.dorsator.library.android.authentication.LoginActivity;
import uk.ac.dorsator.library.android.loans.LoansContract;
import uk.ac.dorsator.library.android.renewal.SchedulerService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = { SignInTest.ShadowManagedDialogs.class, LoansTest.ShadowSyncManager.class })
public class LoansTest {
	private Context mContext;
	private Account mAccount;
	private LoansActivity mActivity;
	private ListView mList;

	@After
	public void tearDown() throws Exception {
		TestSupport.forgetDatabases();
	}

	@Before
	public void setUp() throws Exception {
		HipStandIn.ensureStarted().reset();
		mContext = RuntimeEnvironment.getApplication();
		// The shadow's fields are static, so they would outlive a test unless cleared here.
		ShadowSyncManager.sListeners.clear();
		ShadowSyncManager.sRunning = false;
	}

	@Test
	public void syncFillsTheListWithDatesAndFinesAndNoAccountOpensSignIn() throws Exception {
		// With no account, the screen finishes and opens sign-in during create alone.
		LoansActivity signedOut = Robolectric.buildActivity(LoansActivity.class, new Intent(mContext, LoansActivity.class)).create().get();
		assertTrue(signedOut.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

		open();
		// Before any sync the fines are unknown and shown as a dash.
		assertEquals("Fines: £—", fines());
		assertFalse(runRequestedSync().hasError());
		waitFor(() -> mList.getChildCount() == 4);
		// Row 0 was borrowed twelve days ago and is due in two; row 3 was borrowed nineteen days
		// ago and is due in nine.
		assertRow(0, "Practical Python programming", -12, 2);
		assertRow(3, "Programming the Raspberry Pi", -19, 9);
		assertEquals("Fines: £2.20", fines());
		assertEquals(LoansContract.SyncResult.SUCCESS, LoansContract.getLastSyncTimeAndResult(mContext).second);
		// A successful sync starts SchedulerService.
		assertTrue(startedServices().contains(SchedulerService.class.getName()));
	}

	@Test
	public void renewSelectedMovesTheirDueDatesAndShowsTheLibrarysRefusal() throws Exception {
		open();
		runRequestedSync();
		waitFor(() -> mList.getChildCount() == 4);
		Button renew = mActivity.findViewById(R.id.btnRenew);
		// With nothing checked, the button acts on every loan.
		assertEquals("Renew All", renew.getText().toString());
		select(0);
		select(1);
		assertEquals("Renew Selected (2)", renew.getText().toString());
		// Only the clicked rows become checked.
		assertFalse(((Checkable) mList.getChildAt(2)).isChecked());

		renew.performClick();
		// Requested renewals show as waiting until a sync runs; row 3, not selected, keeps its
		// date.
		waitFor(() -> due(0).equals("Waiting to renew…") && due(1).equals("Waiting to renew…"));
		assertEquals("Due " + day(9), due(3));
		assertFalse(runRequestedSync().hasError());
		waitFor(() -> due(0).equals("Due " + day(14)));
		assertEquals("Due " + day(5), due(1));
		assertTrue(text(1, R.id.viewErrorText), text(1, R.id.viewErrorText).startsWith("Renewal refused: \"Renewal limit reached"));
		assertEquals(View.VISIBLE, mList.getChildAt(1).findViewById(R.id.viewErrorText).getVisibility());
		assertEquals(View.GONE, mList.getChildAt(0).findViewById(R.id.viewErrorText).getVisibility());
		assertEquals("Due " + day(9), due(3));
		// The selection survives the sync.
		assertTrue(((Checkable) mList.getChildAt(0)).isChecked() && ((Checkable) mList.getChildAt(1)).isChecked());
		assertEquals("Renew Selected (2)", renew.getText().toString());

		// Clicking both rows again unchecks them, so the button goes back to renewing every loan,
		// row 3 included.
		select(0);
		select(1);
		assertEquals("Renew All", renew.getText().toString());
		renew.performClick();
		waitFor(() -> due(3).equals("Waiting to renew…"));
		runRequestedSync();
		waitFor(() -> due(3).equals("Due " + day(14)));
		// Row 1's earlier refusal stays on screen after the later sync.
		assertEquals(View.VISIBLE, mList.getChildAt(1).findViewById(R.id.viewErrorText).getVisibility());
	}

	@Test
	public void longPressOffersDetailsWhichOpenTheLoansItem() throws Exception {
		open();
		runRequestedSync();
		waitFor(() -> mList.getChildCount() == 4);
		mList.getOnItemLongClickListener().onItemLongClick(mList, mList.getChildAt(2), 2, mList.getItemIdAtPosition(2));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Details", shadowOf(menu).getItems()[0].toString());
		shadowOf(menu).clickOnItem(0);
		Intent details = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(ItemDetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("full=3100001~!112~!0", details.getStringExtra(ItemDetailActivity.EXTRA_ITEM_LINK_ID));
	}

	@Test
	public void syncWithAWrongStoredPasswordFailsKeepsTheLoansAndIsRequestedAgain() throws Exception {
		open();
		runRequestedSync();
		// Cleared so the later check sees only services started by the failing sync.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// After a successful sync, a fresh screen requests no sync, since runRequestedSync set the
		// count back to 0.
		Robolectric.buildActivity(LoansActivity.class, new Intent(mContext, LoansActivity.class)).setup();
		assertEquals(0, ShadowContentResolver.getStatus(mAccount, LoansContract.AUTHORITY).syncRequests);

		((Button) mActivity.findViewById(R.id.btnRenew)).performClick();
		// Changing the stored password makes the sync's HIP sign-in fail.
		AccountManager.get(mContext).setPassword(mAccount, "rabbit");
		SyncResult result = runRequestedSync();
		// The refusal is counted once as an auth exception, and the fines and loans from the last
		// good sync are kept.
		assertEquals(1, result.stats.numAuthExceptions);
		assertEquals(LoansContract.SyncResult.FAILURE, LoansContract.getLastSyncTimeAndResult(mContext).second);
		assertEquals(new BigDecimal("2.20"), LoansContract.getFines(mContext));
		try (Cursor c = mContext.getContentResolver().query(LoansContract.CONTENT_URI, new String[] { "renew_state" }, null, null, null)) {
			assertEquals(4, c.getCount());
			while (c.moveToNext()) {
				assertEquals(LoansContract.LoansTable.SyncState.REQUESTED.ordinal(), c.getInt(0));
			}
		}
		// A failed sync starts no scheduler.
		assertFalse(startedServices().contains(SchedulerService.class.getName()));

		Robolectric.buildActivity(LoansActivity.class, new Intent(mContext, LoansActivity.class)).setup();
		// Opening the screen after the failed sync requests one again.
		assertEquals(1, ShadowContentResolver.getStatus(mAccount, LoansContract.AUTHORITY).syncRequests);
	}

	private void open() throws Exception {
		// Also gives each test a fresh loans screen and list.
		mAccount = SignInTest.signIn("alice", "wonderland");
		mActivity = Robolectric.buildActivity(LoansActivity.class, new Intent(mContext, LoansActivity.class)).setup().get();
		mList = mActivity.findViewById(R.id.lstLoans);
	}

	/** Android's part: the sync manager runs the requested sync and tells the activity it is active, then done. */
	private SyncResult runRequestedSync() throws Exception {
		// The status is the one recorded by ShadowContentResolver.requestSync.
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(mAccount, LoansContract.AUTHORITY);
		assertTrue("a sync was requested", status != null && status.syncRequests > 0);
		View progress = mActivity.findViewById(R.id.custom_action_bar_progress_bar);
		// Raised before the sync runs so the screen, listening through addStatusChangeListener,
		// shows progress first; the wait confirms it did.
		ShadowSyncManager.setRunning(true);
		waitFor(() -> progress.getVisibility() == View.VISIBLE);
		SyncResult result = SignInTest.sync(mAccount, status.syncExtras);
		// Clearing the request makes isSyncPending false, so the next call needs a new request to
		// pass its check.
		status.syncRequests = 0;
		ShadowSyncManager.setRunning(false);
		waitFor(() -> progress.getVisibility() != View.VISIBLE);
		return result;
	}

	private static List<String> startedServices() {
		List<String> names = new ArrayList<>();
		// Holds the class name of each recorded service start, in order.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	private void select(int position) {
		// An item click toggles that row's checked state.
		mList.performItemClick(mList.getChildAt(position), position, mList.getItemIdAtPosition(position));
	}

	private String text(int row, int id) {
		return ((TextView) mList.getChildAt(row).findViewById(id)).getText().toString();
	}

	private String due(int row) {
		return text(row, R.id.viewDue);
	}

	private String fines() {
		return ((TextView) mActivity.findViewById(R.id.viewFines)).getText().toString();
	}

	private void assertRow(int row, String title, int borrowed, int due) {
		assertEquals(title, text(row, R.id.viewTitle));
		assertEquals("Borrowed " + day(borrowed), text(row, R.id.viewBorrowed));
		assertEquals("Due " + day(due), text(row, R.id.viewDue));
	}

	private static String day(int offset) {
		// Days are counted from today, negative for the past, and formatted dd/MM/yyyy as the
		// screen shows them.
		return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	/** Android's sync manager as the loans screen sees it: Robolectric records requests but keeps no sync states or listeners. */
	@Implements(ContentResolver.class)
	public static class ShadowSyncManager extends ShadowContentResolver {
		/**
		 * A copy-on-write list lets listeners add or remove themselves while notifyListeners
		 * iterates.
		 */
		static final List<SyncStatusObserver> sListeners = new CopyOnWriteArrayList<>();
		/**
		 * volatile so a change from the test thread is seen by whichever thread asks isSyncActive
		 * or isSyncPending.
		 */
		static volatile boolean sRunning;

		@Implementation
		protected static void requestSync(Account account, String authority, Bundle extras) {
			// Records the request in the base shadow, then tells listeners that a sync is pending.
			ShadowContentResolver.requestSync(account, authority, extras);
			notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
		}

		@Implementation
		protected static boolean isSyncPending(Account account, String authority) {
			Status status = getStatus(account, authority);
			// A request is pending only while no sync runs: with one request and sRunning true,
			// this is false and isSyncActive is true instead.
			return !sRunning && status != null && status.syncRequests > 0;
		}

		@Implementation
		protected static boolean isSyncActive(Account account, String authority) {
			// One flag for every account and authority.
			return sRunning;
		}

		@Implementation
		protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
			sListeners.add(callback);
			// The callback itself is the handle, so removeStatusChangeListener can remove it
			// directly.
			return callback;
		}

		@Implementation
		protected static void removeStatusChangeListener(Object handle) {
			sListeners.remove(handle);
		}

		static void setRunning(boolean running) {
			sRunning = running;
			// Listeners get the ACTIVE type both when a sync starts and when it ends.
			notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
		}

		private static void notifyListeners(int which) {
			for (SyncStatusObserver listener : sListeners) {
				// Listeners are called synchronously on the caller's thread.
				listener.onStatusChanged(which);
			}
		}
	}
}
