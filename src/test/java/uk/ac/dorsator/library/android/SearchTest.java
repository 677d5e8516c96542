/*
 * Robolectric tests for catalogue search against HipStandIn. They cover a portal built from the
 * app's resources, SearchActivity's paged result list and its failure toast, and the search
 * suggestions provider. setUp makes sure HipStandIn is running, and the test that stops it starts
 * it again in a finally block, so later tests still reach it.
 */
package uk.ac.dorsator.library.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.ac.dorsator.library.android.TestSupport.runStartedServices;
import static uk.ac.dorsator.library.android.TestSupport.waitFor;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hipstub.HipStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.ac.dorsator.library.horizon.SearchNarrowing;
import uk.ac.dorsator.library.horizon.SearchResponse;
import uk.ac.dorsator.library.horizon.SearchResult;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() throws Exception {
		HipStandIn.ensureStarted();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.forgetDatabases();
	}

	@Test
	public void portalFromResourcesSearchesTheStandIn() throws Exception {
		// Page 1 of up to 20 hits for "java" returns two hits, and every title must contain the
		// word, ignoring case.
		SearchResponse response = NetworkUtils.newHipPortal(RuntimeEnvironment.getApplication())
				.search("java", SearchNarrowing.GENERAL_KEYWORD, 1, 20);
		assertEquals(2, response.getHitCount());
		for (SearchResult result : response.getSearchResults()) {
			assertTrue(result.getTitle(), result.getTitle().toLowerCase().contains("java"));
		}
	}

	@Test
	public void searchListsFirstPageWithHitCountAndAppendsNextPageOnScroll() throws Exception {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "programming");
		final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		final ListView list = activity.findViewById(android.R.id.list);

		// The results come from a started service, which the test runs itself before waiting on
		// the list.
		runStartedServices();
		waitFor(() -> results(list).getCount() == 20);
		TextView header = activity.findViewById(R.id.search_description);
		// 22 hits fill a first page of 20, and the header must begin with the total.
		assertTrue(header.getText().toString(), header.getText().toString().startsWith("22 results"));

		// Scrolling with first visible row 0, 20 visible and 20 in total reaches the end of the
		// list, which asks for the next page; its 2 rows are then appended.
		activity.onScroll(list, 0, 20, 20);
		runStartedServices();
		waitFor(() -> results(list).getCount() == 22);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < 22; i++) {
			titles.add(((Cursor) results(list).getItem(i)).getString(2));
		}
		// All 22 values of column 2 must differ, which shows that page 2 was appended rather than
		// page 1 repeated.
		assertEquals(22, titles.stream().distinct().count());
	}

	@Test
	public void failedSearchShowsToast() throws Exception {
		// Stopping HipStandIn makes the search fail. The toast is awaited because the failure
		// comes back from the service, and finally restarts HipStandIn for other tests.
		HipStandIn.ensureStarted().stop();
		try {
			Intent intent = new Intent("io.h4l.huddersfield.library.ACTION_SEARCH_TITLE")
					.putExtra(SearchManager.QUERY, "programming");
			Robolectric.buildActivity(SearchActivity.class, intent).setup();
			runStartedServices();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Search failed"));
		} finally {
			HipStandIn.ensureStarted();
		}
	}

	@Test
	public void suggestionsOfferIsbnRowOnlyForIsbnLikeText() throws Exception {
		// Plain text yields 3 suggestion rows, while ISBN-shaped text adds a fourth, last row with
		// its own action and icon.
		assertEquals(3, suggestions("programming").getCount());
		Cursor isbn = suggestions("978-1-900000-04-8");
		assertEquals(4, isbn.getCount());
		isbn.moveToLast();
		String action = isbn.getString(isbn.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
		assertEquals("io.h4l.huddersfield.library.ACTION_SEARCH_ISBN", action);
		assertEquals(String.valueOf(R.drawable.ic_action_search), isbn.getString(isbn.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_ICON_1)));
		// The suggestion's action must resolve, within the app's own package, to SearchActivity.
		ResolveInfo picked = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(new Intent(action).setPackage("uk.ac.dorsator.library.android"), 0);
		assertEquals(SearchActivity.class.getName(), picked.activityInfo.name);
		// Not singleTop: SearchActivity reads its query in onCreate only, so each search needs its own screen.
		assertEquals(ActivityInfo.LAUNCH_MULTIPLE, picked.activityInfo.launchMode);
	}

	private static Cursor suggestions(String text) {
		Uri uri = Uri.parse("content://io.h4l.huddersfield.library.SearchSuggestionsProvider/search_suggest_query");
		// Queries the suggestions provider as the search framework does, passing the typed text as
		// the only selection argument.
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[] { text }, null);
	}

	private static ListAdapter results(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// The list may wrap its adapter to add the header view, so the inner adapter is returned
		// and counts exclude the header.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}
}
