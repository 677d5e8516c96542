/*
 * Shows a paged list of library search results for one query and one kind of search (keyword,
 * title, author or ISBN), chosen by the starting intent's action. On a fresh start onCreate calls
 * triggerSearch, which hands the query to SearchHelper with this activity as listener. The first
 * searchSucceeded stores the request id and onRequestIdReceived loads that request's result rows
 * from the search content provider into SearchAdapter off the main thread. After that, onScroll
 * asks for the next page whenever the list end is visible and no request is pending. mRequestId,
 * the page counters and the list position are saved to the state Bundle, so a recreated activity
 * reloads the existing results instead of searching again.
 */
package uk.ac.dorsator.library.android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import hal.android.util.async.Async;
import hal.android.util.async.Notifiers;
import hal.android.util.async.Outcome;

import java.util.concurrent.Callable;

import uk.ac.dorsator.library.android.coverimages.CoverImageLoader;
import uk.ac.dorsator.library.android.search.LibrarySearchContentProvider;
import uk.ac.dorsator.library.android.search.SearchHelper;
import uk.ac.dorsator.library.android.search.SearchItemViewTag;
import uk.ac.dorsator.library.android.search.SearchService;
import uk.ac.dorsator.library.android.util.Drawables;
import uk.ac.dorsator.library.android.util.TextStyles;
import uk.ac.dorsator.library.horizon.SearchNarrowing;

public class SearchActivity extends LibraryActivity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, SearchHelper.SearchListener {

	private static final String TAG = SearchActivity.class.getSimpleName();

	/**
	 * Under this key a saved -1 means no request id was ever received, and onCreate then searches
	 * again instead of restoring.
	 */
	private static final String STATE_KEY_REQUEST_ID = TAG + "#REQUEST_ID";

	private static final String STATE_KEY_LIST_TOP_CHILD_INDEX = TAG
			+ "#LIST_TOP_CHILD_INDEX";

	private static final String STATE_KEY_LIST_TOP_CHILD_OFFSET = TAG
			+ "#LIST_TOP_CHILD_OFFSET";

	private static final String STATE_KEY_RECEIVED_PAGE_INDEX = TAG
			+ "#RECEIVED_PAGE_INDEX";

	private static final String STATE_KEY_REQUESTED_PAGE_INDEX = TAG
			+ "#REQUESTED_PAGE_INDEX";

	/**
	 * Every action here is also a key of ACTION_SEARCH_METHODS, which is the map onCreate actually
	 * checks.
	 */
	private static final ImmutableSet<String> SUPPORTED_ACTIONS = ImmutableSet
			.of(Intent.ACTION_SEARCH,
					"io.h4l.huddersfield.library.ACTION_SEARCH",
					"io.h4l.huddersfield.library.ACTION_SEARCH_TITLE",
					"io.h4l.huddersfield.library.ACTION_SEARCH_AUTHOR",
					"io.h4l.huddersfield.library.ACTION_SEARCH_ISBN");

	private static final ImmutableMap<String, SearchNarrowing> ACTION_SEARCH_METHODS = ImmutableMap
			.<String, SearchNarrowing> builder()
			.put(Intent.ACTION_SEARCH, SearchNarrowing.GENERAL_KEYWORD)
			.put("io.h4l.huddersfield.library.ACTION_SEARCH",
					SearchNarrowing.GENERAL_KEYWORD)
			.put("io.h4l.huddersfield.library.ACTION_SEARCH_TITLE",
					SearchNarrowing.TITLE_KEYWORD)
			.put("io.h4l.huddersfield.library.ACTION_SEARCH_AUTHOR",
					SearchNarrowing.AUTHOR_KEYWORD)
			.put("io.h4l.huddersfield.library.ACTION_SEARCH_ISBN", SearchNarrowing.ISBN)
			.build();

