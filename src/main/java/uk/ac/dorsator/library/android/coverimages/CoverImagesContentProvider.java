/*
 * Serves rows of the cover_images table in the items database by link ID, and decides when a cover
 * download starts. A single-cover query first runs startDownloadIfNeeded, which reads the row's
 * state, last fetch result and last-used time. When a fetch is due, it marks the row REFRESHING
 * and starts CoverImageDownloadWorkQueueService, and only then is the caller's query run. insert
 * and update notify the cover's URI, the same URI query registers its cursors on, so any write to
 * a cover reloads the cursors that watch it.
 */
package uk.ac.dorsator.library.android.coverimages;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.base.Preconditions;

import uk.ac.dorsator.library.android.items.ItemsContract;
import uk.ac.dorsator.library.android.items.ItemsDbOpenHelper;

/**
 * Cover images by item link ID. Querying a cover which is not held starts its download, unless
 * one was started recently, the last fetch was a hard error, or a soft error happened less than
 * an hour ago.
 */
public class CoverImagesContentProvider extends ContentProvider
{
    /**
     * One hour, 60 * 60 * 1000 = 3,600,000 ms, before a soft error is retried.
     */
    private static final long SOFT_ERROR_RETRY_MILLIS = 60L * 60L * 1000L;
    /** A download which has not finished by then is taken as lost (the work queue drops old tasks). */
    private static final long DOWNLOAD_TIMEOUT_MILLIS = 2L * 60L * 1000L;

    /**
     * COVERS is the collection URI, accepted only by insert; COVER is one cover, accepted by query
     * and update.
     */
    private static final int COVERS = 0, COVER = 1;
    /**
     * Order matters: startDownloadIfNeeded reads state at index 0, fetch result at 1 and last-used
     * time at 2.
     */
    private static final String[] STATE_PROJECTION = { "meta_state", "meta_last_fetch_result", "meta_last_used_time" };
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(CoverImagesContract.AUTHORITY, "cover_image", COVERS);
        sUriMatcher.addURI(CoverImagesContract.AUTHORITY, "cover_image/*", COVER);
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
        checkMatch(uri, COVER);
        // Writable because the download check may insert or update the row before the query runs.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Runs before the query, so a row just inserted as REFRESHING is already in the returned
        // cursor.
        startDownloadIfNeeded(db, uri.getLastPathSegment());
        Cursor c = db.query("cover_images", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    private void startDownloadIfNeeded(SQLiteDatabase db, String linkId)
    {
        final long now = System.currentTimeMillis();
        final boolean exists;
        Cursor c = db.query("cover_images", STATE_PROJECTION, "key = ?", new String[] { linkId }, null, null, null);
        try {
            exists = c.moveToFirst();
            if (exists) {
                // Time since the row was last marked; marked at 10:00:00 and queried at 10:03:00
                // gives 180,000 ms.
                final long age = now - c.getLong(2);
                // A REFRESHING row is refetched only after the two-minute timeout (180,000 >
                // 120,000 ms, so refetch). Otherwise only a SOFT_ERROR older than an hour is
                // refetched, so OK rows, HARD_ERROR rows and recent soft errors are left alone.
                final boolean refetch = c.getInt(0) == ItemsContract.ItemsTable.Status.REFRESHING.ordinal()
                        ? age > DOWNLOAD_TIMEOUT_MILLIS
                        : c.getInt(1) == CoverImagesContract.FetchResult.SOFT_ERROR.ordinal()
                                && age > SOFT_ERROR_RETRY_MILLIS;
                // Returning inside the try still closes the cursor in finally.
                if (!refetch) {
                    return;
                }
            }
        }
        finally {
            c.close();
        }

        ContentValues values = new ContentValues();
        values.put("meta_state", ItemsContract.ItemsTable.Status.REFRESHING.ordinal());
        // This start time is what the age checks above measure on later queries.
        values.put("meta_last_used_time", now);
        if (exists) {
            db.update("cover_images", values, "key = ?", new String[] { linkId });
        }
        else {
            values.put("key", linkId);
            // If a row with this key appeared since the check, CONFLICT_IGNORE skips the insert
            // instead of failing.
            db.insertWithOnConflict("cover_images", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        // Started after the row is marked, so a query arriving meanwhile sees REFRESHING and does
        // not start a second download.
        getContext().startService(CoverImageDownloadWorkQueueService.buildStartIntent(getContext(), linkId));
    }

    @Override public Uri insert(Uri uri, ContentValues values)
    {
        checkMatch(uri, COVERS);
        // insert returns -1 on failure, which is reported as a null URI with no notification.
        if (mOpenHelper.getWritableDatabase().insert("cover_images", null, values) < 0) {
            return null;
        }
        // The cover's URI is built from the inserted key, so values must contain key.
        Uri cover = Uri.withAppendedPath(uri, values.getAsString("key"));
        getContext().getContentResolver().notifyChange(cover, null);
        return cover;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        checkMatch(uri, COVER);
        int count = mOpenHelper.getWritableDatabase().update(
                "cover_images", values, where(uri, selection), selectionArgs);
        // Observers are told only when a row actually changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Cannot delete " + uri);
    }

    @Override public String getType(Uri uri)
    {
        return null;
    }

    private static void checkMatch(Uri uri, int expected)
    {
        // Throws IllegalArgumentException for a URI of the wrong shape, such as a single-cover URI
        // passed to insert.
        Preconditions.checkArgument(sUriMatcher.match(uri) == expected, "Unsupported URI: %s", uri);
    }

    private static String where(Uri uri, String selection)
    {
        // The link ID is quoted by sqlEscapeString and ANDed with the caller's selection; the ID
        // ab'c becomes key = 'ab''c'.
        return DatabaseUtils.concatenateWhere(
                "key = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()), selection);
    }
}
