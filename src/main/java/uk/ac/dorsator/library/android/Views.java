/*
 * Static helpers that look up views which must exist, throwing at once instead of returning null,
 * plus one helper that inflates a layout and adds it to a parent. The returned type is an
 * unchecked cast, so a view of the wrong class fails with a ClassCastException where the caller
 * uses the result.
 */
package uk.ac.dorsator.library.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;

public final class Views {
	/**
	 * Throwing stops creation even through reflection, so the class only serves as a holder for
	 * static methods.
	 */
	private Views() {
		throw new AssertionError();
	}

	public static <T extends View> T requireView(Activity activity, int viewId) {
		// A missing id fails with a NullPointerException whose message does not include the id,
		// unlike the View overload below.
		return Preconditions.checkNotNull((T) activity.findViewById(viewId), "view not found");
	}

	public static <T extends View> T requireView(View parent, int viewId) {
		T view = (T) parent.findViewById(viewId);
		if (view == null) {
			throw new IllegalStateException("view not found with id: " + viewId);
		}
		return view;
	}

	public static <T extends View> T inflateAndAttach(int layout,
			ViewGroup parent, LayoutInflater inflator) {
		// Inflating without attaching and then adding the view returns the inflated root itself;
		// inflating with attach set to true would return the parent instead.
		View view = inflator.inflate(layout, parent, false);
		parent.addView(view);
		return (T) view;
	}

}
