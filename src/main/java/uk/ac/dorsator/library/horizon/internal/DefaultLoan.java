/*
 * Represents one library loan as an immutable value, built either from ten already-extracted
 * values or straight from an itemout element of a catalogue XML response. The node constructor
 * evaluates the shared compiled XPath expressions against that element, turns raw day counts into
 * dates by adding them to the epoch day, and hands everything to the value constructor. The value
 * constructor rejects nulls and a negative renewal count and normalises the text fields through
 * DodgyData routines. Equality and hashing compare all ten fields.
 */
package uk.ac.dorsator.library.horizon.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Iterables.transform;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;

import java.util.List;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.w3c.dom.Node;

import uk.ac.dorsator.library.commons.DodgyData;
import uk.ac.dorsator.library.commons.XPaths;
import uk.ac.dorsator.library.horizon.HorizonResponseException;
import uk.ac.dorsator.library.horizon.Loan;

/**
 * Implementation of {@link Loan}.
 */
class DefaultLoan implements Loan {

    /**
     * These are relative paths, evaluated against each itemout node rather than the document root;
     * the author path can match several text nodes and is read as a node list, while the others
     * are read as single strings.
     */
    private static final XPathExpression AUTHORS_PATH = XPaths.compile("AUTHOR/data/text/text()");
    private static final XPathExpression CHECKOUT_DATE_PATH = XPaths.compile("rawckodate/text()");
    private static final XPathExpression DUE_DATE_PATH = XPaths.compile("rawduedate/text()");
    /**
     * The Dewey code comes from a generic cell element, unlike the named elements used for the
     * other fields.
     */
    private static final XPathExpression DEWEY_PATH = XPaths.compile("cell/data/text/text()");
    /**
     * The id is the function text of the title's link; the value constructor then passes it
     * through DodgyData.cleanLinkId.
     */
    private static final XPathExpression ID_PATH = XPaths.compile("TITLE/data/link/func/text()");
    private static final XPathExpression NAME_PATH = XPaths.compile("TITLE/data/text/text()");
    private static final XPathExpression PUBLISHER_PATH = XPaths.compile("PUBLISHER/data/text/text()");
    private static final XPathExpression PUBLISH_DATE_PATH = XPaths.compile("PUBDATE/data/text/text()");
    private static final XPathExpression HOLDING_KEY_PATH = XPaths.compile("holdingkey/text()");
    private static final XPathExpression RENEW_COUNT_PATH = XPaths.compile("numrenewals/text()");
    /**
     * The local date of epoch millisecond zero in UTC. Fixing the zone to UTC keeps this base day
     * the same whatever the machine's default time zone, so a raw day count maps to the same date
     * everywhere.
     */
    private static final LocalDate EPOCH_DATE = new LocalDate(0, DateTimeZone.UTC);

    /**
     * Applied lazily by Iterables.transform, so it runs only when the node constructor copies the
     * transformed view into a list.
     */
    private static final Function<Node, String> EXTRACT_AUTHOR = new Function<Node, String>() {

        @Override
        public String apply(final Node input) {
            return DodgyData.fixBackwardsAuthorName(input.getTextContent());
        }
    };

    /**
     * Returned directly by getAuthors; as an immutable set it cannot be changed through the
     * getter.
     */
    private final ImmutableSortedSet<String> mAuthors;
    private final LocalDate mCheckoutDate;
    private final LocalDate mDueDate;
    private final String mDeweyDecimal;
    private final String mHoldingKey;
    private final String mId;
    private final String mName;
    private final String mPublicationDate;
    private final String mPublisherName;
    private final int mRenewalCount;

