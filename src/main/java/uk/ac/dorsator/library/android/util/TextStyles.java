package uk.ac.dorsator.library.android.util;

import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

/**
 * Constants for accessing global instances of text styles in a source readable/auto-completable
 * scalable way.
 */
public final class TextStyles {
    /**
     * Throws, so even reflective instantiation fails.
     */
    private TextStyles() { throw new AssertionError(); }

    /**
     * Each constant is one shared object. Setting the same span twice on one Spannable moves it
     * rather than adding a second range.
     */
    public static final StyleSpan NORMAL      = new StyleSpan(Typeface.NORMAL);
    public static final StyleSpan BOLD        = new StyleSpan(Typeface.BOLD);
    public static final StyleSpan ITALIC      = new StyleSpan(Typeface.ITALIC);
    public static final StyleSpan BOLD_ITALIC = new StyleSpan(Typeface.BOLD_ITALIC);

    public static final UnderlineSpan UNDERLINE  = new UnderlineSpan();

}
