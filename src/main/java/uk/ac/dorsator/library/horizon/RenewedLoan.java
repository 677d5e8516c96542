package uk.ac.dorsator.library.horizon;

/**
 * Element of getRenewedBooks. A null getRenewError means this loan renewed without error.
 */
public interface RenewedLoan extends Loan {
	/** Get any error encountered renewing this loan.
	 * @return Error message or <tt>null</tt> if there was no error.
	 */
	public String getRenewError();
}
