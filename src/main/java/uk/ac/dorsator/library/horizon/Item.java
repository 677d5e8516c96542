package uk.ac.dorsator.library.horizon;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;

/**
 * Catalogue record returned by getItem, holding bibliographic text plus one entry per physical
 * instance.
 */
public interface Item {
	public String getTitle();
	public String getDescription();
	public ImmutableList<String> getEdition();
	public String getSeries();
	public String getPublisher();
	public String getPublishDate();
	/** International Standard Book Number.
	 * <p>Used to uniquely identify the book.
	 */
	public String getISBN();
	/**
	 * A sorted set, so authors come back in natural String order and duplicates appear once.
	 */
	public ImmutableSortedSet<String> getAuthors();
	/** Additional information related to the associated collection record.
	 */
	public ImmutableList<String> getNotes();	
	
	public ImmutableList<ItemInstance> getInstances();
	
	/** An instance of the book. Only useful for non-periodicals.
	 */
	public interface ItemInstance {
		public String getLocation();
		public String getCollection();
		/** Number from the <a href="http://en.wikipedia.org/wiki/Dewey_Decimal_Classification">Dewey Decimal Classification system</a> 
		 * used to query the book in the stacks.
		 */
		public String getClassDeweyCode();
		public String getAvailability();
		/**
		 * Unparsed text here, unlike Loan.getDueDate, which is a LocalDate.
		 */
		public String getDueDate();
	}
}
