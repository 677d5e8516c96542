package uk.ac.dorsator.library.android.loans;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;

import org.joda.time.Instant;

/**
 * The loans content provider's URIs and table, plus the sync state the app keeps in the default
 * shared preferences: the last sync time and result, and the account's fines.
 */
public final class LoansContract
{
	public static final String AUTHORITY = "io.h4l.huddersfield.library.loans.LoansContentProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/loans");

	private static final String PREF_LAST_SYNC_TIME = LoansContract.class.getName() + "#lastSyncTime";
	private static final String PREF_LAST_SYNC_RESULT = LoansContract.class.getName() + "#lastSyncResult";
	private static final String PREF_FINES = LoansContract.class.getName() + "#fines";

	private LoansContract() {}

	public static final class LoansTable
	{
		private LoansTable() {}

		/** Values of the renew_state column, stored by ordinal. */
		public enum SyncState {
			IDLE, REQUESTED, ACTIVE;

			public static final ImmutableList<SyncState> VALUES = ImmutableList.copyOf(values());
		}
	}

	public enum SyncResult {
		SUCCESS, FAILURE
	}

	/** @return the time and result of the last sync; Instant(0) with SUCCESS when never synced. */
	public static Pair<Instant, SyncResult> getLastSyncTimeAndResult(Context c)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return Pair.create(new Instant(prefs.getLong(PREF_LAST_SYNC_TIME, 0)),
				SyncResult.valueOf(prefs.getString(PREF_LAST_SYNC_RESULT, SyncResult.SUCCESS.name())));
	}

	public static void setLastSyncTimeAndResult(Context c, long timeMillis, SyncResult result)
	{
		PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putLong(PREF_LAST_SYNC_TIME, timeMillis)
				.putString(PREF_LAST_SYNC_RESULT, result.name())
				.commit();
	}

	/** @return the account's total fine, or null when unknown. */
	public static BigDecimal getFines(Context c)
	{
		String fines = PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_FINES, null);
		return fines == null ? null : new BigDecimal(fines);
	}

	/** @param fines the total fine, or null to forget it. */
	public static void setFineAmount(Context c, BigDecimal fines)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		if (fines == null) {
			editor.remove(PREF_FINES);
		}
		else {
			editor.putString(PREF_FINES, fines.toPlainString());
		}
		editor.commit();
	}
}
