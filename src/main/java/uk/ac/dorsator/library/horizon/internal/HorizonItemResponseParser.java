/*
 * Parses Horizon's item XML, rooted at searchresponse, into a DefaultItem holding bibliographic
 * data and a list of copies. Both sections are tables in which a header lists column labels in
 * order and each row's cell elements are matched to those labels by position, so readHeader's
 * output drives both readRow and readItemData. readItem sends the items section to readInstances,
 * which yields one DefaultItemInstance per row, and the fullnonmarc section to readItemData, which
 * fills an ItemData from the first row. Each reader starts on its element's start tag and returns
 * on that element's end tag, which several callers verify with requireEnd.
 */
package uk.ac.dorsator.library.horizon.internal;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.ac.dorsator.library.commons.XppUtils;

public class HorizonItemResponseParser {

    /**
     * Splits edition text on commas, trimming each part and dropping empty ones: "2nd ed., ,
     * revised" becomes ["2nd ed.", "revised"].
     */
    private static final Splitter COMMA_SPLITER = Splitter.on(',')
            .omitEmptyStrings()
            .trimResults();

    public static DefaultItem readItemResponse(Reader document)
            throws XmlPullParserException, IOException {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(document);
        return readItem(xpp);
    }

    private static DefaultItem readItem(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        // The first nextTag moves from the start of the document to the root element, which must
        // be searchresponse.
        xpp.nextTag();
        XppUtils.requireStart(xpp, "searchresponse");
        ImmutableList<DefaultItemInstance> instances = null;
        ItemData data = null;

        while (true) {
            switch (xpp.nextTag()) {
            case XmlPullParser.START_TAG:
                if ("items".equals(xpp.getName())) {
                    XppUtils.requireUnassigned(instances, xpp, "items");
                    instances = readInstances(xpp);
                    // readInstances returns on the items end tag; checking it here keeps the
                    // loop's next nextTag at the children of searchresponse.
                    XppUtils.requireEnd(xpp, "items");
                } else if ("fullnonmarc".equals(xpp.getName())) {
                    XppUtils.requireUnassigned(data, xpp, "fullnonmarc");
                    data = readItemData(xpp);
                    XppUtils.requireEnd(xpp, "fullnonmarc");
                } else {
                    XppUtils.skipTag(xpp);
                }
                break;
            case XmlPullParser.END_TAG:
                XppUtils.requireEnd(xpp, "searchresponse");
                // A response with no items section yields an item with no instances, whereas a
                // missing fullnonmarc section is an error.
                if (instances == null) {
                    instances = ImmutableList.of();
                }
                XppUtils.requireAssigned(data, xpp, "fullnonmarc");
                return new DefaultItem(data.authors, data.description,
                        data.edition, data.isbn, instances, data.notes,
                        data.publisher, data.series, data.title, data.date);
            }
        }
    }

