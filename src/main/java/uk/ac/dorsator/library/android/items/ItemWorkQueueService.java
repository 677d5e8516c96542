/*
 * Fetches one item per start request from HIP and writes it, with its holdings, into the items
 * provider. The constructor gives the base service a runner on a pool of at most one thread, which
 * ends after 200 ms idle, with outcomes posted to a Handler on the thread that created the
 * service. ItemWorker reads the row's status through the provider, which also creates a NEW row,
 * and skips IDLE items. Otherwise it marks the row REFRESHING directly in the database, replaces
 * the item's holdings, then writes its details and IDLE through the provider.
 */
package uk.ac.dorsator.library.android.items;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import hal.android.util.async.AndroidPriorityThreadFactory;
import hal.android.util.async.Async;
import hal.android.util.async.Notifiers;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uk.ac.dorsator.library.android.NetworkUtils;
import uk.ac.dorsator.library.android.db.DataTransformations;
import uk.ac.dorsator.library.horizon.Item;

/**
 * Fetches an item and its holdings from HIP into the items content provider.
 * <p>
 * Items are fetched one at a time. An item whose row is already IDLE is not fetched again. Only a
 * successful fetch notifies the items URI: the REFRESHING mark and a failure are written without a
 * notification, so a failure does not make ItemDetailActivity restart this service; the next
 * visit to the item retries.
 */
public class ItemWorkQueueService extends AbstractWorkQueueService<String, Void>
{
    /**
     * buildStartServiceIntent puts the link ID under this key, and getWorkDescription reads it
     * back.
     */
    public static final String EXTRA_LINK_ID = ItemWorkQueueService.class.getName() + "#LINK_ID";

    private static final String[] STATUS_PROJECTION = { "meta_status" };

    /**
     * One worker for the service's whole life; it keeps no state between items.
     */
    private final Worker<String, Void> mWorker = new ItemWorker();

    public static Intent buildStartServiceIntent(Context context, String linkId)
    {
        return new Intent(context, ItemWorkQueueService.class).putExtra(EXTRA_LINK_ID, linkId);
    }

    public ItemWorkQueueService()
    {
        // Core size 0 and maximum 1 with an unbounded queue: the pool only grows past its core
        // size when the queue is full, which never happens here, so items are fetched one after
        // another on a single thread.
        super(Async.newRunner(
                new ThreadPoolExecutor(
                        0, 1, 200, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        AndroidPriorityThreadFactory.newBackgroundThreadFactory()),
                Notifiers.newThreadSpecificNotifier(
                        new Handler())));
    }

    @Override protected String getWorkDescription(Intent intent)
    {
        String linkId = intent.getStringExtra(EXTRA_LINK_ID);
        // A missing or empty link ID throws IllegalArgumentException out of onStartCommand.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(linkId), "no link id specified");
        return linkId;
    }

    @Override protected Worker<String, Void> getWorker()
    {
        return mWorker;
    }

    private class ItemWorker implements Worker<String, Void>
    {
        @Override public Void work(String linkId) throws Exception
        {
            final ContentResolver resolver = getContentResolver();
            final Uri uri = Uri.withAppendedPath(ItemsContract.CONTENT_URI_ITEMS, linkId);
            // IDLE means already fetched; NEW, REFRESHING or -1 (no row) go on to fetch.
            if (getStatus(resolver, uri) == ItemsContract.ItemsTable.Status.IDLE.ordinal()) {
                return null;
            }

            ContentValues values = new ContentValues();
            values.put("meta_status", ItemsContract.ItemsTable.Status.REFRESHING.ordinal());
            // Written straight to the database, so no change notification fires; values is reused
            // for the failure case below.
            updateWithoutNotifying(linkId, values);

            final Item item;
            try {
                // Each fetch builds a new portal with its own HTTP client.
                item = NetworkUtils.newHipPortal(ItemWorkQueueService.this).getItem(linkId);
            } catch (Exception e) {
                // On failure the row returns to NEW with the time and the exception text, still
                // without notifying, and the exception is rethrown so the base service logs it.
                values.put("meta_status", ItemsContract.ItemsTable.Status.NEW.ordinal());
                values.put("meta_last_update_time", System.currentTimeMillis());
                values.put("meta_last_update_result", e.toString());
                updateWithoutNotifying(linkId, values);
                throw e;
            }

            // Holdings first, so an IDLE item has its holdings.
            List<Item.ItemInstance> instances = item.getInstances();
            ContentValues[] holdings = new ContentValues[instances.size()];
            for (int i = 0; i < holdings.length; i++) {
                Item.ItemInstance instance = instances.get(i);
                holdings[i] = new ContentValues();
                holdings[i].put("item_link_id", linkId);
                holdings[i].put("location", instance.getLocation());
                holdings[i].put("collection", instance.getCollection());
                holdings[i].put("dewey", instance.getClassDeweyCode());
                holdings[i].put("availability", instance.getAvailability());
                holdings[i].put("due_date", instance.getDueDate());
            }
            // Old holdings are deleted first, so a refetch does not leave duplicate rows.
            resolver.delete(ItemsContract.CONTENT_URI_HOLDINGS, "item_link_id = ?", new String[] { linkId });
            // The provider inserts the whole batch in one transaction and announces it on the
            // items URI.
            resolver.bulkInsert(ItemsContract.CONTENT_URI_HOLDINGS, holdings);

            StringBuilder authors = new StringBuilder();
            // Authors are joined as "A, B", the form DataTransformations.COMMA_SPLITTER splits
            // back.
            DataTransformations.createAuthorStringInBuffer(authors, item.getAuthors());
            // Cleared because values still holds the REFRESHING status and failure fields; only
            // the columns below are written.
            values.clear();
            values.put("title", item.getTitle());
            values.put("authors", authors.toString());
            values.put("edition", Joiner.on(", ").join(item.getEdition()));
            values.put("isbn", item.getISBN());
            values.put("publisher", item.getPublisher());
            values.put("series", item.getSeries());
            values.put("date", item.getPublishDate());
            values.put("meta_status", ItemsContract.ItemsTable.Status.IDLE.ordinal());
            values.put("meta_last_update_time", System.currentTimeMillis());
            values.put("meta_last_update_result", "OK");
            // Going through the provider notifies the item URI, so observers reload only now, once
            // holdings and details are both in place.
            resolver.update(uri, values, null, null);
            return null;
        }

        /** Querying the item's URI makes its row if there is none. */
        private int getStatus(ContentResolver resolver, Uri uri)
        {
            Cursor c = resolver.query(uri, STATUS_PROJECTION, null, null, null);
            try {
                // -1 stands for no row, which the IDLE check treats as needing a fetch.
                return c.moveToFirst() ? c.getInt(0) : -1;
            }
            finally {
                c.close();
            }
        }

        private void updateWithoutNotifying(String linkId, ContentValues values)
        {
            // Bypasses the provider, so no change notification is sent.
            ItemsDbOpenHelper.getInstance(ItemWorkQueueService.this).getWritableDatabase()
                    .update("items", values, "link_id = ?", new String[] { linkId });
        }
    }
}
