/*
 * Fetches a patron's fines and blocks from the Horizon HTTP service and hands the XML body to
 * HorizonFinesResponseParser. requestFines builds a GET URI from a fixed query plus the session id
 * and executes it with the caller's HttpClient. It rejects any status outside 200 to 299, decodes
 * the body with the charset read from the entity, and returns whatever the parser produces. The
 * response entity is consumed in a finally block whether parsing succeeds or throws.
 */
package uk.ac.dorsator.library.horizon.internal;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URLEncodedUtils;
import org.xmlpull.v1.XmlPullParserException;

import uk.ac.dorsator.library.commons.HttpUtils;
import uk.ac.dorsator.library.horizon.HorizonAuthException;
import uk.ac.dorsator.library.horizon.HorizonResponseException;
import uk.ac.dorsator.library.horizon.Session;

final class HorizonFineRequest {

    /**
     * Fixed query parameters sent with every fines request; the session parameter is appended per
     * call, so this list holds everything except it.
     */
    private static final ImmutableList<NameValuePair> DEFAULT_QUERY =
            ImmutableList.of(HttpUtils.nvpair("profile", "cls"),
                    HttpUtils.nvpair("menu", "account"), HttpUtils.nvpair("submenu", "blocks"),
                    HttpUtils.nvpair("GetXML", "true"));

    public static DefaultAccountFines requestFines(HttpClient client,
            URI hipUri, Session session)
            throws ClientProtocolException, IOException, HorizonAuthException,
            HorizonResponseException, XmlPullParserException {
        // Copied into an ArrayList because the immutable default list cannot take the extra
        // session parameter.
        List<NameValuePair> queryParams = new ArrayList<>(DEFAULT_QUERY);
        queryParams.add(HttpUtils.nvpair("session", session.getSessionId()));
        String query = URLEncodedUtils.format(queryParams, "UTF-8");
        URI uri = HttpUtils.uriWithQuery(hipUri, query);
        HttpResponse response = null;
        try {
            response = client.execute(HttpUtils.gzippedGetRequest(uri));
            final int status = response.getStatusLine().getStatusCode();
            // Any status from 200 to 299 passes; a 302 or 404, for example, ends the call here
            // with HorizonResponseException before the body is read.
            if (status < 200 || status >= 300) {
                throw new HorizonResponseException(
                        "Server responded with non 2XX status: " + status);
            }
            HttpEntity entity = response.getEntity();
            Charset charset = HttpUtils.determineCharset(entity);
            Reader reader =
                    new InputStreamReader(HttpUtils.getUncompressedEntity(response
                            .getEntity()), charset);
            // Parsing happens inside the try, so the finally block runs after the reader has been
            // read through or after the parser throws.
            return HorizonFinesResponseParser.parseResponse(reader);
        } finally {
            // Consuming the entity lets the client release the connection. The response stays null
            // if execute itself threw, hence the null check.
            if (response != null && response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        }
    }

    private HorizonFineRequest() {
    }

}
