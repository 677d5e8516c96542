/*
 * Builds cover image URLs from link ids and downloads image bodies with a byte limit. getImageUri
 * extracts the numeric cover id from a link id and appends it to a base URI, which is read once
 * from string resources and cached in a static field. fetchImageBytes returns either the body
 * bytes or the non-2xx status code. It throws InvalidResponseException for bodies that are not
 * images, have an unknown or oversized length, or do not match their declared length.
 */
package uk.ac.dorsator.library.android.coverimages;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;

import uk.ac.dorsator.library.android.R;
import uk.ac.dorsator.library.android.util.DataFormatException;
import uk.ac.dorsator.library.android.util.InvalidResponseException;

class CoverImageHttp
{
    /**
     * matches() must cover the whole link id, and group 1 is the middle number, e.g.
     * "full=12~!345~!6" yields "345".
     */
    private static final Pattern LINK_ID_PATTERN = Pattern.compile("full=[0-9]+~!([0-9]+)~![0-9]+");
    private static URI sBaseUri = null;

    private CoverImageHttp() {}

    /**
     * Exactly one side of the returned pair is set: the bytes with a null status on success, or
     * null bytes with the status code, e.g. (null, 404).
     */
    static Pair<byte[], Integer> fetchImageBytes(HttpClient client, URI uri, long maxBytes)
            throws ClientProtocolException, IOException, InvalidResponseException
    {
        final HttpGet get = new HttpGet(uri);

        final HttpResponse r = client.execute(get);
        final HttpEntity entity = r.getEntity();
        try {
            final int status = r.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                return Pair.create((byte[]) null, status);
            }

            // A missing Content-Type header is rejected the same way as a non-image type.
            String contentType = entity.getContentType() != null ? entity.getContentType().getValue() : null;
            if (contentType == null || !contentType.startsWith("image/")) {
                throw new InvalidResponseException("Unexpected content type: " + contentType);
            }

            // The array is sized from the declared length before reading, so a length the entity
            // reports as unknown (negative) cannot be handled.
            long length = entity.getContentLength();
            if (length < 0) {
                throw new InvalidResponseException("Unknown content length: " + length);
            }
            if (length > maxBytes) {
                throw new InvalidResponseException(
                        String.format("Response length (%d) exceeded maximum byte count (%d).",
                                length, maxBytes));
            }

            InputStream is = null;
            // With the caller's 64 KiB cap the length always fits in an int.
            final byte[] data = new byte[(int) length];
            try {
                is = entity.getContent();
                copyStream(is, data);
            }
            finally {
                if (is != null) {
                    is.close();
                }
            }

            return Pair.create(data, (Integer) null);
        }
        finally {
            // Runs on every path, including the early status return and each throw, so the entity
            // content is always consumed.
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }

    /**
     * Fills dest exactly. Reading stops when read returns 0 (array full) or -1, e.g. a declared
     * length of 100 with only 80 bytes sent leaves offset at 80 and throws. The extra single-byte
     * read then rejects a body longer than declared.
     */
    private static void copyStream(InputStream is, byte[] dest)
            throws InvalidResponseException, IOException
    {
        int bytesRead, offset = 0;
        while ((bytesRead = is.read(dest, offset, dest.length - offset)) > 0) {
            offset += bytesRead;
        }

        if (offset != dest.length) {
            throw new InvalidResponseException("Not enough bytes read from stream.");
        }

        if (is.read() != -1) {
            throw new InvalidResponseException("Stream not at EOF after filling array.");
        }
    }

    public static URI getImageUri(Context context, String linkId) throws DataFormatException
    {
        URI base = getCoverBaseUri(context);

        String path = base.getPath();
        String coverId = getCoverId(linkId);
        // Avoids a doubled or missing slash: "/covers/" and "/covers" both become "/covers/345".
        if (path.endsWith("/")) {
            path = path + coverId;
        }
        else {
            path = path + "/" + coverId;
        }

        try {
            // Only scheme, host, port and path are kept, and the query and fragment are dropped.
            return URIUtils.createURI(
                    base.getScheme(), base.getHost(), base.getPort(),
                    path, null, null);
        } catch (URISyntaxException e) {
            throw new DataFormatException("Failed to assemble cover image URI.", e);
        }
    }

    private static String getCoverId(String linkId) throws DataFormatException
    {
        final Matcher m = LINK_ID_PATTERN.matcher(linkId);
        if (!m.matches()) {
            throw new DataFormatException("LinkID was not of expected format: " + linkId);
        }

        return m.group(1);
    }

    private static URI getCoverBaseUri(Context context)
    {
        // Built on first use: scheme, host and port come from coverImageUriBase, and the path
        // comes from coverImagePathBase. A missing resource or malformed URI becomes a
        // RuntimeException.
        if (sBaseUri == null) {
            Resources resources = context.getResources();

            URI uri = URI.create(resources.getString(R.string.coverImageUriBase));
            try {
                sBaseUri = URIUtils.createURI(
                        uri.getScheme(), uri.getHost(), uri.getPort(),
                        resources.getString(R.string.coverImagePathBase),
                        null, null);
            } catch (Resources.NotFoundException e) {
                throw new RuntimeException("Bad constant URI data", e);
            } catch (URISyntaxException e) {
                throw new RuntimeException("Bad constant URI data", e);
            }
        }

        return sBaseUri;
    }
}
