package uk.ac.dorsator.library.android.util;

/**
 * Thrown when data is not in the format it is expected to be in.
 */
public class DataFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataFormatException(String message) {
        super(message);
    }

    public DataFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
