package uk.ac.dorsator.library.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.dorsator.library.android.TestSupport.running;
import static uk.ac.dorsator.library.android.TestSupport.runStartedServices;
import static uk.ac.dorsator.library.android.TestSupport.starts;
import static uk.ac.dorsator.library.android.TestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hipstub.HipStandIn;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import uk.ac.dorsator.library.android.coverimages.CoverImageDownloadWorkQueueService;
import uk.ac.dorsator.library.android.coverimages.CoverImagesContract;
import uk.ac.dorsator.library.android.coverimages.CoverImagesContract.FetchResult;
import uk.ac.dorsator.library.android.items.ItemWorkQueueService;
import uk.ac.dorsator.library.android.items.ItemsContract;
import uk.ac.dorsator.library.android.items.ItemsDbOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

	@Before
	public void setUp() throws Exception {
		HipStandIn.ensureStarted();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.forgetDatabases();
	}

	@Test
	public void detailShowsFieldsAndCopiesByLocationAndGoogleBooksByIsbn() throws Exception {
		ItemDetailActivity activity = showItem(114);
		assertEquals("Android application programming", text(activity, R.id.item_title));
		// Book 114 has two copies, in two collections at Main Library, and an ISBN.
		assertEquals("By Jörg Müller and Lily Chen", text(activity, R.id.item_authors)); // sent in ISO-8859-1
		assertEquals("005.258", text(activity, R.id.callnumber));
		ViewGroup fields = activity.findViewById(R.id.fields);
		List<String> rows = new ArrayList<>();
		// Each child of the fields container is one label and value row, flattened to "Label:
		// value" so the order and content are checked as one list.
		for (int i = 0; i < fields.getChildCount(); i++) {
			rows.add(text(fields.getChildAt(i), R.id.field_label) + ": " + text(fields.getChildAt(i), R.id.field_value));
		}
		assertEquals(Arrays.asList("Publisher: Colne Valley Books", "Date: 2013", "ISBN: 9781900000147"), rows);
		// The loaned copy is expected due tomorrow; the date is computed from today in the app's
		// dd/MM/yyyy form, so the test works on any day.
		String due = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		// Produced by copies(): a "# " line per location, then "collection | call number •
		// [colour]status" for each copy under it.
		assertEquals(Arrays.asList("# Main Library", "Floor 3 Lending | 005.258 • [green]Available",
				"Short Loan | 005.258 • [red]On loan until " + due), copies(activity));

		activity.findViewById(R.id.btn_google_books).performClick();
		Intent books = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, books.getAction());
		// The Google Books link is built from the item's ISBN.
		assertEquals("http://books.google.com/books?vid=ISBN9781900000147", books.getDataString());

		// Book 121 has no ISBN, so the button only shows a toast and starts no activity.
		ItemDetailActivity noIsbn = showItem(121);
		noIsbn.findViewById(R.id.btn_google_books).performClick();
		assertNull(shadowOf(noIsbn).getNextStartedActivity());
		assertEquals(noIsbn.getString(R.string.google_books_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedItemWithoutAuthorsOrCallNumberIsShown() throws Exception {
		String link = link(777);
		Uri item = Uri.withAppendedPath(ItemsContract.CONTENT_URI_ITEMS, link);
		app().getContentResolver().query(item, new String[] { "meta_status" }, null, null, null).close(); // makes the row
		ContentValues values = new ContentValues();
		values.put("title", "Minutes of the Library Committee");
		values.putNull("authors");
		// Marks the row IDLE so it is taken as already stored rather than waiting on a fetch.
		values.put("meta_status", ItemsContract.ItemsTable.Status.IDLE.ordinal());
		app().getContentResolver().update(item, values, null, null);
		ContentValues copy = new ContentValues();
		copy.put("item_link_id", link);
		copy.put("location", "Main Library");
		copy.put("collection", "Archives");
		// The null authors and null dewey values test how empty fields are shown.
		copy.putNull("dewey");
		copy.put("availability", "Reference only");
		app().getContentResolver().insert(ItemsContract.CONTENT_URI_HOLDINGS, copy);

		ItemDetailActivity activity = showItem(777);
		// Null authors still leave the "By " prefix, and the null dewey leaves an empty call
		// number before " • ".
		assertEquals("By ", text(activity, R.id.item_authors));
		assertEquals(Arrays.asList("# Main Library", "Archives |  • [red]Reference only"), copies(activity));
	}

	@Test
	public void savedItemIsListedOnceAndCountedOpensDetailsAndUnsaves() throws Exception {
		TextView save = showItem(101).findViewById(R.id.btn_save);
		save.performClick();
		// The button text changes only after the save completes in the background, so it is polled
		// rather than asserted at once.
		waitFor(() -> "Unsave".contentEquals(save.getText()));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TextView count = main.get().findViewById(R.id.main_txt_savedcount);
		// Polled because the count reaches the main screen asynchronously.
		waitFor(() -> "Saved Items (1)".contentEquals(count.getText()));

		SavedItemsActivity saved = Robolectric.buildActivity(SavedItemsActivity.class).setup().get();
		ListView list = saved.findViewById(R.id.saved_items_list);
		ListAdapter adapter = list.getAdapter();
		// Waits for the first rows to load before checking that there is exactly one.
		waitFor(() -> adapter.getCount() > 0);
		assertEquals(1, adapter.getCount()); // book 101 has two copies
		View row = adapter.getView(0, null, list);
		assertEquals("Programming in C: a first course", text(row, R.id.title));
		assertEquals("Joan Hartley", text(row, R.id.authors));
		assertEquals("005.133", text(row, R.id.dewey_code));
		assertEquals("Kirkgate Press, 2009", text(row, R.id.publisher_and_date));

		// Clicking the row must open the detail screen with the item's link id as an extra.
		list.performItemClick(row, 0, adapter.getItemId(0));
		Intent open = shadowOf(saved).getNextStartedActivity();
		assertEquals(link(101), open.getStringExtra(ItemDetailActivity.EXTRA_ITEM_LINK_ID));
		ItemDetailActivity details = Robolectric.buildActivity(ItemDetailActivity.class, open).setup().get();
		TextView unsave = details.findViewById(R.id.btn_save);
		waitFor(() -> "Unsave".contentEquals(unsave.getText()));
		unsave.performClick();
		// The saved list, still open, must empty without being rebuilt.
		waitFor(() -> "Save".contentEquals(unsave.getText()) && adapter.getCount() == 0);
		// The main screen's count is expected to refresh on resume.
		main.pause().resume();
		waitFor(() -> "Saved Items (0)".contentEquals(count.getText()));
	}

	@Test
	public void coverIsFetchedStoredAndShownOnDetailScreen() throws Exception {
		ImageView cover = showItem(101).findViewById(R.id.item_cover);
		waitFor(() -> runStartedServices() >= 0 && cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 90);
		assertEquals(135, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
		assertEquals(FetchResult.OK, coverResult(link(101)));
		runStartedServices();
		// Only one download service start is allowed: once the cover is stored, running started
		// services again must not have queued a second one.
		assertEquals(1, starts(CoverImageDownloadWorkQueueService.class));
	}

	@Test
	public void failedCoverFetchesAreStoredAndOnlySoftErrorsRetriedAfterAnHour() throws Exception {
		String unknown = link(999), offline = link(103);
		assertEquals(FetchResult.HARD_ERROR, settledCover(unknown));
		HipStandIn.ensureStarted().stop();
		try {
			assertEquals(FetchResult.SOFT_ERROR, settledCover(offline));
		} finally {
			HipStandIn.ensureStarted();
		}
		// Moves every cover row's last-used time back 7,200,000 ms, which is two hours and so past
		// the one-hour wait.
		ItemsDbOpenHelper.getInstance(app()).getWritableDatabase()
				.execSQL("UPDATE cover_images SET meta_last_used_time = meta_last_used_time - 7200000");
		// Both covers are asked for again, but only the soft error must start a download; the hard
		// error is not retried.
		coverResult(unknown);
		coverResult(offline);
		Intent retry = shadowOf(app()).getNextStartedService();
		assertEquals(offline, retry.getStringExtra(CoverImageDownloadWorkQueueService.EXTRA_LINK_ID));
		// There is no second start, so the HARD_ERROR cover was not queued.
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void failedItemFetchIsRecordedWithoutStartingAnotherFetch() throws Exception {
		String unknown = link(999);
		// An array so the anonymous observer can set the flag.
		boolean[] notified = { false };
		// true also observes the URIs below the items URI, including this item's.
		app().getContentResolver().registerContentObserver(ItemsContract.CONTENT_URI_ITEMS, true,
				new ContentObserver(new Handler(Looper.getMainLooper())) {
					@Override
					public void onChange(boolean selfChange) {
						notified[0] = true;
					}
				});
		Robolectric.buildActivity(ItemDetailActivity.class, ItemDetailActivity.makeStartIntent(app(), unknown)).setup();
		// onCreate and onResume each start a fetch; both fail and the service stops (or a third starts).
		waitFor(() -> runStartedServices() >= 0 && starts(ItemWorkQueueService.class) >= 2
				&& (starts(ItemWorkQueueService.class) > 2
						|| shadowOf(running(ItemWorkQueueService.class)).getStopSelfId() == 2));

		// The fetch failure must not notify the items URI.
		assertFalse("the failure woke the item's observers", notified[0]);
		try (Cursor c = app().getContentResolver().query(Uri.withAppendedPath(ItemsContract.CONTENT_URI_ITEMS, unknown),
				new String[] { "meta_status", "meta_last_update_result" }, null, null, null)) {
			c.moveToFirst();
			assertNotEquals(ItemsContract.ItemsTable.Status.IDLE.ordinal(), c.getInt(0)); // the next visit retries
			// The failure's result is stored in the row.
			assertFalse(c.isNull(1));
		}
		// Running services again must not start a third fetch.
		runStartedServices();
		assertEquals(2, starts(ItemWorkQueueService.class));
	}

	/**
	 * Opens the detail screen for the book and waits until its title and at least one copy row
	 * show, running started services on each poll so the fetch can proceed.
	 */
	private ItemDetailActivity showItem(int book) throws Exception {
		ItemDetailActivity activity = Robolectric.buildActivity(ItemDetailActivity.class,
				ItemDetailActivity.makeStartIntent(app(), link(book))).setup().get();
		TextView title = activity.findViewById(R.id.item_title);
		ViewGroup copies = activity.findViewById(R.id.copies);
		waitFor(() -> runStartedServices() >= 0 && title.length() > 0 && copies.getChildCount() > 0);
		return activity;
	}

	/** Asks for a cover until its download has ended; only the first request may start one. */
	private FetchResult settledCover(String link) throws Exception {
		// One-element arrays let the lambda keep values across polls.
		FetchResult[] result = { null };
		int[] started = { 0 };
		waitFor(() -> {
			result[0] = coverResult(link);
			// Service starts are added up over all polls, and the assertion below demands exactly
			// one, so asking again while a download runs must not start another.
			started[0] += runStartedServices();
			return result[0] != null;
		});
		assertEquals(1, started[0]);
		return result[0];
	}

	/** Queries the cover as CoverImageLoader does: the stored result, or null while it downloads. */
	private static FetchResult coverResult(String link) {
		try (Cursor c = app().getContentResolver().query(Uri.withAppendedPath(CoverImagesContract.CONTENT_URI_COVER_IMAGE, link),
				new String[] { "meta_state", "meta_last_fetch_result" }, null, null, null)) {
			// Settled means meta_state equals IDLE's ordinal; meta_last_fetch_result then holds a
			// FetchResult ordinal, mapped back through values(). No row, or a row still fetching,
			// gives null.
			return c.moveToFirst() && c.getInt(0) == ItemsContract.ItemsTable.Status.IDLE.ordinal()
					? FetchResult.values()[c.getInt(1)] : null;
		}
	}

	/**
	 * Flattens the copies container: a plain TextView child is a location header shown as "#
	 * name", and a RelativeLayout child is one copy row.
	 */
	private static List<String> copies(ItemDetailActivity activity) {
		ViewGroup copies = activity.findViewById(R.id.copies);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < copies.getChildCount(); i++) {
			View child = copies.getChildAt(i);
			if (child instanceof RelativeLayout) {
				Spanned status = (Spanned) ((TextView) child.findViewById(R.id.status)).getText();
				// The first colour span covers the status word; the text before it is the call
				// number and separator. For example, "005.258 • Available" with green on
				// "Available" gives "005.258 • [green]Available", and a colour matching neither
				// availability colour gives [?].
				ForegroundColorSpan span = status.getSpans(0, status.length(), ForegroundColorSpan.class)[0];
				int colour = span.getForegroundColor();
				shown.add(text(child, R.id.collection) + " | " + status.subSequence(0, status.getSpanStart(span))
						+ (colour == activity.getColor(R.color.availability_success) ? "[green]"
								: colour == activity.getColor(R.color.availability_fail) ? "[red]" : "[?]")
						+ status.subSequence(status.getSpanStart(span), status.getSpanEnd(span)));
			} else if (child instanceof TextView) {
				shown.add("# " + ((TextView) child).getText());
			}
		}
		return shown;
	}

	private static String text(Activity activity, int id) {
		// Searches the whole window, not only the content view.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		// If the id is missing or not a TextView, this throws and fails the test.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String link(int book) {
		// For example, link(101) gives "full=3100001~!101~!0".
		return "full=3100001~!" + book + "~!0";
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
