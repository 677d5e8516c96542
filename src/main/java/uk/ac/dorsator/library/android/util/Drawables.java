/*
 * Loads drawables that must exist, throwing instead of returning null and optionally checking
 * their class, and wraps a drawable so it reports no padding.
 */
package uk.ac.dorsator.library.android.util;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.google.common.base.Preconditions;

/**
 * Drawable related utilities.
 */
public final class Drawables {

    private Drawables() {}

    public static Drawable requireDrawable(Context c, int resId) {
        return Preconditions.checkNotNull(c.getResources().getDrawable(resId), "drawable not found");
    }

    public static <T extends Drawable> T requireDrawable(Context c, int resId, Class<T> type) {
        Drawable d = requireDrawable(c, resId);
        // Throws IllegalStateException naming the expected type when the resource is some other
        // drawable class.
        Preconditions.checkState(type.isInstance(d), "drawable was not a %s: %s", type, d);
        return type.cast(d);
    }

    /**
     * Returns a drawable which draws {@code d} but reports no padding.
     */
    public static Drawable removePadding(Drawable d) {
        return new LayerDrawable(new Drawable[] { d }) {
            @Override
            public boolean getPadding(Rect padding) {
                // The zeroed rect overrides the wrapped drawable's padding, and false says that no
                // padding applies.
                padding.set(0, 0, 0, 0);
                return false;
            }
        };
    }
}
