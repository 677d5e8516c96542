/*
 * Holds an account's loan totals together with the loans returned by a renewal request, built from
 * an items-out XML node by fromXml. fromXml reads three totals and the renewals flag through the
 * inherited XPath constants, and builds one DefaultRenewedLoan per matched book node in document
 * order. The same list goes to the superclass and into a field that keeps the concrete element
 * type. The count of loans whose renewal failed is computed on first request and then cached.
 */
package uk.ac.dorsator.library.horizon.internal;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.ac.dorsator.library.commons.XPaths;
import uk.ac.dorsator.library.horizon.HorizonResponseException;
import uk.ac.dorsator.library.horizon.RenewedAccountLoans;
import uk.ac.dorsator.library.horizon.RenewedLoan;

/**
 * Implementation of {@link RenewedAccountLoans}.
 */
public class DefaultRenewedAccountLoans extends DefaultAccountLoans implements RenewedAccountLoans {

    /**
     * Minus one marks "not yet counted"; a computed count is never negative, so the marker cannot
     * clash with a real value.
     */
    private int mErrorCount = -1;

    /**
     * Kept with its concrete element type so getRenewalErrorCount can call hasRenewError without
     * casting.
     */
    private final ImmutableList<DefaultRenewedLoan> mRenewedLoans;

    private DefaultRenewedAccountLoans(final int count,
                                       final int lostCount,
                                       final int overdueCount,
                                       final boolean renewalsAllowed,
                                       final List<DefaultRenewedLoan> books) {
        // unchecked cast: the superclass constructor does not accept the subtype list directly
        super(count, lostCount, overdueCount, renewalsAllowed, (List) books);
        mRenewedLoans =  ImmutableList.copyOf(books);
    }

    /**
     * Only integer format errors in the totals are caught here and wrapped in
     * HorizonResponseException; each loan's own parse failures already arrive as that type, and
     * XPath failures propagate unchanged.
     */
    static DefaultRenewedAccountLoans fromXml(final Node itemsOut)
            throws XPathExpressionException, HorizonResponseException {
        ImmutableList.Builder<DefaultRenewedLoan> books = ImmutableList.builder();
        int count, lostCount, overdueCount;
        boolean renewalsAllowed;
        try {
            count = Integer.parseInt(TOTAL_COUNT.evaluate(itemsOut));
            lostCount = Integer.parseInt(TOTAL_LOST.evaluate(itemsOut));
            overdueCount = Integer.parseInt(TOTAL_OVERDUE.evaluate(itemsOut));
            renewalsAllowed = XPaths.evalBool(RENEWALS_ALLOWED, itemsOut);
            final NodeList bookNodes = XPaths.evalNodeList(BOOKS, itemsOut);
            for (int i = 0; i < bookNodes.getLength(); ++i) {
                books.add(new DefaultRenewedLoan(bookNodes.item(i)));
            }
        } catch (final NumberFormatException e) {
            throw new HorizonResponseException("Invalid integer in response document.", e);
        }
        return new DefaultRenewedAccountLoans(count, lostCount, overdueCount, renewalsAllowed, books.build());
    }

    /**
     * Calculates number of renewal errors for the renewed books.
     * @return number of renewals with an error.
     */
    public int getRenewalErrorCount() {
        // Example: four renewed loans, two with non-empty renewerror text, give 2 on the first
        // call; later calls return the cached 2 without looping again.
        if (mErrorCount == -1) {
            int err = 0;
            for (final DefaultRenewedLoan loan : mRenewedLoans) {
                if (loan.hasRenewError()) {
                    ++err;
                }
            }
            mErrorCount = err;
        }
        return mErrorCount;
    }

    @Override
    public ImmutableList<RenewedLoan> getRenewedBooks() {
        // Widens the element type from DefaultRenewedLoan to RenewedLoan to match the interface.
        return ImmutableList.<RenewedLoan>copyOf(mRenewedLoans);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mRenewedLoans == null) ? 0 : mRenewedLoans.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!super.equals(obj)) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        DefaultRenewedAccountLoans other = (DefaultRenewedAccountLoans) obj;
        if (mRenewedLoans == null) {
            if (other.mRenewedLoans != null) {
                return false;
            }
        } else if (!mRenewedLoans.equals(other.mRenewedLoans)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Reports list sizes rather than list contents; calling getRenewalErrorCount here also
        // fills the cached count.
        return "DefaultRenewedAccountLoans [getRenewalErrorCount()=" + getRenewalErrorCount()
                + ", getRenewedBooks()=(" + getRenewedBooks().size()
                + " items), getBooks()=(" + getBooks().size()
                + " items), getCount()="
                + getCount() + ", getLostCount()=" + getLostCount()
                + ", getOverdueCount()=" + getOverdueCount()
                + ", renewalsAllowed()=" + renewalsAllowed() + "]";
    }
}
