/*
 * Reads and renews a library patron's current loans through a Horizon web portal, and both paths
 * end in one shared response handler. getLoans sends a gzip-capable GET whose query carries the
 * session and fixed account-menu parameters. renew POSTs the same parameters as a form, together
 * with a renew flag and one key per item. handleLoansResponse checks the status, parses the XML
 * body, confirms the session is still authenticated and builds the requested result type from the
 * itemsoutdata node. The only shared state is constant parameter pairs and a compiled XPath, so
 * the static methods need no call order.
 */
package uk.ac.dorsator.library.horizon.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Iterables.transform;
import static javax.xml.xpath.XPathConstants.BOOLEAN;
import static javax.xml.xpath.XPathConstants.NODE;
import static org.apache.http.client.utils.URLEncodedUtils.format;
import static uk.ac.dorsator.library.commons.HttpUtils.nvpair;
import static uk.ac.dorsator.library.commons.HttpUtils.updateRequestToSupportGzipEntity;
import static uk.ac.dorsator.library.commons.HttpUtils.uriWithQuery;
import static uk.ac.dorsator.library.commons.XPaths.compile;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import uk.ac.dorsator.library.commons.HttpUtils;
import uk.ac.dorsator.library.horizon.AccountLoans;
import uk.ac.dorsator.library.horizon.HorizonAuthException;
import uk.ac.dorsator.library.horizon.HorizonResponseException;
import uk.ac.dorsator.library.horizon.RenewedAccountLoans;
import uk.ac.dorsator.library.horizon.Session;

final class HorizonLoans {

	/**
	 * Constant parameters used by both the GET and the POST; together they select the account
	 * items-out view and ask the portal for XML rather than HTML.
	 */
	private static final NameValuePair PROFILE_NVP = nvpair("profile", "cls");
	private static final NameValuePair MENU_NVP = nvpair("menu", "account");
	private static final NameValuePair SUBMENU_NVP = nvpair("submenu", "itemsout");
	private static final NameValuePair XML_NVP = nvpair("GetXML", "true");
	private static final NameValuePair RENEWITEMS_NVP = nvpair("renewitems", "Renew");

	/**
	 * Absolute path, so it finds the node from the document element passed in below; with NODE it
	 * yields null when the element is missing.
	 */
	private static final XPathExpression ITEMS_OUT = compile("/patronpersonalresponse/itemsoutdata");

	private static final Header RENEW_CONTENT_TYPE =
	    new BasicHeader("Content-Type", "application/x-www-form-urlencoded");

	/**
	 * Gives every holding key its own renewitemkeys pair, so the form repeats that field name once
	 * per item to renew.
	 */
	private static Function<String, NameValuePair> KEY_TO_NVP =
	    new Function<String, NameValuePair>() {

		@Override
        public NameValuePair apply(String input) {
	        return nvpair("renewitemkeys", input);
        }
	};

	private HorizonLoans() {};

	/**
	 * Session id comes first, then the four constants; values are URL-encoded as UTF-8, e.g.
	 * session id abc gives session=abc&profile=cls&menu=account&submenu=itemsout&GetXML=true.
	 */
	private static URI buildRequestUrl(URI portalUrl, Session session) {

		final List<? extends NameValuePair> qparams =
		    ImmutableList.of(nvpair("session", session.getSessionId()), PROFILE_NVP, MENU_NVP, SUBMENU_NVP,
		                     XML_NVP);

		final String query = format(qparams, "UTF-8");
		return uriWithQuery(portalUrl, query);
	}

	public static AccountLoans getLoans(HttpClient client, URI portalUrl, Session session)
	    throws ClientProtocolException, IOException, HorizonResponseException, HorizonAuthException {
		final URI url = buildRequestUrl(portalUrl, session);
		final HttpResponse response = client.execute(HttpUtils.gzippedGetRequest(url));
		return handleLoansResponse(response, AccountLoans.class);
	}

