/*
 * Holds the items content provider's authority, the URIs of its items, holdings and saved
 * collections, and the Status values the items database stores by ordinal.
 */
package uk.ac.dorsator.library.android.items;

import android.net.Uri;

import com.google.common.collect.ImmutableList;

public final class ItemsContract
{
    public static final String AUTHORITY = "io.h4l.huddersfield.library.items.ItemsContentProvider";

    /** One item: {@code CONTENT_URI_ITEMS/<linkId>}. */
    public static final Uri CONTENT_URI_ITEMS = Uri.parse("content://" + AUTHORITY + "/items");
    public static final Uri CONTENT_URI_HOLDINGS = Uri.parse("content://" + AUTHORITY + "/holdings");
    /** One saved item: {@code CONTENT_URI_SAVED/<linkId>}. */
    public static final Uri CONTENT_URI_SAVED = Uri.parse("content://" + AUTHORITY + "/saved");

    private ItemsContract() {}

    public static final class ItemsTable
    {
        private ItemsTable() {}

        /** Stored by ordinal in meta_status (items) and meta_state (cover_images). */
        public enum Status
        {
            NEW, REFRESHING, IDLE;

            /**
             * In declaration order, so ITEMS.get(ordinal) turns a stored column value back into a
             * Status; reordering the constants changes the meaning of stored rows.
             */
            public static final ImmutableList<Status> ITEMS = ImmutableList.copyOf(values());
        }
    }
}
