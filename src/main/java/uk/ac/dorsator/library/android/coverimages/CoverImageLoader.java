/*
 * Loads cover bitmaps from the content provider for UI code and keeps every decoded bitmap in
 * memory for the loader's lifetime. requestImage answers at once from that cache; otherwise it
 * stores one listener per link id, observes that image's provider row and starts a background
 * decode. A decoded bitmap is cached, its observer dropped and its listener called once. When the
 * row has no bytes yet, the observer's onChange repeats the fetch after the row changes, e.g. once
 * the download service writes it. The collections are plain maps and sets shared by requestImage,
 * the observers (dispatched on the given handler) and the outcome callbacks, so all of these
 * should run on the handler's thread.
 */
package uk.ac.dorsator.library.android.coverimages;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hal.android.util.async.AndroidPriorityThreadFactory;
import hal.android.util.async.Async;
import hal.android.util.async.Notifiers;
import hal.android.util.async.Outcome;
import hal.android.util.async.Runner;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import uk.ac.dorsator.library.android.LibraryActivity;

/**
 *
 * Supports fetching images from the content provider.
 *
 * Keeps track of all images which were fetched from the cursor, so that manual memory management
 * need not be handled by consumers.
 *
 *
 */
public class CoverImageLoader
        implements LibraryActivity.ActivityLifecycleListener
{
    private static final String TAG = CoverImageLoader.class.getSimpleName();

    private final ContentResolver mContentResolver;
    private final Context mContext;
    private final Handler mHandler;
    private final Runner mRunner;
    private final Map<String, Bitmap> mLoadedImages;
    /**
     * Both directions are unique, so one listener is bound to at most one link id, and forcePut
     * replaces any earlier binding of that listener or of that link id.
     */
    private final BiMap<String, ImageAvailabilityListener> mListeners;
    private final ImageLoadDatabaseListener mImageLoadedListener;
    /**
     * Keeps a second decode of the same link id from starting while one is in flight, and
     * ImageLoadDatabaseListener.finished clears it.
     */
    private final Set<String> mImageLinkIdsBeingFetched;
    private final Map<String, ImageContentChangeListener> mContentObservers;


    public CoverImageLoader(Context context, Handler handler)
    {
        mContext = Preconditions.checkNotNull(context);
        mHandler = Preconditions.checkNotNull(handler);
        mContentResolver = mContext.getContentResolver();

        // Two background threads decode images, and outcomes reach mImageLoadedListener through
        // the notifier built on the given handler.
        final Executor executor =
                Executors.newFixedThreadPool(2, AndroidPriorityThreadFactory.newBackgroundThreadFactory());
        mRunner = Async.newRunner(executor, Notifiers.newThreadSpecificNotifier(handler));

        mLoadedImages = Maps.newHashMap();
        mListeners = HashBiMap.create();
        mImageLoadedListener = new ImageLoadDatabaseListener();
        mImageLinkIdsBeingFetched = Sets.newHashSet();
        mContentObservers = Maps.newLinkedHashMap();
    }

    public void requestImage(String imageLinkId, ImageAvailabilityListener listener)
    {
        Preconditions.checkNotNull(imageLinkId);
        Preconditions.checkNotNull(listener);

        Bitmap image = mLoadedImages.get(imageLinkId);
        if (image != null) {
            // On a cache hit the listener is called immediately on the calling thread and is not
            // stored, and no observer is added.
            listener.onImageAvailable(image, imageLinkId);
        }
        else {
            // The observer is registered before the fetch starts, so a row written after this
            // decode reads it still triggers a refetch.
            addImageContentObserver(imageLinkId);
            // If there is a clash, there's no way to know about it.
            mListeners.forcePut(imageLinkId, listener);
            asyncFetchImageFromContentProvider(imageLinkId);
        }
    }

    private void addImageContentObserver(String linkId)
    {
        if (!mContentObservers.containsKey(linkId)) {
            ImageContentChangeListener listener = new ImageContentChangeListener(linkId);
            mContentObservers.put(linkId, listener);
            listener.register(mContentResolver);
        }
    }

    private void removeImageContentObserver(String linkId)
    {
        ImageContentChangeListener observer = mContentObservers.remove(linkId);
        if (observer != null) {
            observer.unregister(mContentResolver);
        }
    }

    private void asyncFetchImageFromContentProvider(final String imageLinkId)
    {
        // Skips the fetch if one is already running for this id; the pending listener is still
        // served when that running fetch succeeds.
        if (!mImageLinkIdsBeingFetched.contains(imageLinkId)) {
            mImageLinkIdsBeingFetched.add(imageLinkId);
            mRunner.doAsync(imageLinkId,
                    new Callable<Bitmap>() {
                        @Override public Bitmap call() throws Exception {
                            return CoverImages.fetchAndDecodeImageFromContentProvider(mContext, imageLinkId);
                        }
                    },
                    mImageLoadedListener);
        }
    }

    @Override public void onPause(Activity activity)
    {
        // Observers are only unregistered here and stay in the map, so onResume can register the
        // same ones again.
        for (ImageContentChangeListener observer : mContentObservers.values()) {
            observer.unregister(mContentResolver);
        }
    }

    @Override public void onResume(Activity activity)
    {
        for (ImageContentChangeListener observer : mContentObservers.values()) {
            observer.register(mContentResolver);
        }

        // Changes made while paused were not observed, so every link id still waiting on a
        // listener is fetched again.
        for (String imageLinkId : mListeners.keySet()) {
            asyncFetchImageFromContentProvider(imageLinkId);
        }
    }

    @Override public void onDestroy(Activity activity)
    {
    }

    public interface ImageAvailabilityListener
    {
        void onImageAvailable(Bitmap image, String imageLinkId);
    }

    private class ImageContentChangeListener
            extends ContentObserver
    {
        private final Uri mContentUri;
        private final String mLinkId;

        public ImageContentChangeListener(String imageLinkId)
        {
            super(mHandler);
            mLinkId = Preconditions.checkNotNull(imageLinkId);
            // The observed URI is the cover image content URI with the link id appended, and
            // descendant URIs are not observed.
            mContentUri = Uri.withAppendedPath(CoverImagesContract.CONTENT_URI_COVER_IMAGE, imageLinkId);
        }

        public void register(ContentResolver resolver)
        {
            resolver.registerContentObserver(mContentUri, false, this);
        }

        public void unregister(ContentResolver resolver)
        {
            resolver.unregisterContentObserver(this);
        }

        @Override public void onChange(boolean selfChange)
        {
            // Once a bitmap is cached, further changes to its row are ignored.
            if (!mLoadedImages.containsKey(mLinkId)) {
                asyncFetchImageFromContentProvider(mLinkId);
            }
        }
    }

    private final class ImageLoadDatabaseListener
            extends Outcome<String, Bitmap>
    {
        @Override protected void finished(String imageLinkId)
        {
            // Clears the in-flight mark so a later request, resume or content change can fetch
            // this id again.
            mImageLinkIdsBeingFetched.remove(imageLinkId);
        }

        @Override protected void succeeded(String imageLinkId, Bitmap image)
        {
            // A null bitmap means no bytes are stored yet, so the listener and observer are kept
            // and the next change to the row triggers another fetch.
            if (image != null) {
                mLoadedImages.put(imageLinkId, image);
                removeImageContentObserver(imageLinkId);

                // Removing the listener means it is notified at most once for this id, and later
                // requests are answered from mLoadedImages.
                ImageAvailabilityListener listener = mListeners.remove(imageLinkId);
                if (listener != null) {
                    listener.onImageAvailable(image, imageLinkId);
                }
            }
        }

        @Override protected void failed(String imageLinkId, Throwable e)
        {
            // Failures are only logged; the listener stays registered, so a content change or
            // onResume fetches again.
            Log.e(TAG,
                    "Error fetching image from content provider. link ID: " + imageLinkId,
                    e);
        }
    }
}
