/*
 * Turns the XML body of a Horizon search reply into a SearchResponse by walking it with a single
 * XmlPullParser, one tag at a time. Each private reader requires that it starts on its own opening
 * tag and returns on the matching closing tag, so its caller resumes at a known position. Two
 * shapes are produced. A single-hit reply is assembled from the yoursearch metadata, the items
 * instances and the fullnonmarc record. Any other reply takes its rows from summary/searchresults,
 * and its counts are checked against the view numbers.
 */
package uk.ac.dorsator.library.horizon.internal;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.ac.dorsator.library.commons.DodgyData;
import uk.ac.dorsator.library.commons.XppUtils;
import uk.ac.dorsator.library.horizon.SearchResponse;
import uk.ac.dorsator.library.horizon.SearchResult;

/**
 * Holds only static methods, and the constructor cannot be called, so all parse state lives in the
 * locals of each call and a call shares nothing with any other.
 */
final class HorizonSearchResponseParser
{
	/**
	 * Carries the values read from yoursearch back to readSearchResponse; the int fields start at
	 * 0 until readView or the hits branch of readMetaData sets them.
	 */
	private static class MetaData
	{
		public int	hits;
		public int	currpage;
		public int	npp;
		public int	start;
		public int	end;
		/**
		 * Stays null unless yoursearch/searchdata contains a link element; readSearchResponse
		 * requires it only when hits is 1.
		 */
		public String linkId;
	}


	/**
	 * Parses a SearchResponse from the HTTP response of an HLAS search. Accepts both simple and
	 * structured search documents. The simple document type comes with one item response included and a corresponding
	 * link identifier.
	 * 
	 * <pre>
	 * <searchresponse>
	 * 	<yoursearch>
	 * 		<query>network java</query>
	 * 		<searchdata>
	 * 			<link>DEFAULT£®D</link>
	 * 		</searchdata>
	 * 		<view>
	 * 			<npp>1</npp> <!-- number of search results on page -->
	 * 			<currpage>1</currpage> <!-- page number -->
	 * 			<start>1</start>
	 * 			<end>1</end>
	 * 		</view>
	 * 		<hits>1</hits> <!-- value 1 here indicates a simple document! -->
	 * 	</yoursearch>
	 * 	<items>
	 * 		<item>
	 * 			<instance>1</instance>
	 * 			<library>MAIN</library>
	 * 			<cmsinfo>
	 * 				<free-items>
	 * 					<field>  <field-name>Dewey (class) number</field-name>
	 * 						<field-content>004.6</field-content>
	 * 					</field>
	 * 					<field>  <field-name>Location</field-name>
	 * 						<field-content>MAIN-STORE</field-content>
	 * 					</field>
	 * 					<field>  <field-name>Loan status</field-name>
	 * 						<field-content>AVAILABLE - 0 hold requests</field-content>
	 * 					</field>
	 * 					<field>  <field-name>Lending category</field-name>
	 * 						<field-content>STUDENT LOAN</field-content>
	 * 					</field>
	 * 				</free-items>
	 * 			</cmsinfo>
	 * 		</item>
	 * 	</items>
	 * 	<fullnonmarc>
	 * 	    <!-- same as item-search-response/item/fullnonmarc -->
	 * 	</fullnonmarc>
	 * </searchresponse> 
	 * </pre>
	 * 
	 * or the document has multiple items
	 * 
	 * <pre>
	 * 	<searchresponse>
	 * 		<yoursearch>
	 * 			<query>java network</query>
	 * 			<searchdata>
	 * 				<searchtype>A</searchtype>
	 * 				<recordview>SHICH</recordview>
	 * 				<sortref>1</sortref>
	 * 			</searchdata>
	 * 			<view>
	 * 				<npp>5</npp>
	 * 				<currpage>1</currpage>
	 * 				<start>1</start>
	 * 				<end>5</end>
	 * 			</view>
	 * 			<hits>10</hits>
	 * 		</yoursearch>
	 * 		<summary>
	 * 			<searchresults>
	 * 				<header>
	 * 					<col> <label>Author</label>
	 * 						<colname>AUT</colname>
	 * 					</col>
	 * 					<col> <label>Title</label>
	 * 						<colname>TIT</colname>
	 * 					</col>
	 * 					<col> <label>Publisher</label>
	 * 						<colname>PUB</colname>
	 * 					</col>
	 * 					<col> <label>Publication Date</label>
	 * 						<colname>PUY</colname>
	 * 					</col>
	 * 					<col> <label>Permanent link</label>
	 * 						<colname>P</colname>
	 * 					</col>
	 * 					<col> <label>Dewey (class) number</label>
	 * 						<colname>DDC</colname>
	 * 					</col>
	 * 				</header>
	 * 				<results>
	 * 					<row>
	 * 						<cell> <data> <text>Knuth, Donald Ervin, 1938-</text> </data> </cell>
	 * 						<cell> <data> <text>The art of computer programming.</text> </data> </cell>
	 * 						<cell> <data> <text>Addison-Wesley</text> </data> </cell>
	 * 						<cell> <data> <text>[1st edition.], 3rd print</text> </data> </cell>
	 * 						<cell> <data> <link> <func>plink:DEFAULT¹A000FF5</func> </link> </data> </cell>
	 * 						<cell> <data> <text>005.1</text> </data> <data> <text>004.6</text> </data>
	 * 						</cell>
	 * 					</row>
	 * 					...
	 * 				</results>
	 * 			</searchresults>
	 * 		</summary>
	 * 	</searchresponse>
	 * </pre>
	 */
	public static SearchResponse parseResponse(final Reader document)
			throws XmlPullParserException, IOException
	{
		// A fresh parser is made for each document, and no namespace feature is set, so tag names
		// are compared as plain local names with a null namespace.
		final XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
		xpp.setInput(document);
		return parseResponse(xpp);
	}