    /**
     * Creates a new {@code DefaultLoan} from a raw set of data. {@code deweyDecimal} is trimmed of
     * whitespace. {@code name} and {@code publisherName} are trimmed of non-alphanumeric
     * characters.
     *
     * @param authors list of author names.
     * @param checkoutDate date the loan was made.
     * @param dueDate date the loan needs to be returned.
     * @param deweyDecimal the dewey decimal classification code for this loan.
     * @param holdingKey holding key.
     * @param id unique id.
     * @param name product name.
     * @param publicationDate date this book was published (in any format).
     * @param publisherName name of the publisher for this product.
     * @param renewalCount number of times this loan has been renewed.
     */
    public DefaultLoan(final List<String> authors,
                       final LocalDate checkoutDate,
                       final LocalDate dueDate,
                       final String deweyDecimal,
                       final String holdingKey,
                       final String id,
                       final String name,
                       final String publicationDate,
                       final String publisherName,
                       final int renewalCount) {

        // The authors list is the one reference argument not passed through checkNotNull here, so
        // how a null list is handled rests with DodgyData.fixAuthors.
        mAuthors = DodgyData.fixAuthors(authors);
        // Each checkNotNull uses the parameter name as its message, so a NullPointerException
        // names the missing field.
        mCheckoutDate = checkNotNull(checkoutDate, "checkoutDate");
        mDueDate = checkNotNull(dueDate, "dueDate");
        mDeweyDecimal = checkNotNull(deweyDecimal, "deweyDecimal").trim();
        mHoldingKey = checkNotNull(holdingKey, "holdingKey");
        mId = DodgyData.cleanLinkId(checkNotNull(id, "id"));
        mName = DodgyData.trimNonAlphaNumeric(checkNotNull(name, "name"));
        // The stored value is whatever DodgyData.extractFirst4Digits returns for the raw text, so
        // getPublicationDate does not return the raw text.
        mPublicationDate = DodgyData.extractFirst4Digits(checkNotNull(publicationDate, "publicationDate"));
        mPublisherName = DodgyData.trimNonAlphaNumeric(checkNotNull(publisherName, "publisherName"));

        // Zero passes, so a loan never renewed is valid; a negative count, including one parsed
        // from the XML, fails here with IllegalArgumentException rather than
        // HorizonResponseException.
        checkArgument(renewalCount >= 0, "renewalCount must be positive");
        mRenewalCount = renewalCount;
    }

    /**
     * Creates a new loan from a {@code <itemout>} node from the XML response from the library catalogue.
     * This has support for "DODGY DATA", see {@link DodgyData}.
     *
     * @param itemoutNode contains the loan data.
     *
     * @throws XPathExpressionException if the XML response is in an unexpected format.
     * @throws HorizonResponseException if the XML response contains invalid data.
     */
    public DefaultLoan(final Node itemoutNode) throws XPathExpressionException, HorizonResponseException {
        // Every argument is evaluated before the value constructor runs, so an XPath or parse
        // failure throws before any field is set. The author node list is iterated, each node
        // mapped by EXTRACT_AUTHOR, and ImmutableList.copyOf forces the lazy view into a fixed
        // list. For the dates, a raw checkout value of 3 becomes EPOCH_DATE plus three days.
        this(ImmutableList.copyOf(transform(
                             XPaths.iterate(XPaths.evalNodeList(AUTHORS_PATH, itemoutNode)), EXTRACT_AUTHOR)),
                 EPOCH_DATE.plusDays(parse(XPaths.evalString(CHECKOUT_DATE_PATH, itemoutNode))),
                 EPOCH_DATE.plusDays(parse(XPaths.evalString(DUE_DATE_PATH, itemoutNode))),
                 XPaths.evalString(DEWEY_PATH, itemoutNode),
                 XPaths.evalString(HOLDING_KEY_PATH, itemoutNode),
                 XPaths.evalString(ID_PATH, itemoutNode),
                 XPaths.evalString(NAME_PATH, itemoutNode),
                 XPaths.evalString(PUBLISH_DATE_PATH, itemoutNode),
                 XPaths.evalString(PUBLISHER_PATH, itemoutNode),
                 parse(XPaths.evalString(RENEW_COUNT_PATH, itemoutNode)));
    }

    /**
     * Text that Integer.parseInt rejects, such as null, an empty string, "2.5" or a value beyond
     * int range, becomes a HorizonResponseException whose message carries the offending text.
     */
    private static int parse(final String number) throws HorizonResponseException {
        try {
            return Integer.parseInt(number);
        } catch (final NumberFormatException e) {
            throw new HorizonResponseException("response value could not be parsed as an int: " + number);
        }
    }

