/*
 * Shows one library item's details for the item link ID carried by the launching intent, loading
 * the item's fields, holdings, saved state and cover image off the main thread from a content
 * provider and a cover image loader. onCreate checks the intent, binds the views and starts each
 * load, and each result arrives in an Outcome callback that fills in its part of the screen. Item
 * and holdings loads set bits in a shared loading set that drives the progress indicator. Both
 * loads run again on resume and whenever the items URI reports a change while the activity is
 * resumed. The save button toggles a row in the saved table, and the Google Books button opens a
 * page for the item's ISBN.
 */
package uk.ac.dorsator.library.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import hal.android.util.async.Async;
import hal.android.util.async.Notifiers;
import hal.android.util.async.Outcome;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.Callable;

import uk.ac.dorsator.library.android.coverimages.CoverImageLoader;
import uk.ac.dorsator.library.android.db.DataTransformations;
import uk.ac.dorsator.library.android.items.ItemWorkQueueService;
import uk.ac.dorsator.library.android.items.ItemsContract;
import uk.ac.dorsator.library.android.util.Cursors;
import uk.ac.dorsator.library.android.util.Enums;

/**
 * Activity which shows details about a single item.
 * <p>
 * This Activity supports the {@link Intent#ACTION_VIEW}.
 */
public class ItemDetailActivity extends LibraryActivity implements View.OnClickListener {
  private static final String TAG = ItemDetailActivity.class.getSimpleName();
  /**
   * Intent extra key for the item link ID; onCreate rejects a launch where it is missing or empty.
   */
  public static final String EXTRA_ITEM_LINK_ID = ItemDetailActivity.class.getName()
          + "#itemLinkId";

  /**
   * Columns read by ItemData; the item query and the ItemData constructor rely on these names
   * matching.
   */
  private static final String[] ITEM_PROJECTION = new String[] {
          "authors", "edition", "isbn",
          "publisher", "series", "title",
          "date", "meta_last_update_result",
          "meta_last_update_time", "meta_status" };

  /**
   * Holdings columns read by the Holding constructor, one row per copy of the item.
   */
  private static final String[] HOLDINGS_PROJECTION = new String[] {
          "availability", "collection", "dewey",
          "due_date",
          "item_link_id", "location", };

  private ContentObserver mContentObserver;
  private String mItemLinkId;

  /**
   * Bit 0 is set while the item load is pending and bit 1 while the holdings load is pending; the
   * progress indicator shows while either bit is set.
   */
  private BitSet mLoading = new BitSet(2);
  private ItemData mItemData;
  private List<Holding> mHoldings;

  private Handler mHandler;
  private LayoutInflater mLayoutInflator;
  private TextView mViewTitle;
  private TextView mViewAuthors;
  private ImageView mViewCover;
  private CoverImageLoader mCoverImageLoader;
  private TextView mViewDewey;
  private Button mViewBtnGoogleBooks;
  private Button mViewBtnSave;
  private LinearLayout mViewAvailability;
  private TableLayout mViewFields;
  /**
   * Created on first use and then reused, so repeated taps without an ISBN show the same toast.
   */
  private Toast mGoogleBooksErrorToast = null;
  /**
   * Mirrors the last known saved state; toggleSavedStatus reads it to decide whether to insert or
   * delete.
   */
  private boolean mIsItemSaved;
  private LinearLayout mViewRoot;

  /**
   * Creates an Intent starting an activity to show details of {@code itemLinkId}.
   */
  public static Intent makeStartIntent(Context c, String itemLinkId) {
    // The action must be ACTION_VIEW because onCreate checks it.
    Intent i = new Intent(c, ItemDetailActivity.class);
    i.setAction(Intent.ACTION_VIEW);
    i.putExtra(EXTRA_ITEM_LINK_ID, itemLinkId);
    return i;
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    Intent intent = getIntent();
    // Fails fast on any other action, passing the actual action as the error message.
    Preconditions.checkArgument(Intent.ACTION_VIEW.equals(intent.getAction()), intent.getAction());
    mItemLinkId = intent.getStringExtra(EXTRA_ITEM_LINK_ID);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(mItemLinkId),
            "no item link ID extra found, or was empty string");

