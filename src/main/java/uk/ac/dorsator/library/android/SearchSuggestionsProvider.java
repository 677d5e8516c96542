/*
 * Supplies the system search box with suggestions: for a matching suggest URI it reads the typed
 * text from selectionArgs[0] and builds an in-memory MatrixCursor with one row per way to run that
 * same text (keyword, title, author, and ISBN when the text might be one). Each row's intent
 * action column carries an action that SearchActivity maps to a search type, and the query column
 * carries the typed text. Only reads are supported; getType accepts only the suggest URIs and
 * insert, update and delete always throw.
 */
package uk.ac.dorsator.library.android;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Preconditions;

public class SearchSuggestionsProvider extends ContentProvider {

	/**
	 * Both the bare suggest path and the path with one trailing segment map to code 0, so query
	 * treats them the same way.
	 */
	private static final UriMatcher sUriMatcher = buildMatcher();

	private static final String[] COLUMN_NAMES = {
			BaseColumns._ID,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_ICON_1,
			SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
			SearchManager.SUGGEST_COLUMN_QUERY
			};

	private Resources mResources;

	private static UriMatcher buildMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI("io.h4l.huddersfield.library.SearchSuggestionsProvider",
				"search_suggest_query", 0);
		matcher.addURI("io.h4l.huddersfield.library.SearchSuggestionsProvider",
				"search_suggest_query/*", 0);
		return matcher;
	}

	@Override
	public boolean onCreate() {
		mResources = getContext().getResources();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.i("SearchSuggestionsProvider", "URI: " + uri);

		switch (sUriMatcher.match(uri)) {
		case 0:
			// The typed text must arrive as the first selection argument; a null array or an empty
			// one throws here instead of failing later.
			Preconditions.checkNotNull(selectionArgs, "selectionArgs was null");
			Preconditions.checkElementIndex(0, selectionArgs.length,
					"query index out of range in selectionArgs");
			String query = selectionArgs[0];

			Cursor c;
			// Empty text returns a null cursor, so no suggestions are offered until something is
			// typed.
			if (TextUtils.isEmpty(query)) {
				c = null;
			} else {

				c = createSuggestions(query);
				Log.i("SearchSuggestionsProvider", "Returning row count: "
						+ c.getCount());
			}

			return c;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	private Cursor createSuggestions(String query) {
		return createSearchNarrowingSuggestions(query);
	}

	private Cursor createSearchNarrowingSuggestions(String query) {
		MatrixCursor c = new MatrixCursor(COLUMN_NAMES);
		// Row ids run 0, 1, 2 and then 3 when the ISBN row is present.
		int id = 0;

		// The keyword row has a null action, so the system uses the searchable's default intent
		// action for it.
		c.newRow()
				.add(Integer.valueOf(id++))
				.add(mResources
						.getString(R.string.search_suggestion_item_keywords,
								query))
				.add(R.drawable.ic_action_search)
				.add(null)
				.add(query);

		c.newRow()
				.add(Integer.valueOf(id++))
				.add(mResources
						.getString(R.string.search_suggestion_item_title, query))
				.add(R.drawable.ic_action_search)
				.add("io.h4l.huddersfield.library.ACTION_SEARCH_TITLE")
				.add(query);
		
		c.newRow()
				.add(Integer.valueOf(id++))
				.add(mResources
						.getString(R.string.search_suggestion_item_author, query))
				.add(R.drawable.ic_action_search)
				.add("io.h4l.huddersfield.library.ACTION_SEARCH_AUTHOR")
				.add(query);
		
		
		// The ISBN row is added only when ISBN.mightBeISBN accepts the text, so ordinary words
		// offer three choices instead of four.
		if(ISBN.mightBeISBN(query)) {
			c.newRow()
			.add(Integer.valueOf(id++))
			.add(mResources
					.getString(R.string.search_suggestion_item_isbn, query))
			.add(R.drawable.ic_action_search)
			.add("io.h4l.huddersfield.library.ACTION_SEARCH_ISBN")
			.add(query);
		}
		
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Only URIs matching code 0 have a type; any other URI throws instead of returning null.
		if (sUriMatcher.match(uri) != 0) {
			throw new IllegalArgumentException("Unrecognised URI: " + uri);
		}
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
