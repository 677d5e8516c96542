package uk.ac.dorsator.library.horizon;

import com.google.common.collect.ImmutableList;

/**
 * Result of renewByHoldingKeys. It keeps getBooks and adds getRenewedBooks.
 */
public interface RenewedAccountLoans extends AccountLoans {
	/** Get loans that were renewed.
	 * @return List of renewed loans.
	 */
	public ImmutableList<RenewedLoan> getRenewedBooks();
}
