package uk.ac.dorsator.library.commons;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XppUtils {

    /**
     * In require, a null namespace matches any namespace and a null name matches any tag.
     */
    public static void requireStart(XmlPullParser xpp, String tag)
            throws XmlPullParserException, IOException
    {
        xpp.require(XmlPullParser.START_TAG, null, tag);
    }

    public static void requireEnd(XmlPullParser xpp, String tag)
            throws XmlPullParserException, IOException
    {
        xpp.require(XmlPullParser.END_TAG, null, tag);
    }

    public static void requireEndDocument(XmlPullParser xpp, String tag)
            throws XmlPullParserException, IOException
    {
        xpp.require(XmlPullParser.END_DOCUMENT, null, tag);
    }

    public static void requireStartDocument(XmlPullParser xpp, String tag)
            throws XmlPullParserException, IOException
    {
        xpp.require(XmlPullParser.START_DOCUMENT, null, tag);
    }


    /**
     * Requires the parser to be on a start tag and advances it to the matching end tag,
     * skipping nested tags if they exist.
     */
    public static void skipTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
        xpp.require(XmlPullParser.START_TAG, null, null);
        // The matching end tag reports this same depth. Nested end tags are deeper and text events
        // are passed over. For <a><b/></a> entered at depth 1, b's end at depth 2 is skipped and
        // a's end at depth 1 stops the loop.
        int openDepth = xpp.getDepth();
        while (xpp.next() != XmlPullParser.END_TAG || xpp.getDepth() != openDepth) {
            // skip all nested tags.
        }
        // The parser is left on the skipped element's own end tag, not past it.
        xpp.require(XmlPullParser.END_TAG, null, null);
    }

    /**
     * Advances the parser to the next start tag with the given name, skipping any other
     * start tags (and their contents) on the way. If something other than a start tag is
     * encountered, this method throws an exception.
     *
     * This is more relaxed than {@link #skipTag(org.xmlpull.v1.XmlPullParser)} in that it does not
     * require the sought tag to be immediately next.
     */
    public static void skipToTag(XmlPullParser xpp, String tag)
            throws XmlPullParserException, IOException
    {
        while (true) {
            // nextTag passes only whitespace. Non-whitespace text throws.
            xpp.nextTag();
            // If the parent's end tag comes first this throws instead of returning, so the sought
            // tag must exist at this level.
            xpp.require(XmlPullParser.START_TAG, null, null);
            if (tag.equals(xpp.getName())) {
                return;
            } else {
                skipTag(xpp);
            }
        }
    }


    /**
     * Returns the contents of the current tag (which must be an opening tag) as an int. If the
     * tag contains non-numeric data, a {@link org.xmlpull.v1.XmlPullParserException} is
     * raised. At the end of this method, the parser will be at the closing tag of the opening tag
     * item.
     *
     * @param xpp
     *          The parser to read an integer from.
     * @return
     *          The integer value of the current tag.
     * @throws
     *          org.xmlpull.v1.XmlPullParserException  if the current tag contains non-numeric data.
     * @throws
     *          java.io.IOException if there was an i/o error.
     */
    public static int parseNextTextAsInt(XmlPullParser xpp)
            throws XmlPullParserException, IOException
    {
        // nextText requires a start tag and leaves the parser on its end tag. An empty element or
        // padded text such as " 5 " fails to parse.
        String value = xpp.nextText();

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Integer value expected, got: " + value, xpp, null);
        }
    }


    /**
     * Assumes that the parser is currently on an end-tag within a parent element. Requires that
     * the only non-closing-tag content it finds is start tags. When a nested start tag is reached,
     * it is skipped and the parser moves past its end tag. If at any point we encounter an
     * end tag then we just check that we're at the right parents end-tag and return immediately.
     *
     * @param xpp
     *          The parser to move to the end of the parent.
     * @param parentTag
     *          The local name of the parent, to check the final end tag against.
     */
    public static void skipToEndOfParent(XmlPullParser xpp, String parentTag)
            throws XmlPullParserException, IOException
    {
        // The parser must start on a child's end tag. Remaining siblings are skipped until an end
        // tag is reached, and that one must be parentTag.
        requireEnd(xpp, null);
        while (xpp.nextTag() == XmlPullParser.START_TAG) {
            skipTag(xpp);
        }
        requireEnd(xpp, parentTag);
    }

    /**
     * Skips all tags on the current level with the given name until a tag with some other name is
     * reached.
     *
     * @param xpp The parser to advance to the next different item after the following sequence
     *            of <item/> tags.
     * @param optionalTag
     *            The name of the tag that whose occurrences we want to skip.
     */
    public static void skipTagOccurrences(XmlPullParser xpp, String optionalTag)
            throws XmlPullParserException, IOException
    {
        // On return the parser is already on the first event that is not an optionalTag start:
        // another start tag or the parent's end tag. Callers must inspect it before calling
        // nextTag again.
        while (true) {
            xpp.nextTag();
            if (xpp.getEventType() == XmlPullParser.START_TAG &&
                optionalTag.equals(xpp.getName()))
            {
                skipTag(xpp);
            } else {
                // then it's not one of the tags we're trying to skip, we can go.
                break;
            }
        }
    }

    /**
     * Throws an exception if the reference is non-null, reporting the given tagName as a
     * duplicate.
     */
    public static void requireUnassigned(Object reference, XmlPullParser xpp, String tagName)
        throws XmlPullParserException
    {
        if (reference != null) {
            // Passing the parser makes the exception report the current position.
            throw new XmlPullParserException("Duplicate tag encountered: <" + tagName + ">.", xpp, null);
        }
    }

    /**
     * Throws an exception if the reference is null.
     */
    public static void requireAssigned(Object reference, XmlPullParser xpp, String missingTag)
            throws XmlPullParserException
    {
        if (reference == null) {
            throw new XmlPullParserException("Expected but did not encounter tag: <" + missingTag + ">",
                                              xpp, null);
        }
    }

    /**
     * Throws an exception  if the assertion is false.
     */
    public static void requireCondition(boolean assertion, XmlPullParser xpp, String message)
            throws XmlPullParserException
    {
        if (!assertion) {
            throw new XmlPullParserException(message, xpp, null);
        }
    }

    /**
     * Finds the first occurrence of the given tag at the current level.
     *
     * @param xpp
     *        The parser to find the tag within.
     * @param tag
     *        The tag to search for.
     * @return true if the tag was found, false if the parent's end tag was reached first.
     */
    public static boolean findAtCurrentLevel(XmlPullParser xpp, String tag)
            throws XmlPullParserException, IOException
    {
        while (true) {
            xpp.nextTag();
            // nextTag yields only start or end tags, so anything else here is the parent's end
            // tag. On false the parser is left on that tag.
            if (xpp.getEventType() != XmlPullParser.START_TAG) {
                requireEnd(xpp, null);
                return false; // then we've found the parents end tag, give up.
            } else if (tag.equals(xpp.getName())) {
                return true; // then we're at the start of one of our sought items.
            } else {
                // skipTag leaves the parser on the sibling's end tag, so the next nextTag moves
                // past it.
                skipTag(xpp); // wrong item, skip it.
            }
        }
    }


    private XppUtils() {
        throw new AssertionError();
    }
}
