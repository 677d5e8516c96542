/*
 * Base activity that sets an opaque window format when created and drives a custom action bar
 * whose title, home and search views are looked up again after each setContentView or setTitle.
 * Home clicks go to MainActivity, search clicks call onSearchRequested, and the progress bar in
 * the bar can be shown or hidden. Registered lifecycle listeners are told of pause, resume and
 * destroy after the framework call has run.
 */
package uk.ac.dorsator.library.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Base {@link Activity} providing the custom action bar, a progress indicator
 * and lifecycle listener support.
 */
public abstract class LibraryActivity extends Activity {

	private static final String TAG = LibraryActivity.class.getSimpleName();

	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LibraryActivity.libraryOnCreate(this);
	}

	/**
	 * Static, so any Activity, including ones that do not extend this class, can apply the same
	 * window setup.
	 */
	public static void libraryOnCreate(Activity activity) {
		// Use an opaque 32-bit window format.
		activity.getWindow().setFormat(PixelFormat.RGBX_8888);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		configureActionBar();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);

		configureActionBar();
	}

	/**
	 * Depends on the layout set by setContentView holding the title, home and search views; it
	 * reruns after each title change so the bar text follows getTitle().
	 */
	public void configureActionBar() {

		TextView actionBarTitle = Views.requireView(this, R.id.custom_action_bar_view_title);
		actionBarTitle.setText(getTitle());
		mActionbarHomeButton = Views.requireView(this, R.id.custom_action_bar_view_home_button);
		mActionbarSearchButton = Views.requireView(this, R.id.custom_action_bar_view_search_button);

		mActionbarHomeButton.setOnClickListener(mButtonListener);
		mActionbarSearchButton.setOnClickListener(mButtonListener);
	}

	public void view_action_search(View view) {
		onSearchRequested();
	}

	public void view_action_home(View view) {
		libraryViewActionHome(this);
	}

	/**
	 * Does nothing when the requester's class is exactly MainActivity (a subclass still
	 * navigates); otherwise FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing
	 * MainActivity in the task.
	 */
	public static void libraryViewActionHome(Activity homeRequester) {
		if (!homeRequester.getClass().equals(MainActivity.class)) {
			Intent intent = new Intent(homeRequester, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			homeRequester.startActivity(intent);
		}
	}

	private Button mActionbarHomeButton;

	private ImageButton mActionbarSearchButton;

	/**
	 * Matches by identity against the buttons last fetched in configureActionBar; clicks from any
	 * other view are ignored.
	 */
	private final View.OnClickListener mButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mActionbarHomeButton) {
				view_action_home(v);
			} else if (v == mActionbarSearchButton) {
				view_action_search(v);
			}
		}
	};

	/**
	 * Looked up on first use and cached, so the layout must already be set when progress is first
	 * shown or hidden.
	 */
	private ProgressBar getProgressBar() {
		if (mProgressBar == null) {
			mProgressBar = Views.requireView(this, R.id.custom_action_bar_progress_bar);
		}
		return mProgressBar;
	}

	public void showIndeterminateProgressBar() {
		getProgressBar().setVisibility(View.VISIBLE);
	}

	public void hideIndeterminateProgressBar() {
		getProgressBar().setVisibility(View.INVISIBLE);
	}

	public static interface ActivityLifecycleListener {
		public void onDestroy(Activity activity);

		public void onPause(Activity activity);

		public void onResume(Activity activity);
	}

	/**
	 * A hash set, so adding the same listener twice keeps one entry and addLifecycleListener
	 * returns false; notification order is unspecified.
	 */
	private final Set<ActivityLifecycleListener> mLifecycleListeners = Sets.newHashSet();

	public boolean addLifecycleListener(ActivityLifecycleListener l) {
		return mLifecycleListeners.add(l);
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (ActivityLifecycleListener l : mLifecycleListeners) {
			l.onPause(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (ActivityLifecycleListener l : mLifecycleListeners) {
			l.onResume(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (ActivityLifecycleListener l : mLifecycleListeners) {
			l.onDestroy(this);
		}
	}

}
