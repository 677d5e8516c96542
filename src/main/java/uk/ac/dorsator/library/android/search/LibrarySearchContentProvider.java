/*
 * Reads search_results from the shared library database for the request id in the URI. Every write
 * method throws, and getType gives the same result type for any URI.
 */
package uk.ac.dorsator.library.android.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import uk.ac.dorsator.library.android.db.LibraryDatabase;

/**
 * Gives read access to the stored results of a search request:
 * {@code CONTENT_URI/<requestId>/results}.
 */
public class LibrarySearchContentProvider extends ContentProvider {

	public static final String AUTHORITY = "io.h4l.huddersfield.library.search.LibrarySearchContentProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/requests");

	private static final int MATCH_RESULTS = 1;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, "requests/#/results", MATCH_RESULTS);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (sUriMatcher.match(uri) != MATCH_RESULTS) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		final Cursor c = LibraryDatabase.getOpenHelper(getContext()).getReadableDatabase().query("search_results",
				projection, "request_id = ?", new String[] { uri.getPathSegments().get(1) }, null, null,
				sortOrder == null ? "_id" : sortOrder);
		// Registered on the request's own results URI, so a change notified there refreshes this
		// cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.io.h4l.huddersfield.library.search_result";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
