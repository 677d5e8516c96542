/*
 * Immutable fine block built from a title, reason, due date and a whole number of pence. The pence
 * are converted once, at construction, into a pounds value with two decimal places. equals and
 * hashCode compare all four fields, so blocks with the same title, reason, date and amount are
 * equal.
 */
package uk.ac.dorsator.library.horizon.internal;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.joda.time.LocalDate;

import uk.ac.dorsator.library.horizon.AccountFines;

final class DefaultBlock implements AccountFines.Block {
	/**
	 * Divisor that turns pence into pounds.
	 */
	private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
	
	private final String mTitle;
	private final String mReason;
	private final LocalDate mDueDate;
	private final BigDecimal mFine;

	/**
	 * @param rawFine Fine amount at the source level of precision: pence. 
	 */
	public DefaultBlock(String title, String reason, LocalDate dueDate, int rawFine) {
		// Negative pence are refused with IllegalArgumentException before any field is set; a null
		// title, reason or due date then fails with NullPointerException.
		Preconditions.checkArgument(rawFine >= 0, "rawFine cannot be negative");
		mTitle = Preconditions.checkNotNull(title);
		mReason = Preconditions.checkNotNull(reason);
		mDueDate = Preconditions.checkNotNull(dueDate);
		// setScale(2) on a whole number only appends zeros, so HALF_UP never rounds; divide keeps
		// scale 2 because the divisor has scale 0. Example: 1250 becomes 1250.00 and then 12.50,
		// and 5 becomes 0.05.
		mFine = new BigDecimal(rawFine).setScale(2, RoundingMode.HALF_UP).divide(ONE_HUNDRED);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getReason() {
		return mReason;
	}

	public LocalDate getDueDate() {
		return mDueDate;
	}

	public BigDecimal getFineAmount() {
		return mFine;
	}

	@Override
	public String toString() {
		return "DefaultBlock [getTitle()=" + getTitle() + ", getReason()="
				+ getReason() + ", getDueDate()=" + getDueDate()
				+ ", getFineAmount()=" + getFineAmount() + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mDueDate == null) ? 0 : mDueDate.hashCode());
		result = prime * result + ((mFine == null) ? 0 : mFine.hashCode());
		result = prime * result + ((mReason == null) ? 0 : mReason.hashCode());
		result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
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
		DefaultBlock other = (DefaultBlock) obj;
		if (mDueDate == null) {
			if (other.mDueDate != null)
				return false;
		} else if (!mDueDate.equals(other.mDueDate))
			return false;
		// Every mFine has scale 2, so BigDecimal.equals, which also compares scale, matches equal
		// amounts here.
		if (mFine == null) {
			if (other.mFine != null)
				return false;
		} else if (!mFine.equals(other.mFine))
			return false;
		if (mReason == null) {
			if (other.mReason != null)
				return false;
		} else if (!mReason.equals(other.mReason))
			return false;
		if (mTitle == null) {
			if (other.mTitle != null)
				return false;
		} else if (!mTitle.equals(other.mTitle))
			return false;
		return true;
	}
}
