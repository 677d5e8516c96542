/*
 * Makes a layout container act as a Checkable by forwarding isChecked, setChecked and toggle to
 * one descendant view chosen by id. The id comes from the styled XML attributes, or later from
 * setCheckableId. The descendant is looked up on the first Checkable call and cached until the id
 * changes.
 */
package uk.ac.dorsator.library.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import io.h4l.huddersfield.library.R;

import uk.ac.dorsator.library.android.Views;

/**
 * Delegates all {@link Checkable} calls to the descendant view with the configured checkable id.
 */
public class CheckableDelegator extends FrameLayout implements Checkable {

    private Checkable mDelegatedCheckable;
    private int mCheckableId;


    public CheckableDelegator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CheckableDelegator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                                                           R.styleable.CheckableDelegator);
        // Index 0 is the only attribute read from the styleable, and 0 is the fallback when the
        // attribute is absent.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        setCheckableId(resId);
    }

    public void setCheckableId(int resid) {
        mCheckableId = resid;
        // Dropping the cached delegate makes the next Checkable call look up the view for the new
        // id.
        mDelegatedCheckable = null;
    }

    private Checkable getDelegate() {
        // The lookup waits for the first Checkable call, so the child with that id only has to
        // exist by then.
        if (mDelegatedCheckable == null) {
            View v = Views.requireView(this, mCheckableId);
            // Delegating to this view would make each Checkable call call itself without end, so
            // it is rejected.
            if (v == this) {
                throw new RuntimeException("Delegated view was this.");
            }
            if (!(v instanceof Checkable)) {
                throw new IllegalArgumentException("Provided resource id's view was not an " +
                                                   "instance of Checkable.");
            }
            mDelegatedCheckable = (Checkable) v;
        }
        return mDelegatedCheckable;
    }


    @Override
    public boolean isChecked() {
        return getDelegate().isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        getDelegate().setChecked(checked);
    }

    @Override
    public void toggle() {
        getDelegate().toggle();
    }
}
