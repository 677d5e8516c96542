package uk.ac.dorsator.library.android;

import java.util.regex.Pattern;

/**
 * Handy ISBN-related utilities.
 */
public final class ISBN {

    /**
     * Allows only digits, X or x, hyphens and spaces, one or more of them. There is no length or
     * checksum check.
     */
    private static final Pattern APPROX_ISBN_PATTERN = Pattern.compile("(?:0|1|2|3|4|5|6|7|8|9|X|x|-|\\ )+");

    /**
     * Checks if a string might contain an ISBN. This is just a heuristic to check that the format
     * for the string looks approximately correct. It's not a thorough validation of the ISBN, it
     * might just be a random numeric string.
     */
    public static boolean mightBeISBN(String query) {
        // matches() requires the whole string to fit. An empty string returns false, and null
        // throws NullPointerException.
        return APPROX_ISBN_PATTERN.matcher(query).matches();
    }
}
