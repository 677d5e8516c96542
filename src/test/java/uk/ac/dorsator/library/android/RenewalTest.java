/*
 * Robolectric tests for the renewal helper. Loan syncs and boot or package-replaced broadcasts
 * schedule a wake-up alarm ahead of the earliest due date, and when the alarm fires, the chosen
 * action either posts a notification or marks loans for renewal and requests a sync. Loans are
 * either inserted directly through LoansContract or fetched by running LoansSyncAdapter against
 * HipStandIn, which setUp resets. The private helpers replay by hand what Android does between
 * these steps: running started services, delivering broadcasts to LibraryBroadcastReceiver and
 * sending the alarm's PendingIntent.
 */
package uk.ac.dorsator.library.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.dorsator.library.android.TestSupport.runStartedServices;
import static uk.ac.dorsator.library.android.TestSupport.waitFor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.RadioGroup;

import hipstub.HipStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPowerManager;

import uk.ac.dorsator.library.android.loans.LoansContract;
import uk.ac.dorsator.library.android.loans.LoansContract.LoansTable.SyncState;
import uk.ac.dorsator.library.android.loans.LoansSyncAdapter;
import uk.ac.dorsator.library.android.renewal.Renewals;
import uk.ac.dorsator.library.android.renewal.Renewals.RenewHelperAction;
import uk.ac.dorsator.library.android.renewal.SchedulerService;

@RunWith(RobolectricTestRunner.class)
public class RenewalTest {

	private static final String AUTHORITY = LoansContract.AUTHORITY;
	/**
	 * Account for the sync and auto-renew tests; its type is the same string as
	 * SignInTest.ACCOUNT_TYPE.
	 */
	private static final Account ALICE = new Account("alice", "io.h4l.huddersfield.library.authentication");

	private Application mApp;
	private NotificationManager mNotifications;
	private AlarmManager mAlarms;

	@Before
	public void setUp() throws Exception {
		// The renewal helper counts its days in GMT, the library's own zone; the build runs west of it.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		// Joda's default zone is pinned as well, so LocalDate.now() and startOfDay count days in
		// the same zone as the code under test.
		DateTimeZone.setDefault(DateTimeZone.UTC);
		// Reset before each test, so HipStandIn's state does not depend on the order the tests run
		// in.
		HipStandIn.ensureStarted().reset();
		mApp = RuntimeEnvironment.getApplication();
		mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.forgetDatabases();
		// Passing null makes TimeZone fall back to the JVM's own default, and Joda is then pointed
		// at that, so later test classes do not stay in GMT.
		TimeZone.setDefault(null);
		DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
	}

	@Test
	public void settingsShowStoredChoiceAndNothingCancelsNotifications() throws Exception {
		// A single loan due tomorrow, with no account, is enough for the notify action to post
		// notification 2.
		insertLoan("510301", 1, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_btn_renewalhelper).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(RenewalSettingsActivity.class.getName(), open.getComponent().getClassName());

		RenewalSettingsActivity settings = Robolectric.buildActivity(RenewalSettingsActivity.class, open).setup().get();
		// With no choice stored yet, the settings screen shows notify as checked.
		assertEquals(R.id.renew_settings_action_notify, checked(settings));
		Renewals.updateRenewHelperAction(mApp);
		assertNotNull(shadowOf(mNotifications).getNotification(2));

		// The click stores auto-renew at once: a freshly built screen shows it checked, and the
		// existing notification stays (size 1).
		settings.findViewById(R.id.renew_settings_action_autorenew).performClick();
		settings = Robolectric.buildActivity(RenewalSettingsActivity.class, open).setup().get();
		assertEquals(R.id.renew_settings_action_autorenew, checked(settings));
		assertEquals(1, shadowOf(mNotifications).size());

		// Choosing nothing cancels the reminder immediately, before any new screen is built.
		settings.findViewById(R.id.renew_settings_action_nothing).performClick();
		assertEquals(0, shadowOf(mNotifications).size());
		settings = Robolectric.buildActivity(RenewalSettingsActivity.class, open).setup().get();
		assertEquals(R.id.renew_settings_action_nothing, checked(settings));
	}

