/*
 * Getters for one page of search results, its index and the total hit count.
 */
package uk.ac.dorsator.library.horizon;

import com.google.common.collect.ImmutableList;

public interface SearchResponse {
	public int getHitCount();
	public int getPageIndex();
	public ImmutableList<SearchResult> getSearchResults();
}
