/*
 * Checked exception for a Horizon response that cannot be used, such as one whose count fields
 * fail to parse as integers.
 */
package uk.ac.dorsator.library.horizon;

/** Thrown when a response from Horizon is invalid. 
 */
public class HorizonResponseException extends HorizonException {
	public HorizonResponseException() {
		super();
	}

	public HorizonResponseException(String message, Throwable cause) {
		super(message, cause);
	}

	public HorizonResponseException(String message) {
		super(message);
	}

	public HorizonResponseException(Throwable cause) {
		super(cause);
	}
}
