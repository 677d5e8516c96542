/*
 * Lazily caches resource values. cacheResString keeps the context's Resources and the id, and the
 * string is only loaded on the first get(). After that, get() returns the same stored value.
 */
package uk.ac.dorsator.library.android.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtils {

    private ResourceUtils() {}

    public static CachedString cacheResString(Context c, int resid) {
        return new CachedStringImpl(c, resid);
    }

    private static abstract class AbstractCachedResource<T> implements CachedResource<T> {

        protected T mValue;
        private final int mResId;
        private final Resources mResources;

        public AbstractCachedResource(Context c, int resid) {
            mResId = resid;
            // Only the Resources object is kept, not the Context.
            mResources = c.getResources();
        }

        protected Resources getResources() {
            return mResources;
        }

        @Override
        public T get() {
            // A null field means "not loaded yet". If loadValue ever returned null, it would be
            // called again on every get().
            if (mValue == null) {
                mValue = loadValue(mResId);
            }
            return mValue;
        }

        protected abstract T loadValue(int resid);
    }


    public static interface CachedResource<T> {
        T get();
    }

    public static interface CachedString extends CachedResource<String> {

    }

    private static final class CachedStringImpl
            extends AbstractCachedResource<String>
            implements CachedString
    {
        public CachedStringImpl(Context c, int resid) {
            super(c, resid);
        }

        @Override protected String loadValue(int resid) {
            // An id with no matching string resource makes getString throw
            // Resources.NotFoundException, on the first get().
            return getResources().getString(resid);
        }
    }

}