	private static <T extends AccountLoans> T handleLoansResponse(HttpResponse response, Class<T> resultType)
	    throws HorizonResponseException, HorizonAuthException, IOException {

		// Only exactly 200 is accepted; the body is drained before throwing so HttpClient can
		// release the connection.
		if (response.getStatusLine().getStatusCode() != 200) {
			if (response.getEntity() != null) response.getEntity().consumeContent();
			throw new HorizonResponseException("Request failed: " + response.getStatusLine());
		}

		try {
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			    .parse(HttpUtils.getUncompressedEntity(response.getEntity()));

			final Element docElem = doc.getDocumentElement();

			// Checked before the structure test so that an expired session surfaces as
			// HorizonAuthException rather than a malformed-response error.
			if (!(Boolean)HorizonConstants.AUTH_SUCCESS_PATH.evaluate(docElem, BOOLEAN)) {
				throw new HorizonAuthException("Authentication failed. Invalid session.");
			}

			final Node itemsout = (Node)ITEMS_OUT.evaluate(docElem, NODE);
			if (itemsout == null)
				throw new HorizonResponseException("structure of the response XML doc was unexpected.");

			final DefaultAccountLoans result;

			// The renewed type is tested first because renew passes it as a T bounded by
			// AccountLoans, so the AccountLoans test would also match it and pick the plain
			// parser.
			if (RenewedAccountLoans.class.isAssignableFrom(resultType)) {
				result = DefaultRenewedAccountLoans.fromXml(itemsout);
			} else if (AccountLoans.class.isAssignableFrom(resultType)) {
				result = DefaultAccountLoans.fromXml(itemsout);
			} else {
				throw new RuntimeException("Bad resultType: " + resultType);
			}
			// The cast holds because each branch builds the Default implementation matching the
			// class the caller asked for.
			return (T)result;

		} catch (ParserConfigurationException e) {
			// A parser that cannot be configured is a local setup problem, not a bad response, so
			// it is thrown unchecked.
			throw new RuntimeException("Failed to instanciate Document before parsing.", e);
		} catch (SAXException e) {
			throw new HorizonResponseException("Response XML was invalid.", e);
		} catch (XPathExpressionException e) {
			throw new HorizonResponseException("structure of the response XML doc was unexpected.");
		}
	}

	public static RenewedAccountLoans renew(HttpClient client, URI portalUrl, Session session, Set<String> holdingKeys)
	    throws ClientProtocolException, IOException, HorizonResponseException, HorizonAuthException {

		// An empty set would send a renew request naming no items, so it is rejected up front.
		checkArgument(!holdingKeys.isEmpty(), "holdingKeys must not be empty");
		checkNotNull(portalUrl, "portalUrl");

		try {
			// Posts to the portal URL itself; every parameter, including the session, travels in
			// the form body.
			final HttpPost request = updateRequestToSupportGzipEntity(new HttpPost(portalUrl));

			request.setHeader(RENEW_CONTENT_TYPE);

			// Keys {k1, k2} give session, profile=cls, renewitems=Renew, renewitemkeys=k1,
			// renewitemkeys=k2, then menu, submenu and GetXML, in that order.
			final ImmutableList<? extends NameValuePair> params =
			    ImmutableList.<NameValuePair>builder().add(nvpair("session", session.getSessionId())).add(PROFILE_NVP)
			        .add(RENEWITEMS_NVP).addAll(transform(holdingKeys, KEY_TO_NVP)).add(MENU_NVP).add(SUBMENU_NVP)
			        .add(XML_NVP).build();

			// This constructor declares UnsupportedEncodingException, which is caught below and
			// rethrown unchecked.
			request.setEntity(new UrlEncodedFormEntity(params));

			final HttpResponse response = client.execute(request);

			// The renewal reply is the same items-out XML, so it goes through the same checks and
			// is parsed as the renewed result type.
			return handleLoansResponse(response, RenewedAccountLoans.class);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
