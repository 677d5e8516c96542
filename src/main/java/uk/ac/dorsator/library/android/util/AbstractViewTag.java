package uk.ac.dorsator.library.android.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.google.common.base.Preconditions;

import uk.ac.dorsator.library.android.coverimages.CoverImageLoader;

/**
 * Provides a reasonable base for implementing an android view tag that loads cover images.
 */
public abstract class AbstractViewTag implements CoverImageLoader.ImageAvailabilityListener {
    @SuppressWarnings("unused")
    private static final String TAG = AbstractViewTag.class.getSimpleName();

    private final ImageView mBookCover;
    private final Drawable mDefaultBookCover;
    private String mLinkId;

    public AbstractViewTag(Drawable defaultBookCover, ImageView bookCover) {
        mBookCover = Preconditions.checkNotNull(bookCover);
        mDefaultBookCover = Preconditions.checkNotNull(defaultBookCover);
    }

    /**
     * Set the linkId for this tag. If the link id differs from the current one, the tag displays
     * the default cover image so that the stale image does not stay displayed while the new
     * cover is loading. When the cover image is available, {@link #onImageAvailable(android.graphics.Bitmap,
     * String)} will be called, allowing the tag to update its view.
     *
     * @param linkId The linkId of the cover image to display.
     */
    public void setLinkId(String linkId) {
        // A null current id always resets to the default, so a fresh tag never shows a leftover
        // image. An equal id keeps whatever is displayed, so rebinding the same item does not
        // blank a cover that has already loaded.
        if (mLinkId == null || !mLinkId.equals(linkId)) {
            mBookCover.setImageDrawable(mDefaultBookCover);
        }
        mLinkId = linkId;
    }

    /**
     * @return The current linkId of this tag.
     */
    public String getLinkId() {
        return mLinkId;
    }

    /**
     * Displays the given bitmap if the provided link id matches this tag's link id.
     *
     * @param image   The bitmap image.
     * @param linkId  The link id of the image.
     */
    @Override
    public void onImageAvailable(Bitmap image, String linkId) {
        // Results for any other id are dropped, e.g. a cover that arrives after setLinkId has
        // moved on. A null image leaves the current drawable in place. A null linkId never
        // matches.
        if (image != null &&
            mLinkId != null &&
            mLinkId.equals(linkId))
        {
            mBookCover.setImageBitmap(image);
        }
    }
}
