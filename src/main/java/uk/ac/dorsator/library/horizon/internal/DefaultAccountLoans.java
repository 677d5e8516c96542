/*
 * Parses an items-out XML node into an immutable loan summary. fromXml reads the total, lost and
 * overdue counts, a renewals-allowed flag and one DefaultLoan per itemout child, then passes them
 * to the constructor, which clamps negative counts and copies the list. The XPath expressions are
 * compiled once as static fields and are evaluated relative to whichever node is passed in. Each
 * instance caches its hash code after the first call.
 */
package uk.ac.dorsator.library.horizon.internal;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.ac.dorsator.library.commons.XPaths;
import uk.ac.dorsator.library.horizon.AccountLoans;
import uk.ac.dorsator.library.horizon.HorizonResponseException;
import uk.ac.dorsator.library.horizon.Loan;

/** A users currently checked-out books.
 */
class DefaultAccountLoans implements AccountLoans {	
	/**
	 * Selects nothing when the element is missing or holds any text other than exactly true, such
	 * as TRUE or yes.
	 */
	static final XPathExpression RENEWALS_ALLOWED = XPaths.compile("renewalsallowed[text()='true']");
	static final XPathExpression TOTAL_COUNT = XPaths.compile("totalcount/text()");
	static final XPathExpression TOTAL_OVERDUE = XPaths.compile("totaloverdue/text()");
	static final XPathExpression TOTAL_LOST = XPaths.compile("totallost/text()");
	static final XPathExpression BOOKS = XPaths.compile("itemout");


	private final ImmutableList<Loan> mBooks;
	private final int mCount, mLostCount, mOverdueCount;
	private final boolean mRenewalsAllowed;

	/**
	 * Zero means not yet computed, so a real hash of zero is recomputed on every call; concurrent
	 * callers just compute and store the same value.
	 */
	private int mCachedHash = 0;

	/** Negative counts are clamped to zero.
	 */
	DefaultAccountLoans(int count, int lostCount, int overdueCount, boolean renewalsAllowed, List<DefaultLoan> books) {
		if (books == null) {
			throw new NullPointerException("books was null");
		}

		// Clamping example: a count of -3 is stored as 0, while 5 stays 5.
		mCount = Math.max(count, 0);
		mLostCount = Math.max(lostCount, 0);
		mOverdueCount = Math.max(overdueCount, 0);
		mRenewalsAllowed = renewalsAllowed;
		// Widens List<DefaultLoan> to ImmutableList<Loan>; copyOf rejects any null element.
		mBooks = ImmutableList.<Loan>copyOf(books);
	}

	static DefaultAccountLoans fromXml(Node itemsOut) throws XPathExpressionException, HorizonResponseException {
		ImmutableList.Builder<DefaultLoan> builder = ImmutableList.builder();
		int count, lostCount, overdueCount;
		boolean renewalsAllowed;
		try {
			// A missing or non-numeric value makes parseInt throw NumberFormatException, which is
			// converted below.
			count = Integer.parseInt(TOTAL_COUNT.evaluate(itemsOut));
			lostCount = Integer.parseInt(TOTAL_LOST.evaluate(itemsOut));
			overdueCount = Integer.parseInt(TOTAL_OVERDUE.evaluate(itemsOut));
			renewalsAllowed = XPaths.evalBool(RENEWALS_ALLOWED, itemsOut);
			// Each itemout child becomes one DefaultLoan in document order; an
			// XPathExpressionException from any evaluation reaches the caller unwrapped.
			final NodeList bookNodes = XPaths.evalNodeList(BOOKS, itemsOut);
			for (int i = 0; i < bookNodes.getLength(); i++) {
				builder.add(new DefaultLoan(bookNodes.item(i)));
			}
		} catch (NumberFormatException e) {
			// Only integer parse failures are wrapped here; negative numbers parse fine and are
			// clamped later by the constructor.
			throw new HorizonResponseException("Invalid integer in response document.",e);
		}

		return new DefaultAccountLoans(count, lostCount, overdueCount, renewalsAllowed, builder.build());
	}

	@Override
	public ImmutableList<Loan> getBooks() {
		return mBooks;
	}
	/**
	 * @return the count
	 */
	public int getCount() {
		return mCount;
	}
	/**
	 * @return the lostCount
	 */
	public int getLostCount() {
		return mLostCount;
	}
	/**
	 * @return the overdueCount
	 */
	public int getOverdueCount() {
		return mOverdueCount;
	}
	/**
	 * @return the renewalsAllowed
	 */
	public boolean renewalsAllowed() {
		return mRenewalsAllowed;
	}

	@Override
	public String toString() {
		return "AccountLoansImpl [getCount()=" + getCount()
				+ ", getLostCount()=" + getLostCount()
				+ ", getOverdueCount()=" + getOverdueCount()
				+ ", renewalsAllowed()=" + renewalsAllowed()
				+ ", getBooks()=(" + getBooks().size() + " items)]";
	}

	@Override
	public int hashCode() {
		if (mCachedHash != 0)
			return mCachedHash;
		int prime = 31;
		int result = 1;
		result = prime * result + ((mBooks == null) ? 0 : mBooks.hashCode());
		result = prime * result + mCount;
		result = prime * result + mLostCount;
		result = prime * result + mOverdueCount;
		// 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
		result = prime * result + (mRenewalsAllowed ? 1231 : 1237);
		mCachedHash = result;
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
		DefaultAccountLoans other = (DefaultAccountLoans) obj;
		if (mBooks == null) {
			if (other.mBooks != null)
				return false;
		} else if (!mBooks.equals(other.mBooks))
			return false;
		if (mCount != other.mCount)
			return false;
		if (mLostCount != other.mLostCount)
			return false;
		if (mOverdueCount != other.mOverdueCount)
			return false;
		if (mRenewalsAllowed != other.mRenewalsAllowed)
			return false;
		return true;
	}
}