    // Created here, so it is bound to the thread running onCreate; the observer and every Outcome
    // notifier use it to deliver their callbacks.
    mHandler = new Handler();
    mContentObserver = new LocalContentObserver();
    mCoverImageLoader = new CoverImageLoader(this, mHandler);
    // Registering the loader as a lifecycle listener lets it follow this activity's lifecycle.
    addLifecycleListener(mCoverImageLoader);

    mLayoutInflator = LayoutInflater.from(this);

    setContentView(R.layout.activity_item_detail);
    mViewTitle = Views.requireView(this, R.id.item_title);
    mViewAuthors = Views.requireView(this, R.id.item_authors);
    mViewCover = Views.requireView(this, R.id.item_cover);
    mViewDewey = Views.requireView(this, R.id.callnumber);
    mViewBtnSave = Views.requireView(this, R.id.btn_save);
    mViewBtnGoogleBooks = Views.requireView(this, R.id.btn_google_books);
    mViewAvailability = Views.requireView(this, R.id.copies);
    mViewFields = Views.requireView(this, R.id.fields);
    mViewRoot = Views.requireView(this, R.id.root);

    // Both buttons share this activity as listener, and onClick tells them apart by identity.
    mViewBtnGoogleBooks.setOnClickListener(this);
    mViewBtnSave.setOnClickListener(this);