    @Override
    public ImmutableSortedSet<String> getAuthors() {
        return mAuthors;
    }

    @Override
    public LocalDate getCheckoutDate() {
        return mCheckoutDate;
    }

    @Override
    public String getDeweyDecimalCode() {
        return mDeweyDecimal;
    }

    @Override
    public LocalDate getDueDate() {
        return mDueDate;
    }

    @Override
    public String getHoldingKey() {
        return mHoldingKey;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getPublicationDate() {
        return mPublicationDate;
    }

    @Override
    public String getPublisher() {
        return mPublisherName;
    }

    @Override
    public int getRenewalCount() {
        return mRenewalCount;
    }

    /**
     * Starts from 1 and multiplies by 31 before adding each field, over the same ten fields equals
     * compares, so equal loans hash equal; a null field adds 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAuthors == null) ? 0 : mAuthors.hashCode());
        result = prime * result + ((mCheckoutDate == null) ? 0 : mCheckoutDate.hashCode());
        result = prime * result + ((mDeweyDecimal == null) ? 0 : mDeweyDecimal.hashCode());
        result = prime * result + ((mDueDate == null) ? 0 : mDueDate.hashCode());
        result = prime * result + ((mHoldingKey == null) ? 0 : mHoldingKey.hashCode());
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mPublicationDate == null) ? 0 : mPublicationDate.hashCode());
        result = prime * result + ((mPublisherName == null) ? 0 : mPublisherName.hashCode());
        result = prime * result + mRenewalCount;
        return result;
    }

    /**
     * Ends with the hash code; every value goes through %s, so the int fields print as decimal
     * text.
     */
    @Override
    public String toString() {
        return String.format("Loan [getAuthors()=%s, getCheckoutDate()=%s, getDeweyDecimalCode()=%s, "
                + "getDueDate()=%s, getHoldingKey()=%s, getId()=%s, getName()=%s, getPublicationDate()=%s, "
                + "getPublisher()=%s, getRenewalCount()=%s, hashCode()=%s]",
                getAuthors(), getCheckoutDate(), getDeweyDecimalCode(), getDueDate(), getHoldingKey(),
                getId(), getName(), getPublicationDate(), getPublisher(), getRenewalCount(), hashCode());
    }

    /**
     * The getClass test means a DefaultLoan never equals a subclass instance such as a
     * DefaultRenewedLoan, even with identical loan fields. Fields are then compared one by one,
     * returning false at the first difference.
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
        DefaultLoan other = (DefaultLoan) obj;
        if (mAuthors == null) {
            if (other.mAuthors != null) {
                return false;
            }
        } else if (!mAuthors.equals(other.mAuthors)) {
            return false;
        }
        if (mCheckoutDate == null) {
            if (other.mCheckoutDate != null) {
                return false;
            }
        } else if (!mCheckoutDate.equals(other.mCheckoutDate)) {
            return false;
        }
        if (mDeweyDecimal == null) {
            if (other.mDeweyDecimal != null) {
                return false;
            }
        } else if (!mDeweyDecimal.equals(other.mDeweyDecimal)) {
            return false;
        }
        if (mDueDate == null) {
            if (other.mDueDate != null) {
                return false;
            }
        } else if (!mDueDate.equals(other.mDueDate)) {
            return false;
        }
        if (mHoldingKey == null) {
            if (other.mHoldingKey != null) {
                return false;
            }
        } else if (!mHoldingKey.equals(other.mHoldingKey)) {
            return false;
        }
        if (mId == null) {
            if (other.mId != null) {
                return false;
            }
        } else if (!mId.equals(other.mId)) {
            return false;
        }
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        if (mPublicationDate == null) {
            if (other.mPublicationDate != null) {
                return false;
            }
        } else if (!mPublicationDate.equals(other.mPublicationDate)) {
            return false;
        }
        if (mPublisherName == null) {
            if (other.mPublisherName != null) {
                return false;
            }
        } else if (!mPublisherName.equals(other.mPublisherName)) {
            return false;
        }
        return mRenewalCount == other.mRenewalCount;
    }
}
