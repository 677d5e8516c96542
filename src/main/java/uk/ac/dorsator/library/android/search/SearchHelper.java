/*
 * Starts a background search by packing the query, the narrowing ordinal, the desired page and a
 * result receiver into an intent for SearchService. The receiver then turns the service's reply
 * back into typed arguments for a SearchListener. The result code is decoded as a RequestResult
 * ordinal: ERROR replies carry exception strings, and every other reply carries the saved
 * search-request row. Callbacks are posted to the supplied Handler, or run on the sending thread
 * when the Handler is null.
 */
package uk.ac.dorsator.library.android.search;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkPositionIndex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import uk.ac.dorsator.library.android.search.SearchService.RequestResult;
import uk.ac.dorsator.library.horizon.SearchNarrowing;

public final class SearchHelper {

	/**
	 * Throwing here blocks even reflective instantiation; the class only offers static methods.
	 */
	private SearchHelper() {
		throw new AssertionError();
	}

	public static interface SearchListener {

		/**
		 * Called for both PAGE_FETCHED and UP_TO_DATE; requestResult tells the two apart, and the
		 * other values describe the stored request row.
		 */
		void searchSucceeded(RequestResult requestResult, long searchId,
				long retrievedAt, String query, SearchNarrowing queryType,
				int hitCount, int resultsPerPage, int lastRetrievedPage);

		void searchFailed(String exceptionName, String exceptionMessage,
				String exceptionTrace);
	}

	private static final class SearchResultReceiver extends ResultReceiver {

		private final SearchListener mListener;

		public SearchResultReceiver(Handler handler, SearchListener listener) {
			super(handler);
			mListener = checkNotNull(listener);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// The result code is the RequestResult ordinal that SearchService sends; a negative
			// code throws IndexOutOfBoundsException before the lookup.
			checkPositionIndex(resultCode, RequestResult.VALUES.size(),
					"resultCode");
			final RequestResult requestResult = RequestResult.VALUES
					.get(resultCode);

			if (requestResult == RequestResult.ERROR) {
				final String exceptionName = resultData
						.getString(SearchService.EXCEPTION_NAME);
				final String exceptionTrace = resultData
						.getString(SearchService.EXCEPTION_TRACE);
				final String exceptionMessage = resultData
						.getString(SearchService.EXCEPTION_MESSAGE);
				mListener.searchFailed(exceptionName, exceptionMessage,
						exceptionTrace);
			} else {
				// These keys match the ones SearchRequestProcessor.rowAsBundle writes; a missing
				// key reads as 0 or null through the Bundle defaults.
				final long searchId = resultData.getLong("_id");
				final long retrievedAt = resultData
						.getLong("time");
				final String query = resultData
						.getString("query");
				// query_type holds a SearchNarrowing ordinal and is mapped back through VALUES
				// after a range check.
				final SearchNarrowing queryType = SearchNarrowing.VALUES
						.get(checkPositionIndex(
								resultData.getInt("query_type"),
								SearchNarrowing.VALUES.size(), "QUERY_TYPE"));
				final int hitCount = resultData
						.getInt("hit_count");
				final int resultsPerPage = resultData
						.getInt("results_per_page");
				final int lastRetrievedPage = resultData
						.getInt("last_retrieved_page");

				mListener.searchSucceeded(requestResult, searchId, retrievedAt,
						query, queryType, hitCount, resultsPerPage,
						lastRetrievedPage);
			}
		}

	}

	/**
	 * Returns as soon as the service is started, and the search runs on the service's worker
	 * thread. No page-size extra is set, so the service falls back to its default of 20. A
	 * negative desiredPage makes the service throw rather than call the listener. The handler is
	 * not checked.
	 */
	public static void initiateSearch(Context context, Handler handler,
			String queryString, SearchNarrowing searchNarrowing,
			int desiredPage, SearchListener listener) {
		Log.d("SearchHelper", "Inside initiateSearch().");
		checkNotNull(context);
		checkNotNull(queryString);
		checkNotNull(searchNarrowing);
		checkNotNull(listener);

		final Intent intent = new Intent(context, SearchService.class);
		intent.setAction(SearchService.ACTION_SEARCH);
		intent.putExtra(SearchService.KEY_QUERY, queryString);
		// The narrowing travels as an ordinal, so sender and service must share the same enum
		// order.
		intent.putExtra(SearchService.KEY_NARROWING, searchNarrowing.ordinal());
		intent.putExtra(SearchService.KEY_DESIRED_PAGE, desiredPage);
		// ResultReceiver is Parcelable, so it can travel inside the intent and be called back from
		// the service.
		intent.putExtra(SearchService.KEY_CALLBACK, new SearchResultReceiver(
				handler, listener));
		Log.d("SearchHelper", "Calling startService()");
		
		context.startService(intent);
		Log.d("SearchHelper", "Called startService()");
	}
}
