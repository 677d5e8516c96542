package uk.ac.dorsator.library.android.util;

import java.util.List;

/**
 * Enum related utilities
 */
public class Enums {

    private Enums() {}


    /**
     * Returns the enum constant at the position specified by the given ordinal. If the ordinal is
     * not between 0 and values.size()-1 then defaultValue is returned.
     */
    public static <E extends Enum<E>> E get(int ordinal, List<E> values, E defaultValue) {
        // Out-of-range ordinals, e.g. -1 or values.size(), give defaultValue instead of throwing.
        return (ordinal >= 0 && ordinal < values.size() ? values.get(ordinal) : defaultValue);
    }
}
