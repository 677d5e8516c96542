package uk.ac.dorsator.library.android.db;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * How values are stored in and shown from the app's tables.
 */
public final class DataTransformations {

	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("dd/MM/yyyy");

	/** Splits the comma-joined author lists that are stored in the tables. */
	public static final Splitter COMMA_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

	private static final Joiner COMMA_JOINER = Joiner.on(", ");

	private DataTransformations() {
		throw new AssertionError();
	}

	public static StringBuilder createAuthorStringInBuffer(StringBuilder buffer, Iterable<String> authors) {
		return COMMA_JOINER.appendTo(buffer, authors);
	}
}