    /**
     * Reads the bibliographic table inside fullnonmarc. Header labels are read first, then only
     * the first row under results is examined. Its cell children are mapped to labels by position,
     * while AUTHOR, PUBLISHER, TITLE and PUBDATE children of the row are matched by name, ignoring
     * case. After the row, everything up to the fullnonmarc end tag is skipped, so later rows are
     * not read.
     */
    static ItemData readItemData(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        XppUtils.requireStart(parser, "fullnonmarc");
        XppUtils.skipToTag(parser, "searchresults");
        XppUtils.skipToTag(parser, "header");
        List<String> labels = readHeader(parser);
        XppUtils.requireEnd(parser, "header");
        XppUtils.skipToTag(parser, "results");
        XppUtils.skipToTag(parser, "row");
        ItemData data = new ItemData();
        int i = 0;

        while (true) {
            switch (parser.nextTag()) {
            case XmlPullParser.START_TAG:
                if ("cell".equals(parser.getName())) {
                    // Checked before the lookup, so a row with more cells than header columns
                    // fails with a parser error instead of IndexOutOfBoundsException.
                    if (i >= labels.size()) {
                        throw new XmlPullParserException(
                                "More cells than labels in <searchresults>.",
                                parser, null);
                    }
                    String label = labels.get(i);
                    // Label comparison ignores case. With labels [Edition, Series, Description,
                    // ISBN, Notes], the third cell becomes the description.
                    if ("Edition".equalsIgnoreCase(label)) {
                        data.edition =
                                ImmutableList.copyOf(COMMA_SPLITER
                                        .split(getFirstDataValue(parser,
                                                "cell")));
                    } else if ("Series".equalsIgnoreCase(label)) {
                        data.series = getFirstDataValue(parser, "cell");
                    } else if ("Description".equalsIgnoreCase(label)) {
                        data.description = getFirstDataValue(parser, "cell");
                    } else if ("ISBN".equalsIgnoreCase(label)) {
                        data.isbn = getFirstDataValue(parser, "cell");
                    } else if ("Notes".equalsIgnoreCase(label)) {
                        // Notes keeps every data value in the cell, whereas the other labels keep
                        // only the first.
                        data.notes = getAllDataValues(parser, "cell");
                    } else {
                        XppUtils.skipTag(parser);
                    }
                    // Incremented for every cell, including skipped ones, so positions stay
                    // aligned with the header.
                    ++i;
                } else if ("AUTHOR".equalsIgnoreCase(parser.getName())) {
                    // Each named field may appear once, enforced by requireUnassigned. For the
                    // cell-based fields, a later cell with the same label replaces the earlier
                    // value.
                    XppUtils.requireUnassigned(data.authors, parser, "AUTHOR");
                    data.authors = getAllDataValues(parser, "AUTHOR");
                } else if ("PUBLISHER".equalsIgnoreCase(parser.getName())) {
                    XppUtils.requireUnassigned(data.publisher, parser,
                            "PUBLISHER");
                    data.publisher = getFirstDataValue(parser, "PUBLISHER");
                } else if ("TITLE".equalsIgnoreCase(parser.getName())) {
                    XppUtils.requireUnassigned(data.title, parser, "TITLE");
                    data.title = getFirstDataValue(parser, "TITLE");
                } else if ("PUBDATE".equalsIgnoreCase(parser.getName())) {
                    XppUtils.requireUnassigned(data.date, parser, "PUBDATE");
                    data.date = getFirstDataValue(parser, "PUBDATE");
                } else {
                    XppUtils.skipTag(parser);
                }
                break;
            case XmlPullParser.END_TAG:
                XppUtils.requireEnd(parser, "row");
                // Every field of ItemData must be set; an empty authors or notes list still counts
                // as present.
                if (!data.isPopulated()) {
                    throw new XmlPullParserException("Not all expected data "
                            + "fields were present in <fullnonmarc>.",
                            parser, null);
                }
                XppUtils.skipToEndOfParent(parser, "results");
                XppUtils.skipToEndOfParent(parser, "searchresults");
                XppUtils.skipToEndOfParent(parser, "fullnonmarc");
                return data;
            }
        }
    }

    /**
     * Returns the text of the first text element under the first data child of dataParent and
     * skips the rest, leaving the parser on dataParent's end tag. For a cell holding two data
     * entries, only the first is returned.
     */
    private static String getFirstDataValue(XmlPullParser xpp, String dataParent)
            throws XmlPullParserException, IOException {
        XppUtils.requireStart(xpp, dataParent);
        XppUtils.skipToTag(xpp, "data");
        XppUtils.skipToTag(xpp, "text");
        String cellValue = xpp.nextText();
        XppUtils.skipToEndOfParent(xpp, "data");
        XppUtils.skipToEndOfParent(xpp, dataParent);
        return cellValue;
    }

    /**
     * Collects the text of each data child of dataParent in document order and skips other
     * children. A parent with no data children yields an empty list rather than an error.
     */
    private static ImmutableList<String> getAllDataValues(XmlPullParser xpp,
            String dataParent)
            throws XmlPullParserException, IOException {
        XppUtils.requireStart(xpp, dataParent);
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        while (true) {
            switch (xpp.nextTag()) {
            case XmlPullParser.START_TAG:
                if ("data".equals(xpp.getName())) {
                    XppUtils.skipToTag(xpp, "text");
                    builder.add(xpp.nextText());
                    XppUtils.skipToEndOfParent(xpp, "data");
                } else {
                    XppUtils.skipTag(xpp);
                }
                break;
            case XmlPullParser.END_TAG:
                XppUtils.requireEnd(xpp, dataParent);
                return builder.build();
            }

        }
    }

    /**
     * Reads the copies table under items: header labels first, then one DefaultItemInstance per
     * row. After the rows, the parser is moved to the searchresults end tag, which is checked, and
     * then to the items end tag for the caller.
     */
    static ImmutableList<DefaultItemInstance> readInstances(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        XppUtils.requireStart(xpp, "items");
        XppUtils.skipToTag(xpp, "searchresults");
        XppUtils.skipToTag(xpp, "header");
        List<String> header = readHeader(xpp);
        XppUtils.requireEnd(xpp, "header");
        XppUtils.skipToTag(xpp, "results");
        ImmutableList<DefaultItemInstance> instances =
                readInstanceRows(xpp, header);
        XppUtils.skipToEndOfParent(xpp, "searchresults");
        XppUtils.requireEnd(xpp, "searchresults");
        XppUtils.skipToEndOfParent(xpp, "items");
        return instances;
    }