	/**
	 * Column order matters: SearchAdapter.bindView reads columns 1 to 6 by index, so reordering
	 * this array changes which text lands in which view.
	 */
	private static final String[] PROJECTION = {
			"_id",
			"authors",
			"title",
			"publisher",
			"date_published",
			"dewey_code",
			"link" };

	/**
	 * Pair of (first visible adapter position, pixel top of that child), captured in onPause and
	 * reapplied in onResume.
	 */
	private Pair<Integer, Integer> mListPosition;

	/**
	 * Shown as the list footer only while more hits remain to be loaded; onItemClick ignores
	 * clicks on it.
	 */
	private View mLoadingFooter;

	private String mQuery;

	private SearchNarrowing mSearchType;

	/**
	 * -1 is the "no request yet" sentinel; onRequestIdReceived throws if called while it is still
	 * -1.
	 */
	private long mRequestId = -1L;

	private Handler mHandler;

	private ListView mResultList;

	private CoverImageLoader mCoverLoader;

	private NinePatchDrawable mBookOverlay;

	/**
	 * -1 until the first success, so before then no adapter count can equal it in
	 * hideLoadingIndicators.
	 */
	private int mHitCount = -1;

	private Drawable mDefaultCoverDrawable;

	private SearchAdapter mResultAdapter;

	private TextView mSearchDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();

		// An action missing from the map gives null here, so an unsupported action stops the
		// activity from starting at all.
		mSearchType = ACTION_SEARCH_METHODS.get(intent.getAction());
		if (mSearchType == null) {
			throw new IllegalArgumentException(
					"SearchActivity started with unsupported action: "
							+ intent.getAction());
		}

		// A missing query extra throws a NullPointerException here, before any views are built.
		mQuery = Preconditions.checkNotNull(intent
				.getStringExtra(SearchManager.QUERY));

		mHandler = new Handler();
		mCoverLoader = new CoverImageLoader(this, mHandler);

		mDefaultCoverDrawable = getResources().getDrawable(
				R.drawable.no_cover_image_placeholder);

		setContentView(R.layout.activity_search);

		mResultList = Views.requireView(this, android.R.id.list);
		mResultList.setOnItemClickListener(this);

		mSearchDescription = Views.requireView(this, R.id.search_description);
		mSearchDescription.setText(buildInitialSearchHeaderString(
				getResources(), mQuery, mSearchType));

		mLoadingFooter = getLayoutInflater().inflate(
				R.layout.list_indeterminate_progress, mResultList, false);

		// The footer has to be present when the adapter is set, otherwise it can't be added later
		mResultList.addFooterView(mLoadingFooter, null, true);
		// The adapter starts with no cursor; onRequestIdReceived supplies one with changeCursor.
		mResultAdapter = new SearchAdapter(null);
		mResultList.setAdapter(mResultAdapter);
		mResultList.removeFooterView(mLoadingFooter);

		setTitle(R.string.activity_search_title);

		mResultList.setOnScrollListener(this);

		mBookOverlay = Drawables.requireDrawable(this,
				R.drawable.item_overlay_book, NinePatchDrawable.class);

