/*
 * Names the cover provider's authority, the base URI of its covers, and the fetch results that are
 * stored by ordinal.
 */
package uk.ac.dorsator.library.android.coverimages;

import android.net.Uri;

public final class CoverImagesContract
{
    public static final String AUTHORITY = "io.h4l.huddersfield.library.coverimages.CoverImagesContentProvider";

    /** One cover: {@code CONTENT_URI_COVER_IMAGE/<linkId>}. */
    public static final Uri CONTENT_URI_COVER_IMAGE = Uri.parse("content://" + AUTHORITY + "/cover_image");

    private CoverImagesContract() {}

    /** Stored by ordinal in meta_last_fetch_result. */
    public enum FetchResult
    {
        /**
         * Rows store the ordinal, so reordering these values changes the meaning of existing rows.
         */
        OK, SOFT_ERROR, HARD_ERROR
    }
}
