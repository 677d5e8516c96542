/*
 * Caches the text views of one search-result list item so an adapter can find them once and reuse
 * them through the view's tag. The thumbnail view and the default cover are handed to
 * AbstractViewTag.
 */
package uk.ac.dorsator.library.android.search;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Preconditions;

import uk.ac.dorsator.library.android.R;
import uk.ac.dorsator.library.android.Views;
import uk.ac.dorsator.library.android.util.AbstractViewTag;

public class SearchItemViewTag extends AbstractViewTag {

	public final TextView titleView;
	public final TextView authorView;
	public final TextView deweyView;
	public final TextView publisherDateView;

	/**
	 * Throws NullPointerException if no tag was set, and ClassCastException if the tag is of
	 * another type.
	 */
	public static SearchItemViewTag get(View view) {
		return (SearchItemViewTag) Preconditions.checkNotNull(view.getTag());
	}

	public SearchItemViewTag(Drawable defaultBookCover, View view) {
		super(defaultBookCover, Views.requireView(view, R.id.thumbnail));

		titleView = Views.requireView(view, R.id.title);
		authorView = Views.requireView(view, R.id.authors);
		deweyView = Views.requireView(view, R.id.dewey_code);
		publisherDateView = Views.requireView(view, R.id.publisher_and_date);
	}
}
