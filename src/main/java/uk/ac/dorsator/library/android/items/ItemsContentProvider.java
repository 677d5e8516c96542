/*
 * Maps five URI shapes onto three tables through parallel arrays indexed by the match code: TABLES
 * gives the table, and KEY_COLUMNS gives the column a single-row URI's last segment filters on.
 * query, update and delete add that key condition to the caller's selection. insert accepts only
 * the three collection URIs, and bulkInsert only holdings, in one transaction. Each change is
 * announced on the URI chosen by notificationUri, which is also the URI query registers its
 * cursors on.
 */
package uk.ac.dorsator.library.android.items;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.base.Preconditions;

/**
 * Items, their holdings and the saved items. Querying an item URI for an unknown link ID adds a
 * NEW row for it, so an item's URI always has a row.
 */
public class ItemsContentProvider extends ContentProvider
{
    /**
     * Match codes are also indices into TABLES and KEY_COLUMNS, so all three must stay in the same
     * order.
     */
    private static final int ITEMS = 0, ITEM = 1, HOLDINGS = 2, SAVED = 3, SAVED_ITEM = 4;
    private static final String[] TABLES = { "items", "items", "holdings", "saved", "saved" };
    /** The column holding the link ID of a single-row URI's last segment. */
    private static final String[] KEY_COLUMNS = { "link_id", "link_id", null, "item_link_id", "item_link_id" };
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(ItemsContract.AUTHORITY, "items", ITEMS);
        sUriMatcher.addURI(ItemsContract.AUTHORITY, "items/*", ITEM);
        sUriMatcher.addURI(ItemsContract.AUTHORITY, "holdings", HOLDINGS);
        sUriMatcher.addURI(ItemsContract.AUTHORITY, "saved", SAVED);
        sUriMatcher.addURI(ItemsContract.AUTHORITY, "saved/*", SAVED_ITEM);
    }

    private ItemsDbOpenHelper mOpenHelper;

    @Override public boolean onCreate()
    {
        mOpenHelper = ItemsDbOpenHelper.getInstance(getContext());
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        final int match = match(uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // An item URI always yields a row: a NEW row is inserted first, and CONFLICT_IGNORE leaves
        // an existing row and its status untouched.
        if (match == ITEM) {
            ContentValues values = new ContentValues();
            values.put("link_id", uri.getLastPathSegment());
            values.put("meta_status", ItemsContract.ItemsTable.Status.NEW.ordinal());
            db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        Cursor c = db.query(TABLES[match], projection, where(match, uri, selection), selectionArgs,
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), notificationUri(match, uri));
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values)
    {
        final int match = match(uri);
        // Throws IllegalArgumentException for a single-row URI, which cannot be inserted into.
        Preconditions.checkArgument(match == ITEMS || match == HOLDINGS || match == SAVED, "Cannot insert into %s", uri);
        long id = mOpenHelper.getWritableDatabase().insert(TABLES[match], null, values);
        if (id < 0) {
            return null;
        }
        // Holdings rows are addressed by row ID, items and saved entries by link ID, which must
        // then be in values.
        Uri row = match == HOLDINGS ? ContentUris.withAppendedId(uri, id)
                : Uri.withAppendedPath(uri, values.getAsString(KEY_COLUMNS[match]));
        notifyChange(match, row);
        return row;
    }

    @Override public int bulkInsert(Uri uri, ContentValues[] values)
    {
        final int match = match(uri);
        Preconditions.checkArgument(match == HOLDINGS, "Cannot bulk insert into %s", uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // All rows go in or none: insertOrThrow ends the loop at the first failing row, and
        // endTransaction rolls back because the transaction was never marked successful.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                db.insertOrThrow(TABLES[match], null, v);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        // Notifies once for the whole batch, even when the array is empty, and reports every row
        // as inserted.
        notifyChange(match, uri);
        return values.length;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        final int match = match(uri);
        int count = mOpenHelper.getWritableDatabase().update(
                TABLES[match], values, where(match, uri, selection), selectionArgs);
        // Observers hear only of changes that touched a row.
        if (count > 0) {
            notifyChange(match, uri);
        }
        return count;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        final int match = match(uri);
        int count = mOpenHelper.getWritableDatabase().delete(
                TABLES[match], where(match, uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(match, uri);
        }
        return count;
    }

    @Override public String getType(Uri uri)
    {
        return null;
    }

    private static int match(Uri uri)
    {
        int match = sUriMatcher.match(uri);
        Preconditions.checkArgument(match != UriMatcher.NO_MATCH, "Unknown URI: %s", uri);
        return match;
    }

    private static String where(int match, Uri uri, String selection)
    {
        // Collection URIs pass the caller's selection through unchanged, so a null selection
        // updates or deletes every row of the table.
        if (match != ITEM && match != SAVED_ITEM) {
            return selection;
        }
        return DatabaseUtils.concatenateWhere(
                KEY_COLUMNS[match] + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
                selection);
    }

    /**
     * Holdings changes are announced on the items URI and saved changes on the saved URI, which
     * is what ItemDetailActivity and SavedItemsActivity observe.
     */
    private static Uri notificationUri(int match, Uri uri)
    {
        switch (match) {
        case HOLDINGS:
            return ItemsContract.CONTENT_URI_ITEMS;
        case SAVED:
        case SAVED_ITEM:
            return ItemsContract.CONTENT_URI_SAVED;
        default:
            // Item and items URIs are announced as given.
            return uri;
        }
    }

    private void notifyChange(int match, Uri uri)
    {
        // The null observer means every registered observer is told, including any in this
        // process.
        getContext().getContentResolver().notifyChange(notificationUri(match, uri), null);
    }
}
