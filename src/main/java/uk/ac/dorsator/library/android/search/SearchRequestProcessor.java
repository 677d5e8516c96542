/*
 * Stores search requests and their paged results in the search_requests and search_results tables,
 * and fetches pages from the Horizon portal. obtainSearchRequest finds or creates a request row
 * keyed by query text and narrowing. fetchNextPage then either reports that row as up to date, or
 * downloads the page after last_retrieved_page, stores its results and updates the row. In both
 * cases it returns the row as a Bundle. Each method opens the database, works inside a transaction
 * and closes it again, so instances share nothing but the context.
 */
package uk.ac.dorsator.library.android.search;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.google.common.collect.ImmutableList;

import java.io.IOException;

import uk.ac.dorsator.library.android.NetworkUtils;
import uk.ac.dorsator.library.android.db.AutoClosingDbSQLiteOpenHelper;
import uk.ac.dorsator.library.android.db.DataTransformations;
import uk.ac.dorsator.library.android.db.LibraryDatabase;
import uk.ac.dorsator.library.android.search.SearchService.RequestResult;
import uk.ac.dorsator.library.horizon.HorizonException;
import uk.ac.dorsator.library.horizon.HorizonInformationPortal;
import uk.ac.dorsator.library.horizon.SearchNarrowing;
import uk.ac.dorsator.library.horizon.SearchResponse;
import uk.ac.dorsator.library.horizon.SearchResult;

class SearchRequestProcessor {

	/**
	 * fetchNextPage and rowAsBundle(Cursor) read these columns by index 0 to 6, so reordering this
	 * array breaks them.
	 */
	private static final String[] PROJECTION = { "_id",

	"time",

	"query",

	"query_type",

	"hit_count",

	"results_per_page",

	"last_retrieved_page", };

	private static final String[] ID_STATUS_COLUMNS = { "_id" };

	private final Context mContext;

	private SearchRequestProcessor(Context context) {
		mContext = checkNotNull(context);
	}

	/**
	 * Builds a new instance on every call; no instance is cached.
	 */
	static SearchRequestProcessor getInstance(Context context) {
		return new SearchRequestProcessor(context);
	}

	private static ContentValues defaultRequestValues(String queryText,
			SearchNarrowing narrowing, int resultsPerPage) {
		checkNotNull(queryText);
		checkNotNull(narrowing);
		checkArgument(resultsPerPage > 0);

		final ContentValues values = new ContentValues(5);
		// The creation time is only an initial stamp; updateRequestRow overwrites it on each
		// fetch.
		values.put("time", System.currentTimeMillis());
		values.put("query", queryText);
		values.put("query_type", narrowing.ordinal());
		values.put("results_per_page", resultsPerPage);
		return values;
	}

	/**
	 * Runs query-then-insert in one transaction so the find-or-create step is atomic. pageSize
	 * only applies to a newly created row; an existing row keeps its original results_per_page.
	 */
	public long obtainSearchRequest(String queryText,
			SearchNarrowing queryNarrowing, int pageSize) {
		final SQLiteOpenHelper helper = LibraryDatabase.getOpenHelper(mContext);
		final SQLiteDatabase database = helper.getWritableDatabase();
		AutoClosingDbSQLiteOpenHelper.AutoCloseDbCursor cursor = null;
		long searchRequestId;
		try {
			database.beginTransaction();

			final String searchWhere = "query = ? and query_type = ?";

			// The cast relies on the open helper handing out AutoCloseDbCursor instances; limit
			// "1" takes the first matching row.
			cursor = (AutoClosingDbSQLiteOpenHelper.AutoCloseDbCursor) database.query(
					"search_requests",
					ID_STATUS_COLUMNS,
					searchWhere,
					new String[] { queryText,
							Integer.toString(queryNarrowing.ordinal()) }, null,
					null, null, "1");

			if (cursor.moveToFirst()) {
				searchRequestId = cursor.getLong(0);
			} else {
				final ContentValues values = defaultRequestValues(queryText,
						queryNarrowing, pageSize);
				searchRequestId = database.insert("search_requests", null,
						values);
			}

			database.setTransactionSuccessful();
		} finally {
			if (cursor != null) {
				// The cursor is closed before the transaction ends and the database is closed.
				cursor.closeCursorOnly();
			}
			database.endTransaction();
			database.close();
		}
		return searchRequestId;
	}