	@Test
	public void syncSetsAlarmAndAlarmNotifiesOrAutoRenewsAsChosen() throws Exception {
		AccountManager.get(mApp).addAccountExplicitly(ALICE, "wonderland", null);
		sync();
		// alice's first loan (510301) is due in 2 days: the 3 days' notice began yesterday.
		PendingIntent alarm = scheduled();
		// The alarm may lie in the past. Notification 2 is awaited before any firing, so the sync
		// itself must post it.
		assertAlarmOn(LocalDate.now().minusDays(1));
		waitFor(() -> title(2, R.string.booksNeedRenewingTitle));

		// Clearing first shows that the alarm alone reposts notification 2.
		mNotifications.cancelAll();
		fire(alarm);
		assertTrue(title(2, R.string.booksNeedRenewingTitle));

		RenewalSettingsActivity settings = Robolectric.buildActivity(RenewalSettingsActivity.class).setup().get();
		settings.findViewById(R.id.renew_settings_action_autorenew).performClick();
		// With auto-renew chosen, the alarm marks only the loan inside the notice period as
		// REQUESTED, leaves 510701 IDLE and asks for exactly one sync of the account.
		fire(alarm);
		assertEquals(SyncState.REQUESTED.ordinal(), loanLong("510301", "renew_state"));
		assertEquals(SyncState.IDLE.ordinal(), loanLong("510701", "renew_state"));
		assertEquals(1, ShadowContentResolver.getStatus(ALICE, AUTHORITY).syncRequests);

		// Android runs the requested sync: the loan is renewed and the next alarm precedes 510701 (due in 5).
		sync();
		// The renewed loan now falls due at the start of the day 14 days from today, and
		// notification 1 reports the renewal.
		assertEquals(startOfDay(14), loanLong("510301", "due_date"));
		scheduled();
		// 510701 is due in 5 days, and 5 minus 3 days' notice puts the alarm at today plus 2.
		assertAlarmOn(LocalDate.now().plusDays(2));
		waitFor(() -> title(1, R.string.autoRenewSuccessfullTitle));
	}

