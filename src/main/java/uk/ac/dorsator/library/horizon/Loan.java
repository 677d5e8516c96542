package uk.ac.dorsator.library.horizon;

import com.google.common.collect.ImmutableSortedSet;

import org.joda.time.LocalDate;

/** Details of a book checked-out by a user.
 */
public interface Loan {
	public String getDeweyDecimalCode();
	/**
	 * A parsed date, unlike getPublicationDate, which stays preformatted text.
	 */
	public LocalDate getDueDate();
	public String getId();
	public String getHoldingKey();
	public String getName();
	public LocalDate getCheckoutDate();
	public int getRenewalCount();
	/** Get the record's publisher.
	 * @return Publisher or <tt>null</tt> if the system couldn't provide one.
	 */
	public String getPublisher();
	/** Get the installment publish date.
	 * @return The formatted date or <tt>null</tt> if the system couldn't provide one.
	 */
	public String getPublicationDate();
	/**
	 * A sorted set, so source author order is lost and duplicates collapse.
	 */
	public ImmutableSortedSet<String> getAuthors(); 
}
