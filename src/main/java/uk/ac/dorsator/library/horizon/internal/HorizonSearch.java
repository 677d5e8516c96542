/*
 * Runs one page of a catalogue search against a Horizon portal and returns the parsed results.
 * searchRequest validates its arguments and appends a query built by buildQuery to the portal URI.
 * It then issues a gzip-capable GET and rejects any non-2xx status. The body is decoded with the
 * entity's charset and streamed to HorizonSearchResponseParser. A finally block drains the entity
 * on every path that got a response.
 */
package uk.ac.dorsator.library.horizon.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.http.client.utils.URLEncodedUtils.format;
import static uk.ac.dorsator.library.commons.HttpUtils.nvpair;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.xmlpull.v1.XmlPullParserException;

import uk.ac.dorsator.library.commons.HttpUtils;
import uk.ac.dorsator.library.horizon.HorizonResponseException;
import uk.ac.dorsator.library.horizon.SearchNarrowing;
import uk.ac.dorsator.library.horizon.SearchResponse;

class HorizonSearch {

    public static SearchResponse searchRequest(final HttpClient httpClient, final URI hipUri, final String query,
                                               final SearchNarrowing narrow, final int pageNo, final int resultsPerPage)
                    throws IOException, HorizonResponseException, XmlPullParserException {

        checkNotNull(httpClient);
        checkNotNull(hipUri);
        checkNotNull(query);
        checkNotNull(narrow);
        // Pages count from 1; zero or a negative page number or page size fails with
        // IllegalArgumentException before any request is sent.
        checkArgument(pageNo > 0, "page");
        checkArgument(resultsPerPage > 0, "resultsPerPage");

        final URI uri = HttpUtils.uriWithQuery(hipUri, buildQuery(query, narrow, pageNo, resultsPerPage));

        HttpResponse response = null;

        try {
            response = httpClient.execute(HttpUtils.gzippedGetRequest(uri));

            final int status = response.getStatusLine().getStatusCode();

            // Any 2xx status is accepted here, unlike the loans code, which requires exactly 200.
            if (status < 200 || status >= 300) {
                throw new HorizonResponseException("Server responded with non 2XX status: " + status);
            }

            final HttpEntity entity = response.getEntity();

            // The charset is read from the entity's headers, and the decompressed stream is
            // decoded with it, so non-UTF-8 replies are read correctly.
            final Charset charset = HttpUtils.determineCharset(entity);
            final InputStream in = HttpUtils.getUncompressedEntity(entity);
            final Reader reader = new InputStreamReader(in, charset);

            return HorizonSearchResponseParser.parseResponse(reader);
        } finally {
            // Runs after a successful parse, a bad status or a parser exception alike; if execute
            // itself threw, response is still null and there is nothing to drain.
            if (response != null && response.getEntity() != null) response.getEntity().consumeContent();
        }
    }

    private static String buildQuery(final String query, final SearchNarrowing narrow, final int pageNo,
                                     final int numResultsPerPage) {

        // Page 2 of "red cats" at 20 per page gives page=2&term=red+cats&npp=20&index=<narrowing
        // code>&GetXML=true, with spaces encoded as plus signs.
        final List<NameValuePair> queryParams = Arrays.asList(nvpair("page", Integer.toString(pageNo)),
                                                              nvpair("term", query),
                                                              nvpair("npp", Integer.toString(numResultsPerPage)),
                                                              nvpair("index", narrow.getShortcutCode()),
                                                              nvpair("GetXML", "true"));

        return format(queryParams, Charsets.UTF_8.name());
    }

    /**
     * Static-only holder; the AssertionError also stops instantiation through reflection.
     */
    private HorizonSearch() {
        throw new AssertionError();
    }
}
