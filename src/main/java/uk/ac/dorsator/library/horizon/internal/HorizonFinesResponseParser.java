/*
 * Turns the fines XML returned by the Horizon service into a DefaultAccountFines holding a total
 * and a list of blocks. parseResponse creates a fresh pull parser per call, and handleRoot walks
 * the document. It insists on an authenticated security section, then reads each block child of
 * blockdata through handleBlock and the single totalamount through parseCurrency. The only shared
 * state is the UK currency DecimalFormat built once in the static initializer. Structural problems
 * surface as XmlPullParserException, an unauthenticated session as HorizonAuthException, and bad
 * values as HorizonResponseException.
 */
package uk.ac.dorsator.library.horizon.internal;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.ac.dorsator.library.commons.DodgyData;
import uk.ac.dorsator.library.commons.XppUtils;
import uk.ac.dorsator.library.horizon.AccountFines;
import uk.ac.dorsator.library.horizon.HorizonAuthException;
import uk.ac.dorsator.library.horizon.HorizonResponseException;

final class HorizonFinesResponseParser {

    /**
     * UK currency format set to return BigDecimal from parse, so an amount such as "£12.50" keeps
     * its exact decimal digits.
     */
    private static final DecimalFormat sNumberFormat;

    static {
        final NumberFormat nf =
                NumberFormat.getCurrencyInstance(Locale.UK);
        // getCurrencyInstance is declared to return NumberFormat, but setParseBigDecimal needs the
        // DecimalFormat subtype, so class initialisation fails outright if the platform supplies
        // anything else.
        if (!(nf instanceof DecimalFormat)) {
            throw new RuntimeException(
                    "UK Currency number format was not a DecimalFormat.");
        }
        sNumberFormat = (DecimalFormat) nf;
        sNumberFormat.setParseBigDecimal(true);
    }

    public static DefaultAccountFines parseResponse(Reader in)
            throws XmlPullParserException, HorizonAuthException, IOException,
            HorizonResponseException {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(in);
        return handleRoot(xpp);
    }

    private static DefaultAccountFines handleRoot(XmlPullParser xpp)
            throws XmlPullParserException, IOException, HorizonAuthException,
            HorizonResponseException {
        // NOTE: The issue of unassigned/duplicate tags and namespaces is being
        // ignored for all of these tags.
        XppUtils.requireStartDocument(xpp, null);
        xpp.nextTag();
        XppUtils.requireStart(xpp, null);
        // The root element's name is recorded rather than fixed, so any root is accepted and later
        // closed by that name.
        final String rootTag = xpp.getName();

        XppUtils.skipToTag(xpp, "security");
        XppUtils.skipToTag(xpp, "auth");
        // Only the exact text "true" counts as authenticated; "TRUE", " true" or an empty auth
        // element all raise HorizonAuthException.
        if (!("true".equals(xpp.nextText()))) {
            throw new HorizonAuthException("Response not authenticated. "
                    + "Invalid or expired session used to make request.");
        }
        XppUtils.skipToEndOfParent(xpp, "security");
        XppUtils.skipToTag(xpp, "blockdata");

        BigDecimal totalFine = null;
        final ImmutableList.Builder<AccountFines.Block> blocks =
                new ImmutableList.Builder<>();

        // nextTag returns only START_TAG or END_TAG and throws on other non-whitespace content, so
        // this loop ends only through the return below or an exception.
        while (true) {
            switch (xpp.nextTag()) {
            case XmlPullParser.START_TAG:
                if ("block".equals(xpp.getName())) {
                    blocks.add(handleBlock(xpp));
                } else if ("totalamount".equals(xpp.getName())) {
                    // totalamount may appear at most once among blockdata's children; a second one
                    // fails requireUnassigned.
                    XppUtils.requireUnassigned(totalFine, xpp, "totalamount");
                    totalFine = parseCurrency(xpp.nextText());
                } else {
                    XppUtils.skipTag(xpp);
                }
                break;
            case XmlPullParser.END_TAG:
                // The first end tag seen at this level must close blockdata. Everything up to the
                // root's end tag is then skipped, and the event after it must be the end of the
                // document.
                XppUtils.requireEnd(xpp, "blockdata");
                XppUtils.skipToEndOfParent(xpp, rootTag);
                xpp.next();
                XppUtils.requireEndDocument(xpp, null);
                // Checked only after the whole document has been read, so a missing total is
                // reported after every block has been parsed.
                XppUtils.requireAssigned(totalFine, xpp, "totalamount");
                return new DefaultAccountFines(totalFine,
                        blocks.build());
            }
        }
    }

