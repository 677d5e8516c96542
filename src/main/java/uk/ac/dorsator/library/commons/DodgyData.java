package uk.ac.dorsator.library.commons;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Iterables;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for cleaning data from dodgy sources.
 */
public final class DodgyData {


    /**
     * Same as fixBackwardsAuthorName, wrapped as a Guava Function for lazy transforms.
     */
    public static final Function<String, String> FIX_NAME = new Function<String, String>() {

        @Override public String apply(String input) {
            return fixBackwardsAuthorName(input);
        }
    };

    private static final Function<String, String> TRIM = new Function<String, String>() {
        @Override public String apply(String input) {
            return input.trim();
        }
    };

    /**
     * Applied after trimming or fixing, so whitespace-only input is already empty by then.
     */
    private static final Predicate<String> NOT_EMPTY = new Predicate<String>() {

        @Override public boolean apply(String input) {
            return input.length() != 0;
        }
    };

    /**
     * The reluctant .*? at both ends let matches() find the first ISBN-like run anywhere in the
     * value. At each start position 13 digits are tried before 12+X, 10 and 9+X. So "isbn
     * 0306406152 (pbk)" gives "0306406152". Digits must be contiguous, so a hyphenated ISBN gives
     * "". '.' stops at line terminators, so multi-line input never matches.
     */
    private static final Pattern ISBN_PATTERN =
            Pattern.compile(
                    ".*?" +
                            "(" +
                                "[0-9]{13}" + //  13-digit ISBNs
                              "|" +
                                "(" +
                                    "[0-9]{12}[xX]" +
                                  "|" +
                                    "[0-9]{10}" + // The old 10-digit ISBNs
                                  "|" +
                                    "[0-9]{9}[xX]" +
                                ")" +
                            ")" +
                    ".*?");


    /**
     * Group 1 runs through the second "~!" and group 2 is the trailing item number. For example,
     * "full=1004~!386~!2" gives "2".
     */
    private static final Pattern LINK_ID_PATTERN =
            Pattern.compile("(full=[0-9]+~![0-9]+~!)([0-9]+)");

    public static String defaultString(String s) {
        return defaultString(s, "");
    }

    public static String defaultString(String s, String def4ult) {
        return (s == null ? def4ult : s);
    }

