package uk.ac.dorsator.library.android.search;

/**
 * Thrown when a search request can't be carried out from the stored request data.
 */
public class SearchException extends Exception {

	private static final long serialVersionUID = 1L;

	public SearchException(String message) {
		super(message);
	}
}