	@Test
	public void bootAndOwnReplaceScheduleAlarmEarlyAlarmDoesNothingNoLoansNoAlarm() throws Exception {
		// The receiver needs the boot permission to get ACTION_BOOT_COMPLETED, and the wake lock
		// held while the alarm runs needs WAKE_LOCK.
		String[] permissions = mApp.getPackageManager()
				.getPackageInfo(mApp.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		assertTrue(Arrays.asList(permissions).containsAll(Arrays.asList(
				"android.permission.WAKE_LOCK", "android.permission.RECEIVE_BOOT_COMPLETED")));
		// Due in 10 and 6 days: the earlier one, 6, less 3 days' notice puts the alarm at today
		// plus 3.
		insertLoan("511201", 10, null);
		insertLoan("511801", 6, null);

		// A boot broadcast must start one service, and that service sets the alarm.
		PendingIntent alarm = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), 1);
		assertAlarmOn(LocalDate.now().plusDays(3));
		// Cancelling the alarm shows that the next broadcast sets it again.
		mAlarms.cancel(alarm);
		// A replace of another package still resolves to the receiver but starts no service and
		// sets no alarm; only the app's own package restarts scheduling.
		assertNull(broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")), 0));
		assertNotNull(broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED,
				Uri.parse("package:uk.ac.dorsator.library.android")), 1));
		assertAlarmOn(LocalDate.now().plusDays(3));

		// Gone off before the notice period: neither action does anything.
		fire(alarm);
		assertEquals(0, shadowOf(mNotifications).size());
		// Even with an account and auto-renew chosen, the early alarm leaves the loan IDLE and
		// requests no sync, so getStatus has nothing for the account.
		AccountManager.get(mApp).addAccountExplicitly(ALICE, "wonderland", null);
		Renewals.setChosenRenewHelperAction(mApp, RenewHelperAction.AUTO_RENEW);
		fire(alarm);
		assertEquals(SyncState.IDLE.ordinal(), loanLong("511801", "renew_state"));
		assertNull(ShadowContentResolver.getStatus(ALICE, AUTHORITY));

		// With every loan deleted, a boot still runs one service but leaves no alarm scheduled.
		mApp.getContentResolver().delete(LoansContract.CONTENT_URI, null, null);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), 1);
		assertTrue(shadowOf(mAlarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void autoRenewRefusedByLibraryNotifiesOnceAndRequestsNoSync() throws Exception {
		AccountManager.get(mApp).addAccountExplicitly(ALICE, "wonderland", null);
		Renewals.setChosenRenewHelperAction(mApp, RenewHelperAction.AUTO_RENEW);
		// The only loan inside the notice period already carries a renewal error, so auto-renew
		// posts the refusal as notification 1 instead of requesting a sync.
		insertLoan("510701", 1, "Renewal limit reached");
		insertLoan("511801", 9, null);
		PendingIntent alarm = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), 1);

		fire(alarm);
		assertTrue(title(1, R.string.librefusedRenewalTitle));
		assertNull(ShadowContentResolver.getStatus(ALICE, AUTHORITY));

		mNotifications.cancelAll();
		// Firing again after clearing posts nothing, so the same refusal is not reported a second
		// time.
		fire(alarm);
		assertEquals(0, shadowOf(mNotifications).size());
		assertNull(ShadowContentResolver.getStatus(ALICE, AUTHORITY));
	}

	/** Runs the project's sync adapter for alice, as Android would, then the service it starts. */
	private void sync() throws Exception {
		ContentProviderClient client = mApp.getContentResolver().acquireContentProviderClient(AUTHORITY);
		new LoansSyncAdapter(mApp, true).onPerformSync(ALICE, new Bundle(), AUTHORITY, client, new SyncResult());
		client.release();
		// The sync must start exactly SchedulerService; runStartedServices then runs it, which
		// sets the alarm.
		assertEquals(SchedulerService.class.getName(),
				shadowOf(mApp).peekNextStartedService().getComponent().getClassName());
		assertEquals(1, runStartedServices());
	}

	/**
	 * Delivers a system broadcast as Android does: to the manifest receiver its filters resolve (Robolectric's own
	 * delivery drops the filters' data scheme), then runs the services started; returns the alarm then set.
	 */
	private PendingIntent broadcast(Intent intent, int services) throws Exception {
		List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must match the intent, and it must be LibraryBroadcastReceiver,
		// before onReceive is called on a new instance.
		assertEquals(1, receivers.size());
		assertEquals(LibraryBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
		new LibraryBroadcastReceiver().onReceive(mApp, intent);
		// The caller states how many services the broadcast must start: 0 for an ignored
		// broadcast, 1 otherwise.
		assertEquals(services, runStartedServices());
		return scheduled();
	}

	private PendingIntent scheduled() {
		// Peeks without removing, so later checks still see the same alarm; returns null when none
		// is scheduled.
		ScheduledAlarm alarm = shadowOf(mAlarms).peekNextScheduledAlarm();
		return alarm == null ? null : alarm.operation;
	}

	/** The alarm goes off: its broadcast reaches RenewAlarmReceiver, which holds a wake lock until RenewActionService ran. */
	private void fire(PendingIntent alarm) throws Exception {
		alarm.send();
		// send delivers the broadcast through the main looper, so idling it runs the receiver. The
		// wake lock must be held then and released only after the one started service has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, runStartedServices());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private void assertAlarmOn(LocalDate day) {
		ScheduledAlarm alarm = shadowOf(mAlarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		DateTime at = new DateTime(alarm.getTriggerAtMs(), DateTimeZone.UTC);
		assertEquals(day, at.toLocalDate());
		// The alarm must fall between 11:30 inclusive and 12:30 exclusive, i.e. minute 690 up to
		// 749 of the day.
		assertTrue(at.toString(), at.getMinuteOfDay() >= 11 * 60 + 30 && at.getMinuteOfDay() < 12 * 60 + 30);
	}

	private boolean title(int id, int titleRes) {
		Notification n = shadowOf(mNotifications).getNotification(id);
		// True only when the notification id exists and its title equals the string resource;
		// String.valueOf turns a missing title into "null", so it never matches.
		return n != null && mApp.getString(titleRes).equals(String.valueOf(shadowOf(n).getContentTitle()));
	}

	private static int checked(RenewalSettingsActivity settings) {
		return ((RadioGroup) settings.findViewById(R.id.renew_settings_action_chooser)).getCheckedRadioButtonId();
	}

	private static long startOfDay(int days) {
		// Milliseconds at midnight, the given number of days from today (negative for the past),
		// in Joda's default zone, which setUp pins to UTC.
		return LocalDate.now().plusDays(days).toDateTimeAtStartOfDay().getMillis();
	}

	/**
	 * Inserts an IDLE loan checked out ten days ago; renewalError is null for a loan the library
	 * has not refused.
	 */
	private void insertLoan(String holdingKey, int dueInDays, String renewalError) {
		ContentValues values = new ContentValues();
		values.put("name", "Loan " + holdingKey);
		values.put("holding_key", holdingKey);
		// The link embeds characters 2 to 4 of the holding key, e.g. "510301" gives "030".
		values.put("link", "full=3100001~!" + holdingKey.substring(2, 5) + "~!0");
		values.put("due_date", startOfDay(dueInDays));
		values.put("checkout_date", startOfDay(-10));
		values.put("renewal_error", renewalError);
		values.put("renew_state", SyncState.IDLE.ordinal());
		mApp.getContentResolver().insert(LoansContract.CONTENT_URI, values);
	}

	/**
	 * Reads one numeric column of the loan with that holding key. It fails the test, naming the
	 * key, if no row matches, and closes the cursor either way.
	 */
	private long loanLong(String holdingKey, String column) {
		Cursor c = mApp.getContentResolver().query(LoansContract.CONTENT_URI, new String[] { column },
				"holding_key = ?", new String[] { holdingKey }, null);
		try {
			assertTrue(holdingKey, c.moveToFirst());
			return c.getLong(0);
		} finally {
			c.close();
		}
	}
}