    /**
     * Null gives null. Only leading and trailing non-letters and non-digits go; inner ones stay.
     * For example, "(Smith)." gives "Smith", and "..." gives "".
     */
    public static String trimNonAlphaNumeric(String s) {
        if (s != null) {
            int startIndex = -1;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (Character.isLetter(c) || Character.isDigit(c)) {
                    startIndex = i;
                    break;
                }
            }
            if (startIndex == -1) {
                return ""; // the string contained only non-alphanum chars.
            }

            int endIndex = -1;
            for (int i = s.length() - 1; i >= 0; i--) {
                char c = s.charAt(i);
                if (Character.isLetter(c) || Character.isDigit(c)) {
                    endIndex = i;
                    break;
                }
            }

            return s.substring(startIndex, endIndex + 1);
        }
        return null;
    }

    /**
     * Extracts the first occurrence of 4 consecutive digits, must be 0-9, there cannot even be a
     * space in between them. Returns an empty string if there is no such occurrence.
     */
    public static String extractFirst4Digits(String s) {
        // startIndex -1 means not inside a digit run, and any non-digit resets it. "c1998." gives
        // "1998", while "12 345" gives "". Null input throws.
        int startIndex = -1, count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                if (startIndex == -1) {
                    startIndex = i;
                    count = 1;
                } else if (++count == 4) {
                    return s.substring(startIndex, i + 1);
                }
            } else {
                startIndex = -1;
            }
        }
        return "";
    }

    /**
     * Extracts a name from a string representing one of the following patterns:
     * lastname, firstname(s) (M.)|(M(M(M)).)
     * lastname, firstname
     * firstname(s) lastname
     * firstname
     * <p/>
     * The first name is trimmed to remove dodgy characters if the pattern
     * lastname, firstname(s) (M.) or lastname, firstname(s) (M(M(M)).) is not detected.
     */
    public static String fixBackwardsAuthorName(String name) {
        // With no comma the whole value is only trimmed, e.g. "John Smith." gives "John Smith".
        int comma1 = name.indexOf(',');
        if (comma1 == -1) {
            return trimNonAlphaNumeric(name);
        }

        String surname = trimNonAlphaNumeric(name.substring(0, comma1));

        // Anything after a second comma is dropped, e.g. "Smith, John, 1950-" gives "John Smith".
        int comma2 = name.indexOf(',', comma1 + 1);
        if (comma2 == -1) {
            comma2 = name.length();
        }

        String firstname = name.substring(comma1 + 1, comma2).trim();
        // A trailing " X." keeps its full stop, so "Smith, John A." gives "John A. Smith" rather
        // than "John A Smith". The length guard keeps charAt(length - 3) in range. A bare "A." is
        // trimmed to "A".
        if (firstname.length() > 2
                && firstname.charAt(firstname.length() - 3) == ' '
                && Character.isLetter(firstname.charAt(firstname.length() - 2))
                && firstname.charAt(firstname.length() - 1) == '.') {
            // ends in 'X.' where X is a letter must have been middle initial(s).
        } else {
            firstname = trimNonAlphaNumeric(firstname);
        }
        // If either part is empty the other is returned alone. Both empty gives "".
        return (firstname.length() > 0 && surname.length() > 0
                ? firstname + " " + surname
                : (firstname.length() > 0 ? firstname : surname));
    }

    /**
     * Names are fixed and empties dropped, then sorted and deduplicated, so input order and
     * repeats are lost.
     */
    public static ImmutableSortedSet<String> fixAuthors(Iterable<String> bareAuthors) {
        return ImmutableSortedSet.copyOf(
                Iterables.filter(
                        Iterables.transform(bareAuthors, FIX_NAME),
                        NOT_EMPTY)
        );
    }

    /**
     * Returns a lazy view. Trimming reruns on every iteration and follows changes to the source.
     */
    public static Iterable<String> trimAndRemoveEmptyStrings(Iterable<String> strings) {
        return Iterables.filter(Iterables.transform(strings, TRIM), NOT_EMPTY);
    }

    /**
     * Is intended to extract the ISBN from any Horizon ISBN value. Some of which are full of
     * spaces and other junk.
     *
     * @param isbn a dodgy isbn value
     * @return an empty string or the first ISBN-like sequence found in the value
     */
    public static String extractISBN(String isbn) {
        Matcher matcher = ISBN_PATTERN.matcher(isbn);
        return (matcher.matches() ? matcher.group(1) : "");
    }


    /**
     * Cleans a link id.
     *
     * Decodes the link (if necessary) and then makes sure that the item portion of the id
     * always has the suffix '0'. E.g. full=1004~!386~!2 becomes full=1004~!386~!0.
     *
     * @param linkID
     *        A valid item link id
     * @return
     *        The cleaned link id
     */
    public static String cleanLinkId(String linkID) {
        // Decoded first, since an encoded '~' or '=' would not match the link id pattern.
        return canonicaliseItemLinkId(ensureLinkDecoded(linkID));
    }

    public static String canonicaliseItemLinkId(String linkId) {
        Matcher m = LINK_ID_PATTERN.matcher(linkId);
        // The whole string must match, otherwise it is returned unchanged. An item of "0" returns
        // the same string, and "00" becomes "0".
        return m.matches() ? (
                "0".equals(m.group(2)) ?
                        linkId :
                        m.group(1) + "0"
        ) : linkId;
    }


    public static String ensureLinkDecoded(String link) {
        String s;
        // just confirm the link is decoded
        if (link.contains("%")) {
            try {
                s = URLDecoder.decode(link, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Every JVM supports UTF-8, so this branch is not expected to run.
                throw new RuntimeException("This will never happen.", e);
            }
        } else {
            s = link;
        }
        return s;
    }

    private DodgyData() {
        throw new AssertionError();
    }
}