    /**
     * Reads one block element, starting on its start tag. Each of title, reason, rawduedate and
     * rawamount must appear exactly once; unknown children are skipped, and values are
     * range-checked as they are read.
     */
    private static AccountFines.Block handleBlock(XmlPullParser xpp)
            throws XmlPullParserException, IOException,
            HorizonResponseException {
        XppUtils.requireStart(xpp, "block");
        String title = null;
        String reason = null;
        LocalDate date = null;
        // -1 marks rawamount as not yet seen. It cannot collide with a real value because negative
        // amounts are rejected below.
        int rawFine = -1;
        while (true) {
            switch (xpp.nextTag()) {
            case XmlPullParser.START_TAG:
                if ("title".equals(xpp.getName())) {
                    XppUtils.requireUnassigned(title, xpp, "title");
                    title = DodgyData.trimNonAlphaNumeric(xpp.nextText());
                } else if ("reason".equals(xpp.getName())) {
                    XppUtils.requireUnassigned(reason, xpp, "reason");
                    reason = xpp.nextText().trim();
                } else if ("rawduedate".equals(xpp.getName())) {
                    XppUtils.requireUnassigned(date, xpp, "rawduedate");
                    // The raw due date is a count of days since the epoch.
                    int days = XppUtils.parseNextTextAsInt(xpp);
                    if (days < 0) {
                        throw new HorizonResponseException(
                                "raw date was negative: " + days);
                    }
                    // Counting from 1970-01-01 in UTC, 0 gives 1970-01-01 and 365 gives
                    // 1971-01-01.
                    date = new LocalDate(0L, DateTimeZone.UTC).plusDays(days);
                } else if ("rawamount".equals(xpp.getName())) {
                    if (rawFine != -1) {
                        throw new XmlPullParserException(
                                "duplicate <rawamount> tag");
                    }
                    rawFine = XppUtils.parseNextTextAsInt(xpp);
                    if (rawFine < 0) {
                        throw new HorizonResponseException("rawFine "
                                + "was negative: " + rawFine);
                    }
                } else {
                    XppUtils.skipTag(xpp);
                }
                break;
            case XmlPullParser.END_TAG:
                // When the block closes, all four fields are required. The block keeps the raw
                // integer amount, not a parsed currency value.
                XppUtils.requireEnd(xpp, "block");
                XppUtils.requireAssigned(title, xpp, "title");
                XppUtils.requireAssigned(reason, xpp, "reason");
                XppUtils.requireAssigned(date, xpp, "rawduedate");
                XppUtils.requireCondition(rawFine != -1, xpp,
                        "<rawamount> was not encountered");
                return new DefaultBlock(title, reason, date, rawFine);
            }
        }
    }

    /**
     * Parses a currency string with the UK format into an exact BigDecimal. A ParseException is
     * wrapped in HorizonResponseException, which carries the offending text.
     */
    private static BigDecimal parseCurrency(String text)
            throws HorizonResponseException {
        try {
            Number number = sNumberFormat.parse(text);
            // With setParseBigDecimal(true), DecimalFormat yields BigDecimal, so this branch fails
            // loudly only if that setting is not in effect.
            if (!(number instanceof BigDecimal)) {
                throw new RuntimeException(
                        "Decimal number format did not return a BigDecimal");
            }
            return (BigDecimal) number;
        } catch (ParseException e) {
            throw new HorizonResponseException("Unable to parse fine: "
                    + text, e);
        }
    }

    private HorizonFinesResponseParser() {
    }

}
