/*
 * Immutable value class for a catalogue item. The constructor runs every raw field from the
 * response through DodgyData helpers once, and the getters then return the stored results
 * unchanged. equals and hashCode both cover all ten fields, including the list of
 * DefaultItemInstance objects, so two items are equal only when their cleaned values and their
 * instances all match.
 */
package uk.ac.dorsator.library.horizon.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Iterables;

import uk.ac.dorsator.library.commons.DodgyData;
import uk.ac.dorsator.library.horizon.Item;

/**
 * Represents an item in the library
 */
final class DefaultItem implements Item {

    private int mHashCode = 0;
    /**
     * Authors are kept in a sorted set, so they come back in natural string order after cleaning
     * rather than in response order. Names that become identical after cleaning are kept once.
     */
    private final ImmutableSortedSet<String> mAuthors;
    private final ImmutableList<String> mEdition;
    private final ImmutableList<DefaultItemInstance> mInstances;
    private final ImmutableList<String> mNotes;
    private final String mDescription, mISBN, mPublisher, mSeries, mTitle, mPublishDate;

    /**
     * Every plain string argument goes through defaultString before any other cleanup. Edition and
     * notes are rebuilt as new immutable lists after trimming and dropping empty entries, while
     * the instances list is kept as given and must not be null.
     */
    public DefaultItem(ImmutableList<String> authors,
                       String description,
                       ImmutableList<String> edition,
                       String ISBN,
                       ImmutableList<DefaultItemInstance> instances,
                       ImmutableList<String> notes,
                       String publisher,
                       String series,
                       String title,
                       String publishDate)
    {
        // Clean up the DODGY data from the Horizon response.
        this.mAuthors = ImmutableSortedSet.copyOf(Iterables.transform(authors, DodgyData.FIX_NAME));
        this.mEdition = ImmutableList.copyOf(DodgyData.trimAndRemoveEmptyStrings(edition));
        // checkNotNull throws NullPointerException for a null list and otherwise returns the same
        // list, which is stored without copying or cleaning its elements.
        this.mInstances = Preconditions.checkNotNull(instances);
        this.mNotes = ImmutableList.copyOf(DodgyData.trimAndRemoveEmptyStrings(notes));
        // The description is only defaulted, not trimmed, unlike the publisher, series and title
        // below.
        this.mDescription = DodgyData.defaultString(description);
        // The stored ISBN holds only what extractISBN takes from the defaulted text, not the raw
        // value.
        this.mISBN = DodgyData.extractISBN(DodgyData.defaultString(ISBN));
        this.mPublisher = DodgyData.trimNonAlphaNumeric(DodgyData.defaultString(publisher));
        this.mSeries = DodgyData.trimNonAlphaNumeric(DodgyData.defaultString(series));
        this.mTitle = DodgyData.trimNonAlphaNumeric(DodgyData.defaultString(title));
        // only the first four digits (the year) are kept
        this.mPublishDate = DodgyData.extractFirst4Digits(DodgyData.defaultString(publishDate));
    }
    

    @Override
    public ImmutableSortedSet<String> getAuthors() {
        return this.mAuthors;
    }

    @Override
    public String getDescription() {
        return this.mDescription;
    }


    @Override
    public ImmutableList<String> getEdition() {
        return this.mEdition;
    }

    @Override
    public String getISBN() {
        return this.mISBN;
    }


    /**
     * The stored list of DefaultItemInstance is returned through a raw cast as a list of the
     * ItemInstance interface; the elements are the same objects.
     */
    @Override
    public ImmutableList<ItemInstance> getInstances() {
        return (ImmutableList) this.mInstances;
    }

    @Override
    public ImmutableList<String> getNotes() {
        return this.mNotes;
    }

    @Override
    public String getPublisher() {
        return this.mPublisher;
    }

    @Override
    public String getSeries() {
        return this.mSeries;
    }

    @Override
    public String getTitle() {
        return this.mTitle;
    }

    @Override
    public String getPublishDate() {
        return this.mPublishDate;
    }

    /**
     * Folds the ten field hashes with multiplier 31 in a fixed order, treating a null field as 0.
     * With an authors hash A and a description hash D, the first two steps give 31 × (31 + A) + D.
     */
    @Override
    public int hashCode() {
        if(this.mHashCode != 0) {
            return this.mHashCode;
        }

        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAuthors == null) ? 0 : mAuthors.hashCode());
        result = prime * result + ((mDescription == null) ? 0 : mDescription.hashCode());
        result = prime * result + ((mEdition == null) ? 0 : mEdition.hashCode());
        result = prime * result + ((mISBN == null) ? 0 : mISBN.hashCode());
        result = prime * result + ((mInstances == null) ? 0 : mInstances.hashCode());
        result = prime * result + ((mNotes == null) ? 0 : mNotes.hashCode());
        result = prime * result + ((mPublishDate == null) ? 0 : mPublishDate.hashCode());
        result = prime * result + ((mPublisher == null) ? 0 : mPublisher.hashCode());
        result = prime * result + ((mSeries == null) ? 0 : mSeries.hashCode());
        result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
        return result;
    }

    /**
     * The getClass comparison rejects any other type. Each field is then compared with null-aware
     * equality in the same order as hashCode, stopping at the first difference.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DefaultItem other = (DefaultItem) obj;
        if (mAuthors == null) {
            if (other.mAuthors != null)
                return false;
        } else if (!mAuthors.equals(other.mAuthors))
            return false;
        if (mDescription == null) {
            if (other.mDescription != null)
                return false;
        } else if (!mDescription.equals(other.mDescription))
            return false;
        if (mEdition == null) {
            if (other.mEdition != null)
                return false;
        } else if (!mEdition.equals(other.mEdition))
            return false;
        if (mISBN == null) {
            if (other.mISBN != null)
                return false;
        } else if (!mISBN.equals(other.mISBN))
            return false;
        if (mInstances == null) {
            if (other.mInstances != null)
                return false;
        } else if (!mInstances.equals(other.mInstances))
            return false;
        if (mNotes == null) {
            if (other.mNotes != null)
                return false;
        } else if (!mNotes.equals(other.mNotes))
            return false;
        if (mPublishDate == null) {
            if (other.mPublishDate != null)
                return false;
        } else if (!mPublishDate.equals(other.mPublishDate))
            return false;
        if (mPublisher == null) {
            if (other.mPublisher != null)
                return false;
        } else if (!mPublisher.equals(other.mPublisher))
            return false;
        if (mSeries == null) {
            if (other.mSeries != null)
                return false;
        } else if (!mSeries.equals(other.mSeries))
            return false;
        if (mTitle == null) {
            if (other.mTitle != null)
                return false;
        } else if (!mTitle.equals(other.mTitle))
            return false;
        return true;
    }
}