    /**
     * Returns column labels in header order. Each col must have label as its first child element;
     * the label text is stored and the rest of the col is skipped. Positional cell matching in
     * readRow and readItemData relies on this order.
     */
    private static List<String> readHeader(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        XppUtils.requireStart(xpp, "header");
        ArrayList<String> header = Lists.newArrayList();
        while (true) {
            switch (xpp.nextTag()) {
            case XmlPullParser.START_TAG:
                if ("col".equals(xpp.getName())) {
                    xpp.nextTag();
                    XppUtils.requireStart(xpp, "label");
                    header.add(xpp.nextText());
                    XppUtils.requireEnd(xpp, "label");
                    XppUtils.skipToEndOfParent(xpp, "col");
                } else {
                    XppUtils.skipTag(xpp);
                }
                break;
            case XmlPullParser.END_TAG:
                XppUtils.requireEnd(xpp, "header");
                return header;
            }
        }
    }

    private static ImmutableList<DefaultItemInstance> readInstanceRows(
            XmlPullParser xpp, List<String> cellOrder)
            throws XmlPullParserException, IOException {
        // Non-row children of results are skipped; an empty results element gives an empty list.
        XppUtils.requireStart(xpp, "results");
        final ImmutableList.Builder<DefaultItemInstance> builder =
                ImmutableList.builder();
        while (true) {
            switch (xpp.nextTag()) {
            case XmlPullParser.START_TAG:
                if ("row".equals(xpp.getName())) {
                    builder.add(readRow(xpp, cellOrder));
                    XppUtils.requireEnd(xpp, "row");
                } else {
                    XppUtils.skipTag(xpp);
                }
                break;
            case XmlPullParser.END_TAG:
                XppUtils.requireEnd(xpp, "results");
                return builder.build();
            }
        }
    }

    /**
     * Builds one copy from a row. Each cell's value is the text under its first data element, and
     * cells are matched to labels by position. Labels are compared ignoring case, and unknown
     * labels are ignored but still counted. All five of Status, Due Date, Class (Dewey) No.,
     * Location and Collection must be present.
     */
    private static DefaultItemInstance readRow(XmlPullParser parser,
            List<String> labels)
            throws XmlPullParserException, IOException {
        XppUtils.requireStart(parser, "row");
        int i = 0;
        String collection = null;
        String location = null;
        String classNumber = null;
        String dueDate = null;
        String status = null;

        loop: while (true) {
            switch (parser.nextTag()) {
            case XmlPullParser.START_TAG:
                if ("cell".equals(parser.getName())) {
                    XppUtils.skipToTag(parser, "data");
                    XppUtils.skipToTag(parser, "text");
                    String cellValue = parser.nextText();
                    XppUtils.skipToEndOfParent(parser, "data");
                    XppUtils.skipToEndOfParent(parser, "cell");
                    // The cell has already been consumed when this check runs. With labels
                    // [Location, Status], a third cell fails here.
                    if (i >= labels.size()) {
                        throw new XmlPullParserException(
                                "More cells than labels in <results>.",
                                parser, null);
                    }

                    // Cells are matched to header labels by position.
                    String label = labels.get(i);

                    if ("Status".equalsIgnoreCase(label)) {
                        status = cellValue;
                    } else if ("Due Date".equalsIgnoreCase(label)) {
                        dueDate = cellValue;
                    } else if ("Class (Dewey) No.".equalsIgnoreCase(label)) {
                        classNumber = cellValue;
                    } else if ("Location".equalsIgnoreCase(label)) {
                        location = cellValue;
                    } else if ("Collection".equalsIgnoreCase(label)) {
                        collection = cellValue;
                    }

                    ++i;
                } else {
                    XppUtils.skipTag(parser);
                }
                break;
            case XmlPullParser.END_TAG:
                XppUtils.requireEnd(parser, "row");
                break loop;
            }
        }

        // A header lacking Due Date, for example, makes every row fail here, since each value can
        // only come from a matching column.
        if (status == null || dueDate == null || classNumber == null
                || location == null || collection == null) {
            throw new XmlPullParserException(
                    "Not all expected column values encountered.",
                    parser, null);
        }

        return new DefaultItemInstance(status, dueDate, classNumber, location,
                collection);
    }

    /**
     * Mutable holder filled field by field by readItemData and copied into DefaultItem by
     * readItem; fields stay null until their tag or column is seen.
     */
    static class ItemData {
        ImmutableList<String> authors;
        String description;
        ImmutableList<String> edition;
        String isbn;
        ImmutableList<String> notes;
        String publisher;
        String series;
        String title;
        String date;

        public boolean isPopulated() {
            return authors != null && edition != null && notes != null
                    && description != null && isbn != null && publisher != null
                    && series != null && title != null && date != null;
        }
    }

}
