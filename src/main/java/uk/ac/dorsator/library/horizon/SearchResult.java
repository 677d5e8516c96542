/*
 * Getters describing a single catalogue search hit, with authors held as an immutable sorted set
 * and a link string.
 */
package uk.ac.dorsator.library.horizon;

import com.google.common.collect.ImmutableSortedSet;

public interface SearchResult {
	public String getTitle();
	public String getDatePublished();
	public String getDeweyClassCode();
	public ImmutableSortedSet<String> getAuthors();
	public String getPublisher();
	public String getLink();
}