	/**
	 * Requires the whole input to be exactly one searchresponse element; anything after its
	 * closing tag other than end of document makes require throw.
	 */
	private static SearchResponse parseResponse(final XmlPullParser xpp)
			throws XmlPullParserException, IOException
	{
		xpp.nextTag();
		xpp.require(XmlPullParser.START_TAG, null, "searchresponse");
		final SearchResponse sr = readSearchResponse(xpp);
		xpp.require(XmlPullParser.END_TAG, null, "searchresponse");
		// Steps past the closing searchresponse tag so the end-of-document check below sees what
		// follows it.
		xpp.next();
		xpp.require(XmlPullParser.END_DOCUMENT, null, null);
		return sr;
	}


	/**
	 * Collects the top-level children in any order and decides between the single-hit and the
	 * multi-row shape only when the closing searchresponse tag is reached. It returns with the
	 * parser on that closing tag, which the caller requires.
	 */
	private static SearchResponse readSearchResponse(final XmlPullParser parser)
			throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "searchresponse");

		// Kept at -1 until yoursearch is read; the -1 values feed the range checks below if
		// yoursearch is absent, though the yourSearchRead check fires first.
		int hits = -1;
		int resultsStart = -1;
		boolean yourSearchRead = false;
		// yoursearch/view
		int currentPage = -1;
		int resultsPerPage = -1;
		int resultsEnd = -1;
		// yoursearch/searchdata/link
		String singleItemLinkId = null;

		// These three stay null until their element is met, and null doubles as the "not seen yet"
		// flag for the duplicate checks.
		ImmutableList<DefaultItemInstance> instances = null;
		HorizonItemResponseParser.ItemData item = null;
		ImmutableList<SearchResult> results = null;

		for (;;)
			switch (parser.nextTag())
			{
			case XmlPullParser.START_TAG:
				final String tag = parser.getName();
				if ("yoursearch".equals(tag))
				{
					// A second yoursearch would overwrite the counts already used to choose the
					// shape, so it is rejected.
					if (yourSearchRead)
						throw new XmlPullParserException("duplicate <yoursearch> tag.", parser, null);
					final MetaData metaData = readMetaData(parser);
					hits = metaData.hits;
					currentPage = metaData.currpage;
					resultsEnd = metaData.end;
					resultsStart = metaData.start;
					resultsPerPage = metaData.npp;
					singleItemLinkId = metaData.linkId;
					yourSearchRead = true;
					parser.require(XmlPullParser.END_TAG, null, "yoursearch");
				}
				else if ("items".equals(tag))
				{
					XppUtils.requireUnassigned(instances, parser, "items");
					instances = HorizonItemResponseParser.readInstances(parser);
					XppUtils.requireEnd(parser, "items");
				}
				else if ((hits == 1) && "fullnonmarc".equals(tag))
				{
					// This branch is reached only when hits is already 1, so fullnonmarc is read
					// only if yoursearch came earlier in the document; otherwise it falls to
					// skipTag and the single-hit check at the end throws.
					XppUtils.requireUnassigned(item, parser, "fullnonmarc");
					item = HorizonItemResponseParser.readItemData(parser);
					XppUtils.requireEnd(parser, "fullnonmarc");
				}
				else if ("summary".equals(tag))
				{
					if (results != null)
						throw new XmlPullParserException("duplicate <summary> tag.", parser, null);

					// searchresults must be the first child of summary, and summary may hold
					// nothing after it: the nextTag after readSearchResults has to land on the
					// closing summary tag.
					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "searchresults");
					results = readSearchResults(parser);
					parser.nextTag();
					parser.require(XmlPullParser.END_TAG, null, "summary");
				}
				else
					XppUtils.skipTag(parser);
				break;
			case XmlPullParser.END_TAG:
				parser.require(XmlPullParser.END_TAG, null, "searchresponse");
				// Both shapes depend on hits and the view numbers, so a reply without yoursearch
				// is refused before the branch.
				XppUtils.requireCondition(yourSearchRead, parser, "Did not find search metadata.");

				if (hits == 1)
				{
					XppUtils.requireAssigned(item, parser, "fullnonmarc");
					XppUtils.requireAssigned(singleItemLinkId, parser, "yoursearch/searchdata/link not found.");

					// Takes the Dewey code of the first instance whose value is non-empty after
					// DodgyData.defaultString. With no items, or none carrying a code, it remains
					// an empty string.
					String deweyClass = "";
					for (final DefaultItemInstance i : instances == null ? ImmutableList.<DefaultItemInstance>of() : instances)
					{
						deweyClass = DodgyData.defaultString(i.getClassDeweyCode());
						if (deweyClass.length() > 0)
							break;
					}

					final SearchResult result = mungeItemIntoSearchResult(item, deweyClass, singleItemLinkId);
					// The page, start and end are fixed at 1 here and the view values are not
					// used, because a single-hit reply describes exactly one result.
					return new DefaultSearchResponse(hits, resultsPerPage, 1, 1, 1,
							ImmutableList.<SearchResult>of(result));
				}
				else
				{
					// A non-single reply gets its rows only from summary, so its absence is an
					// error even when hits is 0.
					if (results == null)
						throw new XmlPullParserException("not all fields read", parser, null);
					if (hits < 0)
						throw new XmlPullParserException("hitCount out of range: " + hits);
					// The view numbers are checked only when there are hits; with 0 hits they may
					// hold any value, and they are passed on unchecked.
					if (hits != 0)
					{
						if (currentPage < 1)
							throw new XmlPullParserException("pageIndex out of range: " + currentPage);
						if (resultsEnd < 1)
							throw new XmlPullParserException("resultsIndexEnd out of range: " + resultsEnd);
						if (resultsStart < 1)
							throw new XmlPullParserException("resultsIndexStart out of range: " + resultsStart);
						if (resultsPerPage < 1)
							throw new XmlPullParserException("resultsPerPage out of range: " + resultsPerPage);
						// start and end are 1-based and inclusive. For example, start 6 and end 10
						// require 10 - (6 - 1) = 5 rows.
						if (results.size() != resultsEnd - (resultsStart - 1))
							throw new XmlPullParserException(
									"number of results indicated by view/start and view/end do not match with number of rows the document contained.");
					}
					else
					{
						// hits of 0 still requires a summary, but its results block must be empty.
						XppUtils.requireCondition(results.size() == 0, parser, "hitCount was 0 but results encountered.");
					}
					return new DefaultSearchResponse(hits, resultsPerPage, currentPage, resultsStart, resultsEnd, results);
				}
			default:
				break;
			}
	}


	/**
	 * Builds the one result of a single-hit reply. The title, authors, publisher and date come
	 * from fullnonmarc, the Dewey code from the items instances, and the link identifier from
	 * yoursearch is passed in the slot readResult fills with the permanent link.
	 */
	private static SearchResult mungeItemIntoSearchResult(final HorizonItemResponseParser.ItemData item,
			final String deweyClass, final String itemId)
	{
		return new DefaultSearchResult(item.title, item.authors, deweyClass, itemId, item.publisher,
				item.date);
	}


	/**
	 * hits and view are mandatory and may appear only once each. searchdata is optional and is
	 * inspected only for a link; every other child of yoursearch is skipped.
	 */
	private static MetaData readMetaData(final XmlPullParser parser)
			throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "yoursearch");

		boolean viewRead = false;
		boolean hitsRead = false;
		final MetaData data = new MetaData();

		for (;;)
			switch (parser.nextTag())
			{
			case XmlPullParser.START_TAG:
				final String tag = parser.getName();
				if ("hits".equals(tag))
				{
					if (hitsRead)
						throw new XmlPullParserException("duplicate <hits> tag.", parser, null);
					data.hits = XppUtils.parseNextTextAsInt(parser);
					hitsRead = true;
				}
				else if ("view".equals(tag))
				{
					if (viewRead)
						throw new XmlPullParserException("duplicate <view> tag.", parser, null);
					readView(parser, data);
					viewRead = true;
				}
				else if ("searchdata".equals(tag))
				{
					// If searchdata has no link, control goes straight to the requireEnd check,
					// and linkId keeps its earlier value.
					if (XppUtils.findAtCurrentLevel(parser, "link"))
					{
						XppUtils.requireUnassigned(data.linkId, parser, "link");
						data.linkId = parser.nextText();

						XppUtils.skipToEndOfParent(parser, "searchdata");
					}

					// Both branches must leave the parser on the closing searchdata tag before the
					// loop reads on.
					XppUtils.requireEnd(parser, "searchdata");
				}
				else
				{
					XppUtils.skipTag(parser);
				}
				break;
			case XmlPullParser.END_TAG:
				parser.require(XmlPullParser.END_TAG, null, "yoursearch");
				// These checks run only at the closing yoursearch tag, because hits and view may
				// come in either order.
				XppUtils.requireCondition(viewRead, parser, "tag expected but not found: view");
				XppUtils.requireCondition(hitsRead, parser, "tag expected but not found: hits");
				return data;
			default:
				break;
			}
	}


	/**
	 * The header must come before results, because the column index it yields tells readResults
	 * which cell of each row holds the Dewey code.
	 */
	private static ImmutableList<SearchResult> readSearchResults(final XmlPullParser parser)
			throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "searchresults");

		ImmutableList<SearchResult> results = null;
		int deweyCellIndex = -2; // -2: no header read yet; -1: header without a dewey column

		for (;;)
			switch (parser.nextTag())
			{
			case XmlPullParser.START_TAG:
				final String tag = parser.getName();
				if ("header".equals(tag))
				{
					// A later header replaces the index from an earlier one, so a results block
					// uses the last header read before it.
					deweyCellIndex = determineHeaderIndexForDeweyDecimal(parser);
				}
				else if ("results".equals(tag))
				{
					// The header was read but had no column labelled "Dewey (class) number", so no
					// row could supply a Dewey code.
					if (deweyCellIndex == -1)
						throw new XmlPullParserException("no dewey class label found in <header> block.", parser, null);
					if (deweyCellIndex == -2)
						throw new XmlPullParserException(
								"no <header> block encountered before starting <results>", parser, null);

					results = readResults(parser, deweyCellIndex);
				}
				else
					XppUtils.skipTag(parser);
				break;
			case XmlPullParser.END_TAG:
				parser.require(XmlPullParser.END_TAG, null, "searchresults");
				if (results == null)
					throw new XmlPullParserException("no <results> tag found", parser, null);
				return results;
			default:
				break;
			}
	}


	/**
	 * Builds the list in document order, one SearchResult per row element; any other child of
	 * results is skipped, and an empty results block yields an empty list.
	 */
	private static ImmutableList<SearchResult> readResults(final XmlPullParser xpp, final int deweyCellIndex)
			throws XmlPullParserException, IOException
	{
		xpp.require(XmlPullParser.START_TAG, null, "results");

		final ImmutableList.Builder<SearchResult> results = ImmutableList.builder();

		for (;;)
		{
			switch (xpp.nextTag())
			{
			case XmlPullParser.START_TAG:
				final String tag = xpp.getName();
				if ("row".equals(tag))
				{
					// The same Dewey column index is applied to every row, so each row is assumed
					// to have its cells in header order.
					results.add(readResult(xpp, deweyCellIndex));
				}
				else
					XppUtils.skipTag(xpp);
				break;
			case XmlPullParser.END_TAG:
				xpp.require(XmlPullParser.END_TAG, null, "results");
				return results.build();
			default:
				break;
			}
		}
	}


	/**
	 * Reads one row and returns on its closing tag. Every cell counts toward the column position,
	 * but only the cell at deweyCellIndex is parsed. The title, author, publisher and pubdate are
	 * taken from child elements of the row whose names are matched without regard to case. A row
	 * lacking any of the six values is rejected.
	 */
	private static SearchResult readResult(final XmlPullParser parser, final int deweyCellIndex)
			throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "row");

		String title = null;
		ImmutableList<String> authors = null;
		String deweyClass = null;
		String permanentLink = null;
		String publisher = null;
		String date = null;

		// Counts cells from 0 in the same order as determineHeaderIndexForDeweyDecimal counts col
		// elements. With Dewey as the sixth header column, the index is 5 and the sixth cell is
		// read.
		int cellCount = 0;

		for (;;)
			switch (parser.nextTag())
			{
			case XmlPullParser.START_TAG:
				final String tag = parser.getName();
				if ("cell".equals(tag))
				{
					// Only the first data/text pair of the Dewey cell is kept. For a cell holding
					// 005.1 and 004.6, the value is 005.1.
					if (cellCount == deweyCellIndex)
					{
						parser.nextTag();
						parser.require(XmlPullParser.START_TAG, null, "data");
						parser.nextTag();
						parser.require(XmlPullParser.START_TAG, null, "text");
						deweyClass = parser.nextText();
						parser.require(XmlPullParser.END_TAG, null, "text");
						parser.nextTag();
						parser.require(XmlPullParser.END_TAG, null, "data");

						// After the extra data elements are passed over, the parser must rest on
						// the closing cell tag, which the require below checks.
						XppUtils.skipTagOccurrences(parser, "data"); // ignore any more data

						parser.require(XmlPullParser.END_TAG, null, "cell");
					}
					else
					{
						XppUtils.skipTag(parser); // ignore the rest
					}
					cellCount++;
				}
				else if ("title".equalsIgnoreCase(tag))
				{
					// title and permanentLink are always set together here, so either being
					// non-null means a title element has already been read.
					if ((title != null) || (permanentLink != null))
						throw new XmlPullParserException("duplicate <title> tag encountered.", parser, null);

					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "data");
					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "text");
					title = parser.nextText();
					parser.require(XmlPullParser.END_TAG, null, "text");

					// the title text is followed by its link
					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "link");
					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "func");
					permanentLink = parser.nextText();
					// note: we're extracting all links this way. Not sure if there are formats of "plink" other than
					// plink:DEFAULT¹

					parser.require(XmlPullParser.END_TAG, null, "func");
					parser.nextTag();
					parser.require(XmlPullParser.END_TAG, null, "link");

					parser.nextTag();
					parser.require(XmlPullParser.END_TAG, null, "data");

					XppUtils.skipTagOccurrences(parser, "data"); // ignore any more data
					// The opening tag was matched ignoring case, so the closing tag is checked the
					// same way instead of with require.
					requireIgnoreCase(parser, "title");
				}
				else if ("author".equalsIgnoreCase(tag))
				{
					if (authors != null)
						throw new XmlPullParserException("duplicate <author> tag encountered.", parser, null);

					final ImmutableList.Builder<String> auths = ImmutableList.builder();
					// Reads data/text pairs until the closing author tag. An author element with
					// no data yields an empty list, which still counts as present.
					while (parser.nextTag() != XmlPullParser.END_TAG)
					{
						parser.require(XmlPullParser.START_TAG, null, "data");
						parser.nextTag();
						parser.require(XmlPullParser.START_TAG, null, "text");
						auths.add(parser.nextText());

						parser.nextTag();
						parser.require(XmlPullParser.END_TAG, null, "data");
					}

					authors = auths.build();
					requireIgnoreCase(parser, "author");
				}
				else if ("publisher".equalsIgnoreCase(tag))
				{
					if (publisher != null)
						throw new XmlPullParserException("duplicate <publisher> tag encountered.", parser, null);

					// Unlike the Dewey cell, each pair here is checked only with require on the
					// closing data tag, so nothing enforces an end tag for text itself; nextText
					// already leaves the parser there.
					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "data");
					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "text");
					publisher = parser.nextText();
					parser.nextTag();
					parser.require(XmlPullParser.END_TAG, null, "data");

					XppUtils.skipTagOccurrences(parser, "data"); // ignore any more data
					requireIgnoreCase(parser, "publisher");
				}
				else if ("pubdate".equalsIgnoreCase(tag))
				{
					if (date != null)
						throw new XmlPullParserException("duplicate <pubdate> tag encountered.", parser, null);

					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "data");
					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "text");
					date = parser.nextText();
					parser.nextTag();
					parser.require(XmlPullParser.END_TAG, null, "data");

					XppUtils.skipTagOccurrences(parser, "data"); // ignore any more data
					requireIgnoreCase(parser, "pubdate");
				}
				else
					XppUtils.skipTag(parser);
				break;
			case XmlPullParser.END_TAG:
				parser.require(XmlPullParser.END_TAG, null, "row");
				// Any missing field is rejected as a whole, so a partial result is never returned.
				if (title == null || authors == null || deweyClass == null || permanentLink == null
						|| publisher == null || date == null)
					throw new XmlPullParserException(
							"search result <row> did not contain all expected fields.", parser, null);
				return new DefaultSearchResult(title, authors, deweyClass, permanentLink, publisher, date);
			default:
				break;
			}
	}


	/**
	 * Used for the title, author, publisher and pubdate elements, whose opening tags are matched
	 * ignoring case; a closing tag that differs only in case is accepted.
	 */
	private static void requireIgnoreCase(final XmlPullParser parser, final String tag)
			throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.END_TAG, null, null);
		if (!tag.equalsIgnoreCase(parser.getName()))
			throw new XmlPullParserException("</" + tag + "> expected.", parser, null);
	}


	/**
	 * Returns the 0-based position of the col whose label equals "Dewey (class) number" exactly,
	 * or -1 if none does. Each col must begin with a label element.
	 */
	private static int determineHeaderIndexForDeweyDecimal(final XmlPullParser xpp)
			throws XmlPullParserException, IOException
	{
		xpp.require(XmlPullParser.START_TAG, null, "header");

		// If several labels match, the last one wins, because the index is overwritten on each
		// match.
		int deweyDecimalColumnIndex = -1;
		int index = 0;

		for (;;)
			switch (xpp.nextTag())
			{
			case XmlPullParser.START_TAG:
				final String tag = xpp.getName();
				if ("col".equals(tag))
				{
					xpp.nextTag();
					xpp.require(XmlPullParser.START_TAG, null, "label");
					final String label = xpp.nextText();
					if ("Dewey (class) number".equals(label))
						deweyDecimalColumnIndex = index;
					// The counter moves forward for every col, matching or not, so the index lines
					// up with the cell count in readResult.
					index++;
					XppUtils.skipToEndOfParent(xpp, "col");
				}
				else
					XppUtils.skipTag(xpp);
				break;
			case XmlPullParser.END_TAG:
				xpp.require(XmlPullParser.END_TAG, null, "header");
				return deweyDecimalColumnIndex;
			default:
				break;
			}
	}


	/**
	 * Fills npp, currpage, start and end in data. A repeated child simply overwrites the earlier
	 * value, and unknown children are skipped.
	 */
	private static void readView(final XmlPullParser parser, final MetaData data)
			throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "view");

		{
			boolean npp = false;
			boolean currpage = false;
			boolean start = false;
			boolean end = false;

			for (;;)
			{
				switch (parser.nextTag())
				{
				case XmlPullParser.START_TAG:
					final String tag = parser.getName();
					if ("npp".equals(tag))
					{
						data.npp = XppUtils.parseNextTextAsInt(parser);
						npp = true;
					}
					else if ("currpage".equals(tag))
					{
						data.currpage = XppUtils.parseNextTextAsInt(parser);
						currpage = true;
					}
					else if ("start".equals(tag))
					{
						data.start = XppUtils.parseNextTextAsInt(parser);
						start = true;
					}
					else if ("end".equals(tag))
					{
						data.end = XppUtils.parseNextTextAsInt(parser);
						end = true;
					}
					else
						XppUtils.skipTag(parser);
					break;
				case XmlPullParser.END_TAG:
					parser.require(XmlPullParser.END_TAG, null, "view");
					// All four values must have been seen, because readSearchResponse checks their
					// ranges and uses start and end to count the rows.
					if (!(npp && currpage && start && end))
						throw new XmlPullParserException("<view> did not contain all expected elements.", parser, null);
					return;
				default:
					break;
				}
			}
		}
	}


	/**
	 * The AssertionError also stops instantiation through reflection, so the class is only ever
	 * used through its static methods.
	 */
	private HorizonSearchResponseParser()
	{
		throw new AssertionError();
	}
}
