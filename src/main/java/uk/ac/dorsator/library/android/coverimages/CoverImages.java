/*
 * Records download outcomes in the cover image content provider and reads stored images back as
 * bitmaps. handleHttpResponse and handleFailedFetch both end in updateOrInsertCover. That method
 * writes the bytes or null, an idle state, the fetch result and a last-used time to the link id's
 * row, inserting the row when no row was updated. fetchAndDecodeImageFromContentProvider reads the
 * image_bytes column and decodes it with fixed options.
 */
package uk.ac.dorsator.library.android.coverimages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.google.common.base.Preconditions;

import uk.ac.dorsator.library.android.items.ItemsContract;

final class CoverImages
{
    /** Columns to fetch from the cover images table. */
    private static final String[] sImageBytesProjection = new String[] {
        "image_bytes"
    };

    private CoverImages() {}

    static void handleHttpResponse(Context context, String itemId, Pair<byte[], Integer> response)
    {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(itemId);
        Preconditions.checkNotNull(response);

        // Null bytes mean fetchImageBytes returned a status code: 5xx counts as a soft error (e.g.
        // 503), and any other code, such as 404, counts as a hard error.
        if (response.first == null) {
            CoverImagesContract.FetchResult fetchResult;
            Preconditions.checkNotNull(response.second);
            final int status = response.second;
            if (status >= 500 && status < 600) {
                fetchResult = CoverImagesContract.FetchResult.SOFT_ERROR;
            }
            else {
                fetchResult = CoverImagesContract.FetchResult.HARD_ERROR;
            }
            handleFailedFetch(context, itemId, fetchResult);
        }
        else {
            Preconditions.checkNotNull(response.first);
            handleImageBytes(context, itemId, response.first);
        }
    }

    private static void handleImageBytes(Context context, String linkId, byte[] bytes)
    {
        updateOrInsertCover(context, linkId, bytes, CoverImagesContract.FetchResult.OK);
    }

    static void handleFailedFetch(Context context, String linkId, CoverImagesContract.FetchResult result)
    {
        updateOrInsertCover(context, linkId, null, result);
    }

    private static void updateOrInsertCover(Context context, String linkId, byte[] imageBytes,
            CoverImagesContract.FetchResult result)
    {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        // On failure the image column is written as null.
        values.put("image_bytes", imageBytes);
        values.put("meta_state",
                ItemsContract.ItemsTable.Status.IDLE.ordinal());
        values.put("meta_last_fetch_result",
                result.ordinal());
        values.put("meta_last_used_time", System.currentTimeMillis());

        Uri uri = Uri.withAppendedPath(CoverImagesContract.CONTENT_URI_COVER_IMAGE, linkId);
        int count = resolver.update(uri, values, null, null);
        // The key column is set only on the insert path, after the update matched no row for this
        // link id.
        if (count == 0) {
            values.put("key", linkId);
            resolver.insert(CoverImagesContract.CONTENT_URI_COVER_IMAGE, values);
        }
    }

    /**
     * Returns null if no image bytes are stored for the given id.
     */
    static Bitmap fetchAndDecodeImageFromContentProvider(Context context, String imageId)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(CoverImagesContract.CONTENT_URI_COVER_IMAGE, imageId);

        Cursor cursor = resolver.query(uri, sImageBytesProjection, null, null, null);
        byte[] imageBytes = null;
        // Only the first row is read, and the cursor is closed before decoding; an empty blob is
        // treated like a missing one and yields null.
        if (cursor.moveToFirst()) {
            imageBytes = cursor.getBlob(0);
        }
        cursor.close();

        if (imageBytes == null || imageBytes.length == 0) {
            return null;
        }
        else {
            return decodeBytes(imageBytes);
        }
    }

    private static BitmapFactory.Options getDecodeOptions()
    {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // Purgeable, input-shareable pixels let the system reclaim bitmap memory and decode again
        // from the byte array. The decoded image is treated as high-density when scaled for
        // display.
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inDensity = DisplayMetrics.DENSITY_HIGH;
        return opts;
    }

    static Bitmap decodeBytes(byte[] imageData)
    {
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, getDecodeOptions());
    }
}
