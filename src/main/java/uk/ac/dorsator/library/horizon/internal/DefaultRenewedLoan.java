package uk.ac.dorsator.library.horizon.internal;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

import uk.ac.dorsator.library.commons.XPaths;
import uk.ac.dorsator.library.horizon.HorizonResponseException;
import uk.ac.dorsator.library.horizon.RenewedLoan;

/**
 * Implementation of {@link RenewedLoan}.
 */
public class DefaultRenewedLoan extends DefaultLoan implements RenewedLoan {

    private static final XPathExpression RENEW_ERROR_PATH = XPaths.compile("renewerror/text()");

    private final String mRenewalError;

    /**
     * Creates a new renewed loan from a {@code <itemout>} node from the XML response from the library catalogue.
     * This has support for "DODGY DATA", see {@link DodgyData}.
     *
     * @param itemoutNode contains the loan data.
     *
     * @throws XPathExpressionException if the XML response is in an unexpected format.
     * @throws HorizonResponseException if the XML response contains invalid data.
     */
    public DefaultRenewedLoan(final Node itemoutNode) throws XPathExpressionException, HorizonResponseException {
        super(itemoutNode);
        // Read after super(itemoutNode) has parsed the shared fields, so a bad loan field fails
        // before this is evaluated.
        mRenewalError = XPaths.evalString(RENEW_ERROR_PATH, itemoutNode);
    }

    /**
     * An empty error text means the renewal succeeded. mRenewalError must not be null, or this
     * throws NullPointerException.
     */
    public boolean hasRenewError() {
        return !mRenewalError.isEmpty();
    }

    @Override
    public String getRenewError() {
        return mRenewalError;
    }

    @Override
    public String toString() {
        return "DefaultRenewedLoan [hasRenewError()=" + hasRenewError()
                + ", getRenewError()=" + getRenewError() + ", getAuthors()=" + getAuthors()
                + ", getCheckoutDate()=" + getCheckoutDate() + ", getDeweyDecimalCode()="
                + getDeweyDecimalCode() + ", getDueDate()=" + getDueDate() + ", getHoldingKey()="
                + getHoldingKey() + ", getId()=" + getId() + ", getName()=" + getName()
                + ", getPublicationDate()=" + getPublicationDate() + ", getPublisher()="
                + getPublisher() + ", getRenewalCount()=" + getRenewalCount() + "]";
    }

    /**
     * Extends the parent hash with the error text, matching the extra field compared in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mRenewalError == null) ? 0 : mRenewalError.hashCode());
        return result;
    }

    /**
     * super.equals already compares all loan fields and the exact class, so only the error text is
     * left to check here.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!super.equals(obj)) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        DefaultRenewedLoan other = (DefaultRenewedLoan) obj;
        if (mRenewalError == null) {
            if (other.mRenewalError != null) {
                return false;
            }
        } else if (!mRenewalError.equals(other.mRenewalError)) {
            return false;
        }

        return true;
    }
}
