/*
 * Lists the user's saved items. The adapter starts with no cursor, and an AsyncCursorManager runs
 * the provider's join query and passes the result to the listener, which swaps it into the
 * adapter. The provider names the saved-items URI as the one to observe, and both the manager and
 * the cover loader are registered as lifecycle listeners. Each row shows its text fields and asks
 * the cover loader for an image keyed by link id, and tapping a row opens item detail for that
 * link id.
 */
package uk.ac.dorsator.library.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import uk.ac.dorsator.library.android.coverimages.CoverImageLoader;
import uk.ac.dorsator.library.android.db.AsyncCursorManager;
import uk.ac.dorsator.library.android.items.ItemsContract;
import uk.ac.dorsator.library.android.items.ItemsDbOpenHelper;
import uk.ac.dorsator.library.android.search.SearchItemViewTag;
import uk.ac.dorsator.library.android.util.Cursors;

/**
 * Gives access to the users saved items.
 */
public class SavedItemsActivity extends LibraryActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = SavedItemsActivity.class.getSimpleName();
	/**
	 * bindView reads these columns by position (1 title, 2 authors, 3 link_id, 4 publisher, 5
	 * dewey, 6 date), so reordering them breaks the rows. _id is qualified because the query joins
	 * several tables, and CursorAdapter needs a column named _id.
	 */
	private static final String[] ITEM_PROJECTION = new String[] {
		"items._id",
		"title",
		"authors", 
		"link_id",
		"publisher",
		"dewey",
		"date"
	};

	private static class Views {
		private static final int ACTIVITY = R.layout.activity_saved_items_list;
		private static final int LIST = R.id.saved_items_list;
	}

	private Drawable mDefaultCoverDrawable;
	private CoverImageLoader mCoverLoader;
	private Handler mHandler;
	private ListView mList;
	private AsyncCursorManager mCursorManager;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Views.ACTIVITY);

		mList = uk.ac.dorsator.library.android.Views.requireView(this, Views.LIST);
		mList.setAdapter(new SavedItemCursorAdapter());
		mList.setOnItemClickListener(this);

		// Handed to each new row's tag to show as its cover image.
		mDefaultCoverDrawable = getResources().getDrawable(R.drawable.missing_cover);

		mHandler = new Handler();
		// The first query starts at once; until its cursor arrives the list stays empty.
		mCursorManager = new AsyncCursorManager(mHandler, new SavedItemsCursorProvider(), new SavedItemsCursorListener());
		addLifecycleListener(mCursorManager);
		mCursorManager.asyncRequery();

		mCoverLoader = new CoverImageLoader(this, mHandler);
		addLifecycleListener(mCoverLoader);
	}

	@Override
	public void onItemClick(
		final AdapterView<?> parent,
		final View view, final int position,
		final long id
	) {
		// The adapter returns its cursor moved to the tapped row, so link_id is read from that
		// row.
		final Cursor item = (Cursor) mList.getItemAtPosition(position);
		final String linkId = Cursors.getString(item, "link_id");
		
		final Intent intent = new Intent(this, ItemDetailActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(ItemDetailActivity.EXTRA_ITEM_LINK_ID, linkId);
		
		startActivity(intent);
	}

	/**
	 * List adapter that binds a view to the current saved items cursor.
	 */
	private class SavedItemCursorAdapter extends CursorAdapter {

		private LayoutInflater mInflator;
		public SavedItemCursorAdapter() {
			// With no cursor the list is empty until the listener calls changeCursor; false turns
			// off the adapter's own requery.
			super(SavedItemsActivity.this, null, false); // Start with null cursor for now.

			mInflator = LayoutInflater.from(SavedItemsActivity.this);
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor) {

			final String authors = cursor.getString(2);
			final String title = cursor.getString(1);
			final String dewey = cursor.getString(5);
			final String date = cursor.getString(6);
			final String publisher = cursor.getString(4);
			final String linkId = cursor.getString(3);

			// Rows are recycled, so the link id is set again on every bind before the cover is
			// requested for it.
			final SearchItemViewTag tag = SearchItemViewTag.get(view);
			tag.setLinkId(linkId);
			
			mCoverLoader.requestImage(tag.getLinkId(), tag);

			tag.titleView.setText(title);
			tag.authorView.setText(authors);
			tag.deweyView.setText(dewey);
			tag.publisherDateView.setText(SearchActivity.joinPublisherDate(publisher, date));
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
			View v = mInflator.inflate(R.layout.content_search_item, parent, false);
			// The tag keeps the row's child views so bindView can fill them without looking them
			// up again.
			v.setTag(new SearchItemViewTag(mDefaultCoverDrawable, v));
			return v;
		}
	}

	/**
	 * Availability listener for the Cursor Manager.
	 * When the cursor loads, assign to the Adapter
	 */
	private class SavedItemsCursorListener implements AsyncCursorManager.CursorAvailabilityListener {

		@Override
		public void onCursorAvailable(final Cursor c) {
			SavedItemCursorAdapter adapter = (SavedItemCursorAdapter) mList.getAdapter();
			// changeCursor closes the cursor it replaces, so each requery doesn't leave the old
			// one open.
			adapter.changeCursor(c);
		}

		@Override public void onCursorRequestFailed(final Throwable t) {
			Log.e(TAG, "Error selecting saved items.", t);
		}
	}

	/**
	 * Provide Cursors for the Saved List.
	 */
	private class SavedItemsCursorProvider extends AsyncCursorManager.AbstractCursorProvider {
		public SavedItemsCursorProvider() {
			// Auto-register for change notifications.
			super(getContentResolver(), true);
		}

		@Override
		public Cursor query() {
			SQLiteDatabase db = ItemsDbOpenHelper.getInstance(getBaseContext()).getReadableDatabase();
			// The inner join keeps only items that have a saved row; the left outer join keeps
			// items even when they have no holdings. Grouping by items._id turns several rows for
			// one item into one, so an item with three holdings rows gives one list row.
			return db.query("items INNER JOIN saved ON (items.link_id = saved.item_link_id) LEFT OUTER JOIN holdings ON (items.link_id = holdings.item_link_id)", ITEM_PROJECTION, null, null, "items._id", null, null);
		}

		@Override
		protected Uri getObserverWatchUri() {
			// Changes notified on this URI make the provider requery, which keeps the list current
			// after items are saved or removed.
			return ItemsContract.CONTENT_URI_SAVED;
		}
	}
}
