package uk.ac.dorsator.library.commons;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

import uk.ac.dorsator.library.horizon.HorizonResponseException;

/**
 * Utilities for interacting with HttpComponents' classes.
 */
public class HttpUtils {

    private HttpUtils() {}

    /**
     * @return a new BasicNameValuePair.
     */
    public static NameValuePair nvpair(String name, String value) {
        return new BasicNameValuePair(name, value);
    }

    /**
     * Sets (replacing if necessary) the query string of a URI. Does not validate the query string.
     */
    public static URI uriWithQuery(URI base, String query) {
        try {
            return new URI(new URI(
                    base.getScheme(),
                    base.getUserInfo(),
                    base.getHost(),
                    base.getPort(),
                    base.getPath(),
                    null,
                    null) + "?" + query + (base.getRawFragment() == null ? "" : "#" + base.getRawFragment()));
        } catch (URISyntaxException e) {
            // Reached by an unencoded query, e.g. one containing a space.
            throw new IllegalArgumentException(
                    "Failed to recreate URI. " +
                    "query string must be invalid.",
                    e);
        }
    }

    /**
     * Adds the gzip Accept-Encoding header to the request.
     *
     * @param request the request to dress up
     * @param <T> the request type
     * @return the modified request
     * @see {@link #getUncompressedEntity(org.apache.http.HttpEntity)}
     */
    public static <T extends HttpRequest> T updateRequestToSupportGzipEntity(T request) {
        // addHeader appends, so calling this twice sends two Accept-Encoding headers.
        request.addHeader("Accept-Encoding", "gzip");
        return request;
    }

    /**
     * Creates an http get request from the given uri that asks for a gzipped response. The
     * get request is pre-dressed to support the gzip content encoding.
     *
     * @param uri The uri to make a get request to.
     * @return A gzip ready get request.
     */
    public static HttpGet gzippedGetRequest(URI uri) {
        return updateRequestToSupportGzipEntity(new HttpGet(uri));
    }

    /**
     * Gets the uncompressed contents of the given httpEntity. If the content encoding
     * contains gzip, the content is wrapped in a gzip decompressing stream.
     *
     * @param entity The http entity to uncompress.
     * @return The uncompressed input stream.
     * @throws IOException If the uncompressed stream could not be constructed.
     */
    public static InputStream getUncompressedEntity(HttpEntity entity)
            throws IOException
    {
        Header encoding = entity.getContentEncoding();
        InputStream content = entity.getContent();
        // Any Content-Encoding value containing "gzip" selects decompression, and the match is
        // case-sensitive. GZIPInputStream reads the gzip header on construction, so a bad stream
        // throws IOException here.
        return (encoding == null ||
                encoding.getValue() == null ||
                !encoding.getValue().contains("gzip") ?
                    content :
                    new GZIPInputStream(content));
    }

    /**
     * Extracts the 'charset=X' parameter from the Content-Type header if available and
     * returns it. If no such parameter is available or the Content-Type header is not
     * available, ISO_8859_1 is returned.
     *
     * @param entity An httpentity whose Content-Type header may contain a charset parameter.
     * @return The charset.
     */
    public static Charset determineCharset(HttpEntity entity) {
        // ISO-8859-1 is the HTTP/1.1 default for text content.
        return determineCharset(entity, Charsets.ISO_8859_1);
    }


    /**
     * Extracts the 'charset=X' parameter from the Content-Type header if available and
     * returns it. If no such parameter is available or the Content-Type header is not
     * available, then the charset provided is returned.
     *
     * @param entity An httpentity whose Content-Type header may contain a charset parameter.
     * @param _default The charset to return if there is no Content-Type or charset parameter.
     * @return The charset.
     */
    public static Charset determineCharset(HttpEntity entity, Charset _default) {
        Header ctype = entity.getContentType();
        Charset charset;
        // The labelled block lets each early exit assign charset exactly once, which keeps it
        // definitely assigned at the return.
        charset_find:
        {
            if (ctype == null) {
                charset = _default;
                break charset_find;
            }
            HeaderElement[] elements = ctype.getElements();
            if (elements == null) {
                charset = _default;
                break charset_find;
            }
            // The first element whose charset the JVM recognises wins. Unknown or illegal names
            // are skipped and fall back to the default. For example, "text/html; charset=utf-8"
            // gives UTF-8.
            for (HeaderElement element : elements) {
                NameValuePair nvp = element.getParameterByName("charset");
                if (nvp != null) {
                    try {
                        charset = Charset.forName(nvp.getValue());
                        break charset_find;
                    } catch(Exception e) {/*charset seems not exist*/}
                }
            }
            charset = _default;
        }
        return charset;
    }

    /**
     * Throws a {@link HorizonResponseException} if the given response does not have a status
     * code that is in the 2XX range.
     *
     * @param response The response to check the status code of.
     */
    public static void response_2XX_OK_OrThrow(HttpResponse response)
            throws HorizonResponseException
    {
        final int code = response.getStatusLine().getStatusCode();
        // 200 through 299 pass. Redirects and everything else throw, and the body is left unread.
        if (code < 200 || code >= 300) {
            throw new HorizonResponseException("Server responded to request with non 2XX status " +
                                               "code: " + response.getStatusLine());
        }
    }

}
