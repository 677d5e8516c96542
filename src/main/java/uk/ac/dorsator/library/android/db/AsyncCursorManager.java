/*
 * Ties a background cursor query to an activity's lifetime. asyncRequery runs the provider's query
 * through Async and delivers the cursor or the error to the listener through a notifier bound to
 * the handler. When the provider asks for auto-registration, a content observer on the same
 * handler reruns that query on every change to the watched URI or its descendants. After onDestroy
 * nothing more is delivered: a late cursor is closed, a late error is dropped, and the observer is
 * unregistered.
 */
package uk.ac.dorsator.library.android.db;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.google.common.base.Preconditions;

import hal.android.util.async.Async;
import hal.android.util.async.Notifiers;
import hal.android.util.async.Outcome;

import java.util.concurrent.Callable;

import uk.ac.dorsator.library.android.LibraryActivity;

/**
 * Queries a cursor in the background and hands it to a listener on the handler's thread, again
 * whenever the provider's watched URI changes, until the activity is destroyed.
 */
public class AsyncCursorManager implements LibraryActivity.ActivityLifecycleListener {

	private final Handler mHandler;
	private final AbstractCursorProvider mProvider;
	private final CursorAvailabilityListener mListener;
	private final ContentObserver mObserver;
	/**
	 * Set by onDestroy and checked by the outcome callbacks, so nothing reaches a destroyed
	 * activity.
	 */
	private boolean mDestroyed;

	public AsyncCursorManager(Handler handler, AbstractCursorProvider provider, CursorAvailabilityListener listener) {
		mHandler = Preconditions.checkNotNull(handler);
		mProvider = Preconditions.checkNotNull(provider);
		mListener = Preconditions.checkNotNull(listener);
		// Bound to mHandler, so onChange runs on that handler's thread.
		mObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				asyncRequery();
			}
		};
		// The constructor never queries, so asyncRequery must be called for the first cursor even
		// when auto-registration is on.
		if (mProvider.mAutoRegister) {
			mProvider.mResolver.registerContentObserver(mProvider.getObserverWatchUri(), true, mObserver);
		}
	}

	public void asyncRequery() {
		Async.doAsync(null, new Callable<Cursor>() {
			@Override
			public Cursor call() throws Exception {
				return mProvider.query();
			}
		}, new Outcome<Void, Cursor>() {
			@Override
			protected void succeeded(Void key, Cursor cursor) {
				if (mDestroyed) {
					// No listener will take this cursor, so it is closed here rather than leaked.
					cursor.close();
				} else {
					// The manager keeps no reference to the cursor, so closing it is left to the
					// listener.
					mListener.onCursorAvailable(cursor);
				}
			}

			@Override
			protected void failed(Void key, Throwable error) {
				if (!mDestroyed) {
					mListener.onCursorRequestFailed(error);
				}
			}
		}, Notifiers.newThreadSpecificNotifier(mHandler));
	}

	@Override
	public void onDestroy(Activity activity) {
		mDestroyed = true;
		// Stops further requeries; a query already running still completes, and the check in
		// succeeded closes its cursor.
		mProvider.mResolver.unregisterContentObserver(mObserver);
	}

	@Override
	public void onPause(Activity activity) {}

	@Override
	public void onResume(Activity activity) {}

	/**
	 * Makes the cursors, and names the URI whose changes make a new one.
	 */
	public static abstract class AbstractCursorProvider {
		/**
		 * Read directly by the outer manager to register and unregister its observer.
		 */
		private final ContentResolver mResolver;
		private final boolean mAutoRegister;

		/**
		 * @param autoRegister whether to query again when {@link #getObserverWatchUri()} changes.
		 */
		public AbstractCursorProvider(ContentResolver resolver, boolean autoRegister) {
			mResolver = Preconditions.checkNotNull(resolver);
			mAutoRegister = autoRegister;
		}

		/**
		 * Called by asyncRequery inside the Async task, off the handler.
		 */
		public abstract Cursor query();

		/**
		 * Read once, in the manager's constructor, and only when autoRegister is set.
		 */
		protected abstract Uri getObserverWatchUri();
	}

	public static interface CursorAvailabilityListener {
		void onCursorAvailable(Cursor cursor);

		void onCursorRequestFailed(Throwable e);
	}
}