		// Restores only when a real request id was saved; state saved before the first success
		// holds -1 and takes the fresh-search branch.
		if (savedInstanceState != null
				&& savedInstanceState.getLong(STATE_KEY_REQUEST_ID, -1L) != -1L) {

			mRequestId = savedInstanceState.getLong(STATE_KEY_REQUEST_ID, -1L);

			int listIndex = savedInstanceState.getInt(
					STATE_KEY_LIST_TOP_CHILD_INDEX, -1);
			int listOffset = savedInstanceState.getInt(
					STATE_KEY_LIST_TOP_CHILD_OFFSET, 0);
			mReceivedPage = savedInstanceState.getInt(
					STATE_KEY_RECEIVED_PAGE_INDEX, -1);

			// A missing page value reads as -1 and fails here, because onScroll and triggerSearch
			// depend on a valid count.
			Preconditions.checkArgument(mReceivedPage >= 0, "bad page index");

			mLastRequestedPage = savedInstanceState.getInt(
					STATE_KEY_REQUESTED_PAGE_INDEX, -1);

			// The saved list position is passed on and applied only after the cursor arrives,
			// since before then the list has no rows to scroll to.
			onRequestIdReceived(Pair.create(listIndex, listOffset));

		} else {
			// Page 0 means nothing received yet, which also keeps onScroll from paging before the
			// first result.
			mReceivedPage = 0;
			mLastRequestedPage = 0;
			triggerSearch();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mListPosition = getListPosition();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mListPosition != null) {
			restoreListPosition(mListPosition);
		}
	}

	/**
	 * Returns (first visible position, top of child 0 in pixels); with no children the offset is
	 * 0. For example item 12 at the top with 30 pixels scrolled off gives (12, -30).
	 */
	private Pair<Integer, Integer> getListPosition() {
		int topViewIndex = mResultList.getFirstVisiblePosition();
		View v = mResultList.getChildAt(0);
		int listViewContentTop = v == null ? 0 : v.getTop();

		return Pair.create(topViewIndex, listViewContentTop);
	}

	private void restoreListPosition(Pair<Integer, Integer> position) {
		mResultList.setSelectionFromTop(position.first, position.second);
	}

	private void showLoadingIndicators() {
		showIndeterminateProgressBar();
	}

	/**
	 * Keeps at most one copy of the footer: it is dropped when the list is empty or every hit is
	 * loaded, otherwise removed and re-added. With 20 rows and a hit count of 45 the footer stays;
	 * with 45 of 45 it goes.
	 */
	private void hideLoadingIndicators() {
		hideIndeterminateProgressBar();
		if (mResultAdapter.getCount() == 0
				|| mResultAdapter.getCount() == mHitCount) {
			mResultList.removeFooterView(mLoadingFooter);
		} else {
			mResultList.removeFooterView(mLoadingFooter);
			mResultList.addFooterView(mLoadingFooter);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(STATE_KEY_REQUEST_ID, mRequestId);

		Pair<Integer, Integer> listPos = getListPosition();
		outState.putInt(STATE_KEY_LIST_TOP_CHILD_INDEX, listPos.first);
		outState.putInt(STATE_KEY_LIST_TOP_CHILD_OFFSET, listPos.second);
		outState.putInt(STATE_KEY_RECEIVED_PAGE_INDEX, mReceivedPage);
		outState.putInt(STATE_KEY_REQUESTED_PAGE_INDEX, mLastRequestedPage);

	}

	/**
	 * Number of result pages received so far; 0 means none yet.
	 */
	private int mReceivedPage;

	/**
	 * Runs one ahead of mReceivedPage while a page request is in flight; onScroll treats that as
	 * pending.
	 */
	private int mLastRequestedPage;

	private void triggerSearch() {

		// Marking the next page as requested before the call stops onScroll from firing a
		// duplicate request while this one runs.
		mLastRequestedPage = mReceivedPage + 1;
		SearchHelper.initiateSearch(this, mHandler, mQuery, mSearchType,
				mReceivedPage, this);

		showLoadingIndicators();
	}

	@Override
	public void searchSucceeded(SearchService.RequestResult result, long requestId,
			long retrievedAt, String query, SearchNarrowing searchNarrowing,
			int hitCount, int resultsPerPage, int receivedPage) {
		// The old page value decides below whether a results cursor still has to be opened.
		int oldPage = mReceivedPage;
		mReceivedPage = receivedPage;
		mRequestId = requestId;
		int oldHitCount = mHitCount;
		mHitCount = hitCount;
		// The header text is rebuilt only when the hit count changes, so later pages with the same
		// total leave it alone.
		if (oldHitCount != mHitCount) {
			mSearchDescription.setText(buildSearchHeaderString(getResources(),
					mQuery, mSearchType, mHitCount));
		}
		// Only the first successful page opens the results cursor. Later pages only hide the
		// indicators, because the adapter was built with auto-requery and keeps the cursor it
		// already has.
		if (oldPage == 0) {
			onRequestIdReceived(null);
		} else {
			Log.d(TAG, "Search succeeded, not bothering to take any action");
			hideLoadingIndicators();
		}
	}

	@Override
	public void searchFailed(String exceptionName, String message, String stackTrace) {
		Log.e(TAG, "Search failed: " + exceptionName + "\nmessage: " + message
				+ "\nstackTrace: " + stackTrace);
		Toast.makeText(this, "Search failed: " + message, Toast.LENGTH_LONG)
				.show();
		// Rolling the requested page back to the received one clears the pending state, so
		// scrolling to the end can retry the same page.
		mLastRequestedPage = mReceivedPage;
		hideLoadingIndicators();
	}

	/**
	 * Builds CONTENT_URI/<requestId>/results, runs managedQuery through Async.doAsync, and gets
	 * the outcome through a notifier bound to mHandler, so the adapter is changed on the handler's
	 * thread. A null restorePosition leaves the scroll position unchanged.
	 */
	private void onRequestIdReceived(Pair<Integer, Integer> restorePosition) {
		long requestId = mRequestId;
		if (requestId == -1) {
			throw new IllegalStateException();
		}
		final Uri searchResultsContentUri = LibrarySearchContentProvider.CONTENT_URI
				.buildUpon().appendPath(Long.toString(requestId))
				.appendPath("results").build();

		showLoadingIndicators();
		Async.doAsync(null, new Callable<Cursor>() {
			@Override
			public Cursor call() throws Exception {
				return managedQuery(searchResultsContentUri, PROJECTION, null,
						null, null);
			}
		}, new Outcome<Void, Cursor>() {
			@Override
			protected void succeeded(Void key, Cursor value) {
				// changeCursor also closes the cursor it replaces, so earlier result cursors are
				// not kept open.
				mResultAdapter.changeCursor(value);

				if (restorePosition != null) {
					restoreListPosition(restorePosition);
				}

				hideLoadingIndicators();
			}

			@Override
			protected void failed(Void key, Throwable exception) {
				Log.e(TAG, "Error querying content provider for results.",
						exception);
				Toast.makeText(
						SearchActivity.this,
						"Error querying content provider for search results.",
						Toast.LENGTH_LONG).show();
			}
		}, Notifiers.newThreadSpecificNotifier(mHandler));

	}

	/**
	 * Returns an empty string for GENERAL_KEYWORD and for any other narrowing without a case here,
	 * so the headers then carry no type word.
	 */
	private static String getSearchTypeDescription(Resources resources,
			final SearchNarrowing narrowing) {
		int resId = 0;
		switch (narrowing) {
		case TITLE_KEYWORD:
			resId = R.string.search_type_title;
			break;
		case AUTHOR_KEYWORD:
			resId = R.string.search_type_author;
			break;
		case ISBN:
			resId = R.string.search_type_isbn;
			break;
		default:
		}

		return resId == 0 ? "" : resources.getString(resId);
	}

	/**
	 * Formats the header prefix with the type description, then appends a space and the query in
	 * bold italic. queryIdx is length minus one, so the span starts at the space: a 9-character
	 * prefix becomes 10 characters and the span runs from index 9 to the end.
	 */
	private static CharSequence buildInitialSearchHeaderString(
			Resources resources, String query, SearchNarrowing narrowing) {
		String typeDesc = getSearchTypeDescription(resources, narrowing);
		String searchSomethingFormat = resources
				.getString(R.string.serch_initial_header);
		String initialHeader = String.format(searchSomethingFormat, typeDesc);

		SpannableStringBuilder ssb = new SpannableStringBuilder(initialHeader);
		ssb.append(' ');
		int queryIdx = ssb.length() - 1;
		ssb.append(query);
		ssb.setSpan(TextStyles.BOLD_ITALIC, queryIdx, ssb.length(), 0);

		return ssb;
	}

	/**
	 * Same layout as the initial header, but the format receives the total hit count first and the
	 * type description second.
	 */
	private static CharSequence buildSearchHeaderString(Resources resources,
			String query, SearchNarrowing narrowing, int totalHits) {

		String typeDesc = getSearchTypeDescription(resources, narrowing);
		String headerFormat = resources.getString(R.string.search_header);
		String header = String.format(headerFormat, totalHits, typeDesc);

		SpannableStringBuilder ssb = new SpannableStringBuilder(header);
		ssb.append(' ');
		int queryIdx = ssb.length() - 1;
		ssb.append(query);
		ssb.setSpan(TextStyles.BOLD_ITALIC, queryIdx, ssb.length(), 0);

		return ssb;
	}

	/**
	 * The list's item count includes the footer while it is attached. Example: first visible 10, 8
	 * visible, 18 total gives 18 >= 18, so the end is visible and a page is requested if none is
	 * pending.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Fetch the next page once the end of the list is visible and no request is pending
		if (firstVisibleItem + visibleItemCount >= totalItemCount
				&& mReceivedPage != 0 && mLastRequestedPage <= mReceivedPage) {
			Log.i(TAG, "Requesting new page");
			triggerSearch();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Binds the result cursor's rows to search_item views. Each row view keeps a SearchItemViewTag
	 * holding its child views, so recycled views are rebound without new lookups.
	 */
	private class SearchAdapter extends CursorAdapter {
		private final LayoutInflater mLayoutInflator;

		public SearchAdapter(Cursor c) {
			// The true flag turns on auto-requery, so the adapter requeries when the cursor
			// reports a content change.
			super(SearchActivity.this, c, true);
			mLayoutInflator = LayoutInflater.from(SearchActivity.this);
		}

		@Override
		public void bindView(View itemView, Context context, Cursor cursor) {
			// Indexes follow PROJECTION: 1 authors, 2 title, 3 publisher, 4 date_published, 5
			// dewey_code, 6 link.
			String authors = cursor.getString(1);
			String title = cursor.getString(2);
			String deweyCode = cursor.getString(5);
			String publishDate = cursor.getString(4);
			String publisher = cursor.getString(3);
			String linkId = cursor.getString(6);

			// The tag comes from newView and is reused when the view is recycled; its link id is
			// set before the cover request so the loader works with this row's id.
			SearchItemViewTag tag = SearchItemViewTag.get(itemView);
			tag.setLinkId(linkId);
			mCoverLoader.requestImage(tag.getLinkId(), tag);

			tag.titleView.setText(title);
			tag.authorView.setText(authors);
			tag.deweyView.setText(deweyCode);
			tag.publisherDateView.setText(joinPublisherDate(publisher,
					publishDate));

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mLayoutInflator.inflate(R.layout.search_item,
					mResultList, false);

			// The tag holds the view's child views and the default cover drawable used by the
			// cover loader.
			view.setTag(new SearchItemViewTag(mDefaultCoverDrawable, view));
			return view;
		}

	}

	/**
	 * Joins only the non-empty parts: ("P", "D") gives "P, D", ("P", "") gives "P", (null, "D")
	 * gives "D", and both empty gives "".
	 */
	static String joinPublisherDate(String publisher, String date) {
		if (TextUtils.isEmpty(publisher)) {
			if (TextUtils.isEmpty(date)) {
				return "";
			} else {
				return date;
			}
		} else {
			if (TextUtils.isEmpty(date)) {
				return publisher;
			} else {
				return publisher + ", " + date;
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer's position is past the last cursor row, so it is skipped instead of being
		// read as a result.
		if (view != mLoadingFooter) {
			// For a CursorAdapter the item is the cursor itself, moved to this row; the link
			// column is found by name, not by index.
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			String linkId = cursor.getString(cursor
					.getColumnIndexOrThrow("link"));

			Intent intent = new Intent(this, ItemDetailActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra(ItemDetailActivity.EXTRA_ITEM_LINK_ID, linkId);
			startActivity(intent);
		}
		
	}
}
