package uk.ac.dorsator.library.horizon;

import com.google.common.collect.ImmutableList;

/** Search options to narrow returned records.
 * <ol>
 * <li>{@link #GENERAL_KEYWORD}</li>
 * <li>{@link #TITLE_KEYWORD}</li> 
 * <li>{@link #AUTHOR_KEYWORD}</li>
 * <li>{@link #ISBN}</li>
 * </ol>
 */
public enum SearchNarrowing {
	/**
	 * Declaration order also fixes VALUES order and ordinal(). ISBN's code has no leading dot,
	 * unlike the keyword codes.
	 */
	GENERAL_KEYWORD(".GW"),
	TITLE_KEYWORD(".TW"),
	AUTHOR_KEYWORD(".AU"),
	ISBN("ISBN");

	/** Immutable list of all narrowing values. Iteration order is the declaration order.
	 */
	public static final ImmutableList<SearchNarrowing> VALUES = ImmutableList.copyOf(values());
	
	private final String mShortcutCode;
	
	private SearchNarrowing(String shortcutCode) {
		mShortcutCode = shortcutCode;
	}

	/**
	 * Fixed per constant at declaration and never changes.
	 */
	public String getShortcutCode() {
		return mShortcutCode;
	}
}