    // kick off async I/O
    asyncFetchItem();
    asyncFetchHoldings();
    asyncFetchSavedStatus();
    mCoverImageLoader.requestImage(mItemLinkId, new CoverImageAvailableListener());
  }

  /**
   * Sets the "loading" flag and updates the loading status indicator.
   *
   * @param component One of {0 = ITEM_DATA, 1 = HOLDINGS}.
   * @param loading Whether or not we're loading.
   */
  private void setLoading(int component, boolean loading) {
    // Each call re-evaluates the whole set, so the indicator hides only when both item and
    // holdings have finished.
    if (loading) {
      mLoading.set(component);
    } else {
      mLoading.clear(component);
    }
    onLoadStatusChanged();
  }

  private void onLoadStatusChanged() {
    if (mLoading.isEmpty()) {
      hideIndeterminateProgressBar();
    } else {
      showIndeterminateProgressBar();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Passing true also matches descendant URIs, so a change to a single item URI triggers a
    // refetch. The observer is registered only between onResume and onPause.
    getContentResolver().registerContentObserver(ItemsContract.CONTENT_URI_ITEMS, true,
            mContentObserver);
    // Refetches on every resume so changes made while paused are picked up.
    asyncFetchItem();
    asyncFetchHoldings();
  }

  @Override
  protected void onPause() {
    super.onPause();
    getContentResolver().unregisterContentObserver(mContentObserver);
  }

  private void asyncFetchItem() {
    final String linkId = Preconditions.checkNotNull(mItemLinkId);
    Log.d(TAG, "Showing progress bar...");
    setLoading(0, true);
    // The query runs in the Callable and the Outcome handles the result; a missing row throws, so
    // it reaches failed instead of producing ItemData.
    Async.doAsync(null, new Callable<ItemData>() {
      public ItemData call() throws Exception {
        Uri uri = Uri.withAppendedPath(ItemsContract.CONTENT_URI_ITEMS, linkId);
        Cursor c = null;
        try {
          c = getContentResolver().query(uri, ITEM_PROJECTION, null, null, null);
          // The cursor is expected to hold exactly the one item row; only the first row is read.
          if (!c.moveToFirst()) {
            // SHOULD NOT HAPPEN
            throw new RuntimeException("Content provider did not contain row for item: " + linkId);
          }
          return new ItemData(c);
        } finally {
          if (c != null) {
            c.close();
          }
        }
      }
    }, new Outcome<Void, ItemData>() {
      @Override
      protected void succeeded(Void key, ItemData result) {
        mItemData = result;
        // Only an IDLE item clears the loading bit. For NEW or REFRESHING the bit stays set and
        // the work queue service is started for this item, so the indicator remains until a later
        // fetch, from onResume or the content observer, finds the item idle.
        if(result.metaStatus == ItemsContract.ItemsTable.Status.IDLE){
          Log.d(TAG, "Hiding progress bar...");
          setLoading(0, false);
        }else{
          Intent i =
                  ItemWorkQueueService.buildStartServiceIntent(getApplicationContext(), mItemLinkId);
          startService(i);
        }
        // Runs for every status, but it only fills views when the status is IDLE.
        setupItemViews(result);
      }

      @Override
      protected void failed(Void key, Throwable error) {
        Log.d(TAG, "Hiding progress bar (failure)...");
        // A failure still clears bit 0, so the indicator does not stay visible forever.
        setLoading(0, false);
        Log.e(TAG, "Item content request failed.", error);
        Toast
        .makeText(ItemDetailActivity.this, "TEMP ERROR NOTIFICATION: " + error, Toast.LENGTH_LONG)
        .show();
      }
    }, Notifiers.newThreadSpecificNotifier(mHandler));
  }

  private void asyncFetchHoldings() {
    final String linkId = Preconditions.checkNotNull(mItemLinkId);
    setLoading(1, true);
    Async.doAsync(null, new Callable<ArrayList<Holding>>() {
      public ArrayList<Holding> call() throws Exception {
        Cursor c = null;
        try {
          // Sorted by location so that copies at the same location are adjacent, which
          // setupAvailability needs for grouping them under one heading.
          c = getContentResolver().query(ItemsContract.CONTENT_URI_HOLDINGS, HOLDINGS_PROJECTION,
                  "item_link_id = ?", new String[] { linkId },
                  "location");
          // Sized from the row count, so an item with no holdings yields an empty list.
          ArrayList<Holding> result = Lists.newArrayListWithCapacity(c.getCount());
          while (c.moveToNext()) {
            result.add(new Holding(c));
          }
          return result;
        } finally {
          if (c != null) {
            c.close();
          }
        }
      }
    }, new Outcome<Void, ArrayList<Holding>>() {
      @Override
      protected void finished(Void key) {
        // The holdings bit is cleared here instead of in succeeded and failed.
        setLoading(1, false); // end progress indicator
      }

      @Override
      protected void succeeded(Void key, ArrayList<Holding> holdings) {
        onObtainedHoldings(holdings);
      }

      @Override
      protected void failed(Void key, Throwable error) {
        Toast.makeText(ItemDetailActivity.this, R.string.error_generic_load_holdings,
                Toast.LENGTH_LONG).show();
        Log.e(TAG, "Error fetching holdings from content provider.", error);
        // On failure an empty list replaces the availability section, so stale rows from an
        // earlier load are cleared.
        onObtainedHoldings(ImmutableList.<Holding> of());
      }
    }, Notifiers.newThreadSpecificNotifier(mHandler));
  }

  /**
   * Called when we obtain the holdings.
   */
  private void onObtainedHoldings(List<Holding> holdings) {
    Preconditions.checkNotNull(holdings);
    // Keeps the list and refreshes both the availability rows and the call number from it.
    mHoldings = holdings;
    setupAvailability(holdings);
    setDeweyFromHoldings(holdings);
  }

  private void setDeweyFromHoldings(Iterable<Holding> holdings) {
    // Stays empty when no holding has a Dewey value, which blanks the call number view.
    String primaryDewey = "";
    // set the dewey text from some HOLDINGS (there's no direct dewey field on Items unfortunately)
    for (Holding h : holdings) {
      // Takes the first non-empty value in location order; for holdings with Dewey values null,
      // "500.1" and "600" the result is "500.1".
      if (h.dewey != null && h.dewey.length() > 0) {
        primaryDewey = h.dewey;
        break;
      }
    }
    mViewDewey.setText(primaryDewey);
  }

  private void setupItemViews(ItemData data) {
    switch (data.metaStatus) {
    // The views stay unchanged for these statuses, so the root is not made visible until an IDLE
    // fetch arrives.
    case NEW:
    case REFRESHING:
      // we'll revist this afterwards
      break;
    case IDLE:
      // we have the full data
      // set the views from the data
      mViewTitle.setText(data.title);
      mViewAuthors.setText(getStyledAuthorsText(data.authors));
      setupFields(data);
      mViewRoot.setVisibility(View.VISIBLE);
      break;
    // Any status other than NEW, REFRESHING or IDLE throws on the UI callback path.
    default:
      throw new RuntimeException("unknown status: " + data.metaStatus);
    }
  }

  private void setupAvailability(List<Holding> holdings) {
    // Clearing first lets each refetch rebuild the section without duplicating rows.
    mViewAvailability.removeAllViews();
    if (!holdings.isEmpty()) {
      // make proper rows and add each one that way
      String currentSubheading = "";
      for (int i = 0; i < holdings.size(); i++) {
        Holding h = holdings.get(i);
        // With locations A, A, B this produces: heading A, separator, row, separator, row,
        // separator, heading B, separator, row. There is a separator after each heading and
        // between rows, but none after the last row.
        if (!currentSubheading.equals(h.location)) {
          currentSubheading = h.location;
          TextView heading = Views.inflateAndAttach(R.layout.list_section_header,
                  mViewAvailability, mLayoutInflator);
          heading.setText(h.location);
          addSeparator(mViewAvailability);
        }
        addAvailabilityRow(h, mViewAvailability);
        if (i != holdings.size() - 1) {
          addSeparator(mViewAvailability);
        }
      }
    }
  }

  private void addSeparator(ViewGroup view) {
    mLayoutInflator.inflate(R.layout.list_divider, view);
  }

  private void addAvailabilityRow(Holding h, ViewGroup parent) {
    // The row is attached to mViewAvailability, whatever parent is passed in.
    RelativeLayout row = Views.inflateAndAttach(R.layout.item_availability,
            mViewAvailability, mLayoutInflator);
    TextView collection = Views.requireView(row, R.id.collection);
    TextView availability = Views.requireView(row, R.id.status);

    collection.setText(h.collection);
    String bul = getResources().getString(R.string.bullet);

    // Set status after a bullet character and then also set its text color

    SpannableStringBuilder status = new SpannableStringBuilder(Strings.nullToEmpty(h.dewey)).append(" ").append(bul)
            .append(" ");
    // Marks where the status text starts, so only that part gets the colour span and the Dewey
    // prefix keeps the default colour.
    int beginningOfStatus = status.length();

    // Uses the due-until text only when availability is not exactly "On Loan" and a due date
    // exists; otherwise the raw availability string is shown.
    if (!"On Loan".equals(h.availability) && !Strings.isNullOrEmpty(h.dueDate)) {
      // due date available
      status.append(getResources().getString(R.string.due_until)).append(" ").append(h.dueDate);
    } else {
      // short-circuit and just put the status
      status.append(h.availability);
    }

    // Only a case-insensitive "Available" gets the success colour; any other value, including
    // null, gets the failure colour. For example, Dewey "500.1" with "Available" shows "500.1",
    // the bullet, then "Available" in the success colour.
    int color = "Available".equalsIgnoreCase(h.availability) ?
            getResources().getColor(R.color.availability_success)
            : getResources().getColor(R.color.availability_fail);

    status.setSpan(
            new ForegroundColorSpan(color),
            beginningOfStatus, status.length(), 0);

    availability.setText(status);

  }

  private TableRow loadField(int label, CharSequence value) {
    // Inflated without a parent; setupFields decides whether each row is attached.
    TableRow row = (TableRow) mLayoutInflator.inflate(R.layout.item_field, null);
    TextView labelView = Views.requireView(row, R.id.field_label);
    TextView valueView = Views.requireView(row, R.id.field_value);

    labelView.setText(label);
    valueView.setText(value);

    return row;
  }

  private void setupFields(ItemData data) {
    // All five rows are built, but only non-empty values are added. They are added in the order
    // publisher, date, edition, series, ISBN, regardless of the order they are built in.
    TableRow isbn = loadField(R.string.label_isbn, data.isbn);
    TableRow publisher = loadField(R.string.label_publisher, data.publisher);
    TableRow edition = loadField(R.string.label_edition, data.edition);
    TableRow series = loadField(R.string.label_series, data.series);
    TableRow date = loadField(R.string.label_date, data.date);

    // Clears rows from an earlier IDLE fetch before adding the new ones.
    mViewFields.removeAllViews();

    if (!Strings.isNullOrEmpty(data.publisher)) {
      mViewFields.addView(publisher);
    }

    if (!Strings.isNullOrEmpty(data.date)) {
      mViewFields.addView(date);
    }

    if (!Strings.isNullOrEmpty(data.edition)) {
      mViewFields.addView(edition);
    }

    if (!Strings.isNullOrEmpty(data.series)) {
      mViewFields.addView(series);
    }

    if (!Strings.isNullOrEmpty(data.isbn)) {
      mViewFields.addView(isbn);
    }
  }

  /**
   * Returns a {@link SpannableStringBuilder} that holds the text for proper display of the given
   * author names.
   */
  private CharSequence getStyledAuthorsText(ImmutableList<String> authors) {
    String author = getResources().getString(R.string.author) + " ";
    String and = " " + getResources().getString(R.string.and) + " ";
    String comma = getResources().getString(R.string.comma) + " ";

    SpannableStringBuilder s = new SpannableStringBuilder(author);

    // Each name is bold; the prefix and separators are not. With [A, B, C], index 0 gets a comma,
    // index 1 (size - 2) gets "and", and the last gets nothing, giving "author A, B and C". One
    // name gives "author A", and an empty list leaves only the prefix.
    for (int i = 0; i < authors.size(); i++) {
      int beginning = s.length();
      s.append(authors.get(i));
      s.setSpan(new StyleSpan(Typeface.BOLD), beginning, s.length(), 0);

      if (i == authors.size() - 2) {
        // last two so put "and" instead of comma
        s.append(and);
      } else if (i < authors.size() - 2) {
        // not second last item so just add a comma
        s.append(comma);
      }
    }

    return s;
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Only delegates, so no state of this activity is carried across configuration changes.
    return super.onRetainNonConfigurationInstance();
  }

  private void openGoogleBooks() {
    // Reads the ISBN from the last item fetched by asyncFetchItem.
    final String isbn = mItemData.isbn;
    // A null or empty ISBN shows the error toast instead of opening a page.
    if (isbn == null || isbn.length() == 0) {
      if (mGoogleBooksErrorToast == null) {
        mGoogleBooksErrorToast = Toast.makeText(this, R.string.google_books_error,
                Toast.LENGTH_LONG);
      }
      mGoogleBooksErrorToast.show();
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // Builds a view intent whose URL ends with the ISBN, so the system picks an app to open the
    // book page.
    intent.setData(Uri.parse("http://books.google.com/books?vid=ISBN" + isbn));
    startActivity(intent);
  }

  private void asyncFetchSavedStatus() {
    final String linkId = mItemLinkId;

    Async.doAsync(null, new Callable<Boolean>() {
      public Boolean call() throws Exception {
        Cursor c = null;
        try {
          // execute a count(*) query to see if item exists in saved table
          c = getContentResolver().query(ItemsContract.CONTENT_URI_SAVED, new String[] { "count(_id)" },
                  "item_link_id = ?", new String[] { linkId }, null);
          c.moveToFirst();
          int saved = c.getInt(0); // first column of result cursor
          return saved > 0;
        } finally {
          if (c != null) {
            c.close();
          }
        }
      }
    },
            new Outcome<Void, Boolean>() {
      @Override
      protected void succeeded(Void key, Boolean isItemSaved) {
        setItemSavedStatus(isItemSaved);
      }

      @Override
      protected void failed(Void key, Throwable error) {
        Log.e(TAG, "Error loading item saved status.", error);
        // A failed lookup is shown as not saved, so the button offers to save.
        setItemSavedStatus(false);
      }
    },
            Notifiers.newThreadSpecificNotifier(mHandler)
            );
  }

  /**
   * Applies the given item saved status to the UI.
   */
  private void setItemSavedStatus(boolean isItemSaved) {
    mIsItemSaved = isItemSaved;

    // The button label offers the opposite action: unsave when saved, save when not.
    int label = mIsItemSaved ? R.string.btn_unsave : R.string.btn_save;

    mViewBtnSave.setText(label);
  }

  private void toggleSavedStatus() {
    // The target state is captured when the tap happens; the UI changes only after the insert or
    // delete succeeds.
    final boolean save = !mIsItemSaved;
    Async.doAsync(null, new Callable<Void>() {
      public Void call() throws Exception {
        ContentResolver c = getContentResolver();
        if (save) {
          // save it
          ContentValues v = new ContentValues();
          v.put("item_link_id", mItemLinkId);
          c.insert(ItemsContract.CONTENT_URI_SAVED, v);
        } else {
          // unsave it
          Uri itemUri = Uri.withAppendedPath(ItemsContract.CONTENT_URI_SAVED, mItemLinkId);
          c.delete(itemUri, null, null);
        }
        return null;
      }
    }, new Outcome<Void, Void>() {
      @Override
      protected void succeeded(Void key, Void result) {
        setItemSavedStatus(save);
      }

      @Override
      protected void failed(Void key, Throwable error) {
        // On failure only a log entry is written, so the button label and mIsItemSaved keep the
        // old state.
        Log.e(TAG, "Error updating saved state to " + (save ? "saved" : "unsaved"), error);
      }
    }, Notifiers.newThreadSpecificNotifier(mHandler));
  }

  @Override
  public void onClick(View v) {
    if (v == mViewBtnGoogleBooks) {
      openGoogleBooks();
    } else if (v == mViewBtnSave) {
      toggleSavedStatus();
    }
  }

  private static final class Holding {
    final String location;
    final String collection;
    final String dewey;
    final String availability;
    final String dueDate;

    /**
     * Reads the cursor's current row by column name; the caller moves the cursor.
     */
    public Holding(Cursor c) {
      location = Cursors.getString(c, "location");
      collection = Cursors.getString(c, "collection");
      dewey = Cursors.getString(c, "dewey");
      availability = Cursors.getString(c, "availability");
      dueDate = Cursors.getString(c, "due_date");
    }
  }

  private static final class ItemData {
    private final String title;
    private final ImmutableList<String> authors;
    private final String isbn, publisher, series, edition, date;
    private final ItemsContract.ItemsTable.Status metaStatus;
    private final long metaLastUpdate;
    private final String metaFailure;

    public ItemData(Cursor c) {
      title = Cursors.getString(c, "title");
      final String authorsJoined = Cursors.getString(c, "authors");
      // A null authors column gives an empty list, which getStyledAuthorsText renders as just the
      // prefix. Otherwise the comma-separated value is split into names.
      if (authorsJoined != null) {
        authors = ImmutableList.copyOf(DataTransformations.COMMA_SPLITTER.split(authorsJoined));
      } else {
        authors = ImmutableList.of();
      }
      isbn = Cursors.getString(c, "isbn");
      publisher = Cursors.getString(c, "publisher");
      series = Cursors.getString(c, "series");
      edition = Cursors.getString(c, "edition");
      date = Cursors.getString(c, "date");
      // The stored integer is mapped to a Status through Enums.get, with NEW passed as the
      // fallback.
      metaStatus = Enums.get(c.getInt(c.getColumnIndexOrThrow("meta_status")),
              ItemsContract.ItemsTable.Status.ITEMS, ItemsContract.ItemsTable.Status.NEW);
      metaLastUpdate = Cursors.getLong(c, "meta_last_update_time");
      metaFailure = Cursors.getString(c, "meta_last_update_result");
    }
  }

  /**
   * Refetches the item and its holdings when the items content changes.
   */
  private class LocalContentObserver extends ContentObserver {
    public LocalContentObserver() {
      // Passing mHandler makes onChange run on the thread that created the handler.
      super(mHandler);
    }

    @Override
    public void onChange(boolean selfChange) {
      Log.i(TAG, "Got ContentObserver.onChange notification");
      // Any change under the items URI refetches both the item and its holdings.
      asyncFetchItem();
      asyncFetchHoldings();
    }
  }

  private final class CoverImageAvailableListener
          implements CoverImageLoader.ImageAvailabilityListener {
    @Override
    public void onImageAvailable(Bitmap image, String imageLinkId) {
      // Sets whatever bitmap arrives; the image link ID is not compared with mItemLinkId.
      mViewCover.setImageBitmap(image);
    }
  }
}
