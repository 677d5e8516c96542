/*
 * Holds one search hit as an immutable value: title, link, publisher, publication date, Dewey code
 * and a sorted set of author names. The constructor rejects null arguments and normalises each
 * text field through DodgyData routines or trim, so getters return the cleaned values rather than
 * the raw input. Equality and hashing cover all six fields, while toString shows only the title
 * and authors.
 */
package uk.ac.dorsator.library.horizon.internal;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Iterables.transform;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;

import uk.ac.dorsator.library.commons.DodgyData;
import uk.ac.dorsator.library.horizon.SearchResult;

/**
 * Implementation of {@link SearchResult}.
 */
final class DefaultSearchResult implements SearchResult {
    private final String mTitle;
    private final String mLink;
    private final String mPublisher;
    private final String mPublishDate;
    private final String mDeweyCode;
    /**
     * Held in natural String order with no duplicates, so the order of the input author list is
     * not kept.
     */
    private final ImmutableSortedSet<String> mAuthors;

    /**
     * Creates a new {@code SearchResult} where the {@code title} and {@code publisher} are trimmed of
     * non-alphanumeric characters.
     *
     * @param title title.
     * @param authors author names.
     * @param deweyClassCode Dewey decimal classification code.
     * @param link contains the id of this search result.
     * @param publisher publisher name.
     * @param publishDate date published.
     *
     * @throws NullPointerException if any of the arguments are {@code null}.
     */
    public DefaultSearchResult(final String title,
                               final ImmutableList<String> authors,
                               final String deweyClassCode,
                               final String link,
                               final String publisher,
                               final String publishDate) {
        // Each checkNotNull has no message, so a null argument gives a NullPointerException that
        // does not name the parameter.
        mTitle = DodgyData.trimNonAlphaNumeric(checkNotNull(title));
        // Cleaned by the same DodgyData.cleanLinkId that a loan applies to its id.
        mLink = DodgyData.cleanLinkId(checkNotNull(link));
        mPublisher = DodgyData.trimNonAlphaNumeric(checkNotNull(publisher));
        // The stored date is whatever DodgyData.extractFirst4Digits returns for the raw text.
        mPublishDate = DodgyData.extractFirst4Digits(checkNotNull(publishDate));
        // Only the Dewey code uses String.trim, which strips leading and trailing characters at or
        // below the space character; title and publisher go through DodgyData.trimNonAlphaNumeric
        // instead.
        mDeweyCode = checkNotNull(deweyClassCode).trim();
        // authors is not passed to checkNotNull, but Iterables.transform rejects a null iterable
        // with NullPointerException. Each name goes through DodgyData.FIX_NAME, then
        // ImmutableSortedSet.copyOf sorts the names and keeps one copy of any that end up equal.
        // For example, "b", "a", "b", if left unchanged by FIX_NAME, become a, b.
        mAuthors = ImmutableSortedSet.copyOf(transform(authors, DodgyData.FIX_NAME));
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getDeweyClassCode() {
        return mDeweyCode;
    }

    @Override
    public String getLink() {
        return mLink;
    }

    @Override
    public String getPublisher() {
        return mPublisher;
    }

    @Override
    public ImmutableSortedSet<String> getAuthors() {
        return mAuthors;
    }

    @Override
    public String getDatePublished() {
        return mPublishDate;
    }

    /**
     * Joins the authors with ", " in their sorted order; title X with authors b and a prints
     * SearchResult(title: X, authors: a, b).
     */
    @Override
    public String toString() {
        return String.format("SearchResult(title: %s, authors: %s)",
                             mTitle,
                             Joiner.on(", ").join(mAuthors));
    }

    /**
     * Uses the same six fields as equals, so equal results hash equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAuthors == null) ? 0 : mAuthors.hashCode());
        result = prime * result + ((mDeweyCode == null) ? 0 : mDeweyCode.hashCode());
        result = prime * result + ((mLink == null) ? 0 : mLink.hashCode());
        result = prime * result + ((mPublishDate == null) ? 0 : mPublishDate.hashCode());
        result = prime * result + ((mPublisher == null) ? 0 : mPublisher.hashCode());
        result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
        return result;
    }

    /**
     * Because the class is final, the getClass test accepts only other DefaultSearchResult
     * instances; fields are then compared one by one, stopping at the first difference.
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
        DefaultSearchResult other = (DefaultSearchResult) obj;
        if (mAuthors == null) {
            if (other.mAuthors != null) {
                return false;
            }
        } else if (!mAuthors.equals(other.mAuthors)) {
            return false;
        }
        if (mDeweyCode == null) {
            if (other.mDeweyCode != null) {
                return false;
            }
        } else if (!mDeweyCode.equals(other.mDeweyCode)) {
            return false;
        }
        if (mLink == null) {
            if (other.mLink != null) {
                return false;
            }
        } else if (!mLink.equals(other.mLink)) {
            return false;
        }
        if (mPublishDate == null) {
            if (other.mPublishDate != null) {
                return false;
            }
        } else if (!mPublishDate.equals(other.mPublishDate)) {
            return false;
        }
        if (mPublisher == null) {
            if (other.mPublisher != null) {
                return false;
            }
        } else if (!mPublisher.equals(other.mPublisher)) {
            return false;
        }
        if (mTitle == null) {
            if (other.mTitle != null) {
                return false;
            }
        } else if (!mTitle.equals(other.mTitle)) {
            return false;
        }
        return true;
    }
}