	/**
	 * desiredPage is zero-based. Only the page after last_retrieved_page is ever downloaded, so
	 * pages arrive in order, at most one per call.
	 */
	public Pair<RequestResult, Bundle> fetchNextPage(long searchRequestId,
			int desiredPage) throws SearchException, IOException,
			HorizonException {
		final SQLiteOpenHelper helper = LibraryDatabase.getOpenHelper(mContext);
		final SQLiteDatabase database = helper.getWritableDatabase();

		AutoClosingDbSQLiteOpenHelper.AutoCloseDbCursor c = null;

		try {
			database.beginTransaction();

			// The id is a long, so concatenating it needs no quoting.
			final String whereClause = "_id" + " = " + searchRequestId;

			c = (AutoClosingDbSQLiteOpenHelper.AutoCloseDbCursor) database.query("search_requests", PROJECTION, whereClause, null,
					null, null, null, "1");

			if (!c.moveToFirst()) {
				throw new SearchException(
						"request ID not found: " + searchRequestId);
			}

			final int currentPage = c.getInt(6);
			final int resultsPerPage = c.getInt(5);
			final int hitCount = c.getInt(4);

			// Example: currentPage 2, resultsPerPage 20, hitCount 50. desiredPage 1 gives 2 <= 2,
			// so the page is already fetched and UP_TO_DATE is returned. desiredPage 2 gives 40 <
			// 50, so page 3 is fetched. With hitCount 35, the product 40 >= 35 marks the request
			// complete.
			final boolean alreadyFetched = (desiredPage + 1) <= currentPage;
			final boolean upToDate = alreadyFetched
					|| (currentPage > 0 && (currentPage * resultsPerPage) >= hitCount);

			if (upToDate) {
				final Bundle bundle = rowAsBundle(c);

				database.setTransactionSuccessful();

				return Pair.create(RequestResult.UP_TO_DATE, bundle);
			} else {
				final String queryString = c.getString(2);
				final int narrowingInt = c.getInt(3);

				if (narrowingInt >= SearchNarrowing.VALUES.size()
						|| narrowingInt < 0) {
					throw new SearchException(
							"Illegal value in db for narrowing type: "
									+ narrowingInt);
				}

				final SearchNarrowing narrowing = SearchNarrowing.VALUES
						.get(narrowingInt);

				if (resultsPerPage < 1) {
					throw new SearchException(
							"Illegal value in db for results per page: "
									+ resultsPerPage);
				}

				final HorizonInformationPortal hip = NetworkUtils
						.newHipPortal(mContext);

				// If the search throws, endTransaction runs without setTransactionSuccessful, so
				// nothing is written.
				final SearchResponse response = hip.search(queryString,
						narrowing, currentPage + 1, resultsPerPage);

				final long now = System.currentTimeMillis();
				// The row update and the result inserts share one transaction, so the page counter
				// and the stored results commit together.
				updateRequestRow(database, searchRequestId, response, now);
				insertAll(database, searchRequestId, response.getSearchResults());

				// Built from the response values instead of re-reading the row; the response's
				// page index becomes last_retrieved_page.
				final Bundle bundle = rowAsBundle(searchRequestId, now,
						queryString, narrowingInt, response.getHitCount(),
						resultsPerPage, response.getPageIndex());

				database.setTransactionSuccessful();
				return Pair.create(RequestResult.PAGE_FETCHED, bundle);
			}
		} finally {
			if (c != null) {
				c.closeCursorOnly();
			}
			database.endTransaction();
			database.close();
		}
	}

	private static void updateRequestRow(SQLiteDatabase database,
			long searchRequestId, SearchResponse results, long requestTime) {
		final ContentValues values = new ContentValues();
		values.put("hit_count", results.getHitCount());
		values.put("last_retrieved_page", results.getPageIndex());
		values.put("time", requestTime);
		database.update("search_requests", values, "_id" + " = "
				+ searchRequestId, null);
	}

	private static void insertAll(SQLiteDatabase database,
			long searchRequestId, ImmutableList<SearchResult> searchResults) {
		// One ContentValues and one StringBuilder are reused for every result; both are reset at
		// the top of each loop so no value carries over between rows.
		final ContentValues values = new ContentValues(6);
		final StringBuilder authorsBuffer = new StringBuilder();

		for (SearchResult result : searchResults) {
			authorsBuffer.setLength(0);
			DataTransformations.createAuthorStringInBuffer(authorsBuffer,
					result.getAuthors());

			values.clear();
			values.put("title", result.getTitle());
			values.put("request_id", searchRequestId);
			values.put("dewey_code",
					result.getDeweyClassCode());
			values.put("link", result.getLink());
			values.put("publisher", result.getPublisher());
			values.put("authors", authorsBuffer.toString());
			values.put("date_published",
					result.getDatePublished());

			database.insert("search_results", null, values);
		}

	}

	/**
	 * Reads the cursor's current row in PROJECTION order.
	 */
	private static Bundle rowAsBundle(Cursor c) {
		return rowAsBundle(c.getLong(0), c.getLong(1), c.getString(2),
				c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6));
	}

	/**
	 * These keys must match the ones SearchHelper reads back.
	 */
	private static Bundle rowAsBundle(long _id, long time, String queryString,
			int narrowingInt, int hitCount, int resultsPerPage,
			int lastRetrievedPage) {
		final Bundle b = new Bundle();
		b.putLong("_id", _id);
		b.putLong("time", time);
		b.putString("query", queryString);
		b.putInt("query_type", narrowingInt);
		b.putInt("hit_count", hitCount);
		b.putInt("results_per_page", resultsPerPage);
		b.putInt("last_retrieved_page", lastRetrievedPage);
		return b;
	}

	public void cleanUpSearchDatabase() {
		// TODO clean up the request database.

		Log.w("SearchRequestProcessor",
				"Warning: cleanUpSearchDatabase() not implemented");
	}
}
