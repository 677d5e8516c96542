/*
 * Immutable value class for one copy of an item, holding five strings that are defaulted and
 * trimmed once in the constructor. hashCode is computed lazily and stored, and equals uses that
 * stored hash as a quick reject before it compares the fields.
 */
package uk.ac.dorsator.library.horizon.internal;

import uk.ac.dorsator.library.commons.DodgyData;
import uk.ac.dorsator.library.horizon.Item;

/**
 * Represents an item instance that belongs to an {@link Item}. Some items might have more than
 * one of these which could be in different collections, locations, available or not, etc.
 */
final class DefaultItemInstance implements Item.ItemInstance {

    /**
     * Zero means the hash has not yet been computed; a real hash of zero is simply recomputed on
     * each call.
     */
    private int mHashCode = 0;
    private final String mAvailability, mDueDate, mDeweyCode, mCollection, mLocation;

    /**
     * Location comes before collection in the parameter list, so callers must pass them in that
     * order. Each value is trimmed after defaulting, so " Main Library " is stored as "Main
     * Library".
     */
    public DefaultItemInstance(String availability, String dueDate, String deweyCode, String location,
                               String collection) {

        this.mAvailability = DodgyData.defaultString(availability).trim();
        this.mDueDate      = DodgyData.defaultString(dueDate).trim();
        this.mDeweyCode    = DodgyData.defaultString(deweyCode).trim();
        this.mCollection   = DodgyData.defaultString(collection).trim();
        this.mLocation     = DodgyData.defaultString(location).trim();
    }

    @Override
    public String getAvailability() {
        return this.mAvailability;
    }

    @Override
    public String getClassDeweyCode() {
        return this.mDeweyCode;
    }

    @Override
    public String getCollection() {
        return this.mCollection;
    }

    @Override
    public String getDueDate() {
        return this.mDueDate;
    }

    @Override
    public String getLocation() {
        return this.mLocation;
    }

    /**
     * Combines the five field hashes with multiplier 31 in the order availability, collection,
     * Dewey code, due date, location, treating a null field as 0.
     */
    @Override
    public int hashCode() {
        if(this.mHashCode != 0) {
            return this.mHashCode;
        }

        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAvailability == null) ? 0 : mAvailability.hashCode());
        result = prime * result + ((mCollection == null) ? 0 : mCollection.hashCode());
        result = prime * result + ((mDeweyCode == null) ? 0 : mDeweyCode.hashCode());
        result = prime * result + ((mDueDate == null) ? 0 : mDueDate.hashCode());
        result = prime * result + ((mLocation == null) ? 0 : mLocation.hashCode());
        // All fields are final, so the stored hash stays correct for the life of the object, and
        // later calls return it directly.
        this.mHashCode = result;

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // This check is valid because equal instances always get equal hashes from the same
        // fields. Objects with different hashes are rejected without comparing any strings.
        if (hashCode() != obj.hashCode())
            return false;
        DefaultItemInstance other = (DefaultItemInstance) obj;
        if (mAvailability == null) {
            if (other.mAvailability != null)
                return false;
        } else if (!mAvailability.equals(other.mAvailability))
            return false;
        if (mCollection == null) {
            if (other.mCollection != null)
                return false;
        } else if (!mCollection.equals(other.mCollection))
            return false;
        if (mDeweyCode == null) {
            if (other.mDeweyCode != null)
                return false;
        } else if (!mDeweyCode.equals(other.mDeweyCode))
            return false;
        if (mDueDate == null) {
            if (other.mDueDate != null)
                return false;
        } else if (!mDueDate.equals(other.mDueDate))
            return false;
        if (mLocation == null) {
            if (other.mLocation != null)
                return false;
        } else if (!mLocation.equals(other.mLocation))
            return false;
        return true;
    }
}
