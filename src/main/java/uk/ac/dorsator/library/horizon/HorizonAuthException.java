/*
 * Checked exception for authentication or authorisation failures; each of its four constructors
 * passes its arguments straight to HorizonException.
 */
package uk.ac.dorsator.library.horizon;

/** Root for all authn/authz exceptions. 
 */
public class HorizonAuthException extends HorizonException {
	public HorizonAuthException() {
		super();
	}
	public HorizonAuthException(String message, Throwable cause) {
		super(message, cause);
	}
	public HorizonAuthException(String message) {
		super(message);
	}
	public HorizonAuthException(Throwable cause) {
		super(cause);
	}
}
