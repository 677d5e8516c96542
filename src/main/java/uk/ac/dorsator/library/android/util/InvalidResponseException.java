package uk.ac.dorsator.library.android.util;

/**
 * Thrown when a server's response is not one that can be used.
 */
public class InvalidResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidResponseException(String message) {
        super(message);
    }
}
