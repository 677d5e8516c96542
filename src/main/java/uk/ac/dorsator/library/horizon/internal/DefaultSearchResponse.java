/*
 * Holds one page of search results together with paging figures: total hits, page size, page
 * number and the one-based, inclusive range of result positions the page covers. The constructor
 * checks that these figures agree with the list before storing them, and nothing changes
 * afterwards. equals and hashCode compare all six fields.
 */
package uk.ac.dorsator.library.horizon.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;

import uk.ac.dorsator.library.horizon.SearchResponse;
import uk.ac.dorsator.library.horizon.SearchResult;

/**
 * Implementation of {@link SearchResponse}.
 */
class DefaultSearchResponse implements SearchResponse {

    /**
     * Declared as ImmutableList, so the results cannot be altered through getSearchResults.
     */
    private final ImmutableList<SearchResult> mResults;
    private final int mHitCount;
    private final int mResultsPerPage;
    private final int mPageIndex;
    private final int mResultsIndexStart;
    private final int mResultsIndexEnd;

    /**
     * A hitCount of zero waives the positivity checks on the other four numbers; they may then
     * hold any value as long as the list is empty.
     */
    public DefaultSearchResponse(final int hitCount,
                                 final int resultsPerPage,
                                 final int pageIndex,
                                 final int resultsIndexStart,
                                 final int resultsIndexEnd,
                                 final ImmutableList<SearchResult> searchResults) {
        // A null list fails here with NullPointerException before any other check.
        checkNotNull(searchResults);
        checkArgument(hitCount >= 0, "hitCount");
        checkArgument(hitCount == 0 || resultsPerPage >= 1, "resultsPerPage");
        checkArgument(hitCount == 0 || pageIndex >= 1, "pageIndex");
        // Start and end are one-based and inclusive, as the size check below shows.
        checkArgument(hitCount == 0 || resultsIndexStart >= 1, "resultsIndexStart");
        checkArgument(hitCount == 0 || resultsIndexEnd >= 1, "resultsIndexEnd");
        // Example: start 11 and end 20 require exactly 20 - (11 - 1) = 10 results, and a list of 9
        // fails with IllegalArgumentException. With a positive hitCount, an empty list passes only
        // when end is one less than start; with hitCount zero, a non-empty list must still match
        // the range.
        checkArgument((hitCount == 0 && searchResults.isEmpty())
                      || searchResults.size() == resultsIndexEnd - (resultsIndexStart - 1),
                      "start and end indexes do not match the number of results list given.");

        mResults = searchResults;
        mHitCount = hitCount;
        mResultsPerPage = resultsPerPage;
        mPageIndex = pageIndex;
        mResultsIndexStart = resultsIndexStart;
        mResultsIndexEnd = resultsIndexEnd;
    }

    @Override
    public int getHitCount() {
        return mHitCount;
    }

    public int getResultsPerPage() {
        return mResultsPerPage;
    }

    @Override
    public int getPageIndex() {
        return mPageIndex;
    }

    public int getResultIndexStart() {
        return mResultsIndexStart;
    }

    public int getResultIndexEnd() {
        return mResultsIndexEnd;
    }

    @Override
    public ImmutableList<SearchResult> getSearchResults() {
        return mResults;
    }

    @Override
    public String toString() {
        return "DefaultSearchResponse [getHitCount()=" + getHitCount()
                + ", getResultsPerPage()=" + getResultsPerPage()
                + ", getPageIndex()=" + getPageIndex()
                + ", getResultIndexStart()=" + getResultIndexStart()
                + ", getResultIndexEnd()=" + getResultIndexEnd()
                + ", getSearchResults()=" + getSearchResults() + "]";
    }

    /**
     * Uses the same six fields as equals, so equal responses hash equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mHitCount;
        result = prime * result + mPageIndex;
        result = prime * result + ((mResults == null) ? 0 : mResults.hashCode());
        result = prime * result + mResultsIndexEnd;
        result = prime * result + mResultsIndexStart;
        result = prime * result + mResultsPerPage;
        return result;
    }

    /**
     * Compares the int fields first and the results list element by element.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        DefaultSearchResponse other = (DefaultSearchResponse) obj;
        if (mHitCount != other.mHitCount) {
            return false;
        } else if (mPageIndex != other.mPageIndex) {
            return false;
        }
        if (mResults == null) {
            if (other.mResults != null) {
                return false;
            }
        } else if (!mResults.equals(other.mResults)) {
            return false;
        }
        if (mResultsIndexEnd != other.mResultsIndexEnd) {
            return false;
        } else if (mResultsIndexStart != other.mResultsIndexStart) {
            return false;
        } else if (mResultsPerPage != other.mResultsPerPage) {
            return false;
        }
        return true;
    }
}
