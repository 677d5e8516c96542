package uk.ac.dorsator.library.horizon;

/** Exception representing a failure or constraint violation when using Horizon.
 */
public abstract class HorizonException extends Exception {
	/**
	 * Abstract with protected constructors, so only subclasses such as HorizonAuthException and
	 * HorizonResponseException are ever thrown.
	 */
	protected HorizonException() {
		super();
	}

	protected HorizonException(String message, Throwable cause) {
		super(message, cause);
	}

	protected HorizonException(String message) {
		super(message);
	}

	protected HorizonException(Throwable cause) {
		super(cause);
	}
}
