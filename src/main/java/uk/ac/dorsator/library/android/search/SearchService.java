/*
 * Handles one search intent at a time on the IntentService worker thread. It checks the extras,
 * then gets or creates the request row and asks the processor for the next page. When a new page
 * is stored, it notifies observers of that request's results URI, then sends the RequestResult
 * ordinal and bundle to the caller's ResultReceiver. SearchException, IOException and
 * HorizonException come back as ERROR with the exception's name, message and stack trace. Intents
 * with bad extras throw instead, and no result is sent.
 */
package uk.ac.dorsator.library.android.search;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkPositionIndex;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Pair;

import com.google.common.collect.ImmutableList;

import java.io.IOException;

import uk.ac.dorsator.library.horizon.HorizonException;
import uk.ac.dorsator.library.horizon.SearchNarrowing;

public class SearchService extends IntentService {
	public static final String ACTION_SEARCH = "io.h4l.huddersfield.library.search.SearchService.action.SEARCH";

	/**
	 * Lookup table for turning a narrowing ordinal from the intent back into the enum.
	 */
	private static final ImmutableList<SearchNarrowing> NARROWING_VALUES = ImmutableList
			.copyOf(SearchNarrowing.values());

	public enum RequestResult {
		PAGE_FETCHED, UP_TO_DATE, ERROR;

		/**
		 * Receivers map result codes back through this list by ordinal, so reordering the
		 * constants changes the codes.
		 */
		public static final ImmutableList<RequestResult> VALUES = ImmutableList
				.copyOf(RequestResult.values());

	}

	private static final String TAG = SearchService.class.getSimpleName();

	public static final String KEY_QUERY = SearchService.class.getName()
			+ ".key.QUERY";

	public static final String KEY_NARROWING = SearchService.class.getName()
			+ ".key.NARROWING";

	public static final String KEY_PAGE_SIZE = SearchService.class.getName()
			+ ".key.PAGE_SIZE";

	public static final String KEY_DESIRED_PAGE = SearchService.class.getName()
			+ ".key.DESIRED_PAGE";

	public static final String KEY_CALLBACK = SearchService.class.getName()
			+ ".key.CALLBACK";

	public SearchService() {
		super("SearchService");
		// With redelivery off, an intent still pending when the process is killed is dropped
		// rather than redelivered.
		setIntentRedelivery(false);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = intent.getAction();

		if (!ACTION_SEARCH.equals(action)) {
			throw new IllegalArgumentException("Unknown action: " + action);
		}

		final ResultReceiver resultReceiver = intent.getParcelableExtra(
				KEY_CALLBACK);

		checkNotNull(resultReceiver, "resultReceiver cannot be null");

		final String queryString = checkNotNull(
				intent.getStringExtra(KEY_QUERY), "query cannot be null.");

		// The -1 default makes a missing extra fail the range check.
		final SearchNarrowing narrowing = NARROWING_VALUES
				.get(checkPositionIndex(
						intent.getIntExtra(KEY_NARROWING, -1),
						NARROWING_VALUES.size(),
						"narrowing index was out of range"));

		// Falls back to 20 results per page when the caller sets no page size.
		final int pageSize = intent.getIntExtra(KEY_PAGE_SIZE, 20);
		checkArgument(pageSize > 0, "KEY_PAGE_SIZE's value must be > 0.");

		final int desiredPage = intent.getIntExtra(KEY_DESIRED_PAGE, -1);
		if (desiredPage < 0) {
			throw new IllegalArgumentException(
					"Current page was < 0: " + desiredPage);
		}

		final SearchRequestProcessor requestProcessor = SearchRequestProcessor
				.getInstance(this);

		// Called outside the try, so an exception from here propagates instead of being reported
		// as ERROR.
		final long searchRequestId = requestProcessor.obtainSearchRequest(
				queryString, narrowing, pageSize);

		try {
			final Pair<RequestResult, Bundle> pair = requestProcessor
					.fetchNextPage(searchRequestId, desiredPage);
			if (pair.first == RequestResult.PAGE_FETCHED) {

				// Observers of CONTENT_URI/<request id>/results are told that new rows were
				// inserted.
				final Uri notify = LibrarySearchContentProvider.CONTENT_URI
						.buildUpon().appendPath(Long.toString(searchRequestId))
						.appendPath("results").build();
				getContentResolver().notifyChange(notify, null);
			}

			// UP_TO_DATE is also sent to the receiver, but without a change notification, since
			// nothing was stored.
			resultReceiver.send(pair.first.ordinal(), pair.second);
		} catch (SearchException e) {
			Log.e(TAG, "Error occoured while searching.", e);
			resultReceiver.send(RequestResult.ERROR.ordinal(),
					buildErrorBundle(e));
		} catch (IOException e) {
			Log.e(TAG, "Error occoured while searching.", e);
			resultReceiver.send(RequestResult.ERROR.ordinal(),
					buildErrorBundle(e));
		} catch (HorizonException e) {
			Log.e(TAG, "Error occoured while searching.", e);
			resultReceiver.send(RequestResult.ERROR.ordinal(),
					buildErrorBundle(e));
		}

		// Reached after success and after any of the caught errors.
		requestProcessor.cleanUpSearchDatabase();
	}

	static final String EXCEPTION_NAME = "EXCEPTION_NAME";

	static final String EXCEPTION_TRACE = "EXCEPTION_TRACE";

	static final String EXCEPTION_MESSAGE = "EXCEPTION_MESSAGE";

	/**
	 * getMessage() may be null, so EXCEPTION_MESSAGE can be absent in practice.
	 */
	private static Bundle buildErrorBundle(Exception e) {
		final Bundle b = new Bundle();

		b.putString(EXCEPTION_NAME, e.getClass().getName());
		b.putString(EXCEPTION_TRACE, Log.getStackTraceString(e));
		b.putString(EXCEPTION_MESSAGE, e.getMessage());

		return b;
	}
}
