package uk.ac.dorsator.library.horizon;

import com.google.common.collect.ImmutableList;

/** A users currently checked-out books.
 */
public interface AccountLoans {
	/** Get the books currently checked out.
	 * @return Immutable list of books currently checked out. 
	 */
	public ImmutableList<Loan> getBooks();
}
