/*
 * Fetches one catalogue item from the Horizon HTTP service by its identifier and parses the XML
 * reply into a DefaultItem. requestItem checks its arguments and sends a GET with the item id and
 * the GetXML flag. It rejects non-2xx statuses and passes a reader over the uncompressed body to
 * HorizonItemResponseParser, and the entity is consumed in finally on every exit path.
 */
package uk.ac.dorsator.library.horizon.internal;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URLEncodedUtils;
import org.xmlpull.v1.XmlPullParserException;

import uk.ac.dorsator.library.commons.HttpUtils;
import uk.ac.dorsator.library.horizon.HorizonException;
import uk.ac.dorsator.library.horizon.HorizonResponseException;

final class HorizonItemRequest {

    public static DefaultItem requestItem(HttpClient client, URI hipUri,
            String itemID)
            throws HorizonException,
            IOException,
            XmlPullParserException {
        // Guava's checkNotNull throws NullPointerException with these messages before any request
        // is built.
        Preconditions.checkNotNull(client, "client cannot be null");
        Preconditions.checkNotNull(hipUri, "hipUri cannot be null");
        Preconditions.checkNotNull(itemID, "itemID cannot be null");
        String query = URLEncodedUtils.format(Arrays.asList(HttpUtils.nvpair("uri", itemID),
                HttpUtils.nvpair("GetXML", "true")), "UTF-8");
        URI uri = HttpUtils.uriWithQuery(hipUri, query);
        HttpResponse response = null;
        try {
            response = client.execute(HttpUtils.gzippedGetRequest(uri));
            final int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                throw new HorizonResponseException(
                        "Server responded with non 2XX status: " + status);
            }
            InputStream stream =
                    HttpUtils.getUncompressedEntity(response.getEntity());
            Reader reader = new InputStreamReader(stream,
                    HttpUtils.determineCharset(response.getEntity(), Charset.defaultCharset()));
            return HorizonItemResponseParser.readItemResponse(reader);
        } finally {
            // Runs after parsing or after any exception; response is null only when execute threw.
            if (response != null && response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        }
    }

    private HorizonItemRequest() {
        // Throwing makes even reflective instantiation fail.
        throw new AssertionError();
    }

}
