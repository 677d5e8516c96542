/*
 * Implements the portal interface by holding one HTTP client and the portal's base URI, and
 * passing both to helper classes for loans, renewals, search, item lookup and fines. Pull-parser
 * failures from those helpers are wrapped in HorizonResponseException. Logging in is done here in
 * two steps: newSession first fetches a session ID with a fixed XML query, then sends that ID with
 * the username and password as a second request. The Session is built from the session ID in the
 * login reply. Both replies are parsed into a DOM and read with XPath, and a reply with no session
 * text is rejected.
 */
package uk.ac.dorsator.library.horizon.internal;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import uk.ac.dorsator.library.commons.HttpUtils;
import uk.ac.dorsator.library.commons.XPaths;
import uk.ac.dorsator.library.horizon.Account;
import uk.ac.dorsator.library.horizon.AccountFines;
import uk.ac.dorsator.library.horizon.AccountLoans;
import uk.ac.dorsator.library.horizon.HorizonAuthException;
import uk.ac.dorsator.library.horizon.HorizonException;
import uk.ac.dorsator.library.horizon.HorizonInformationPortal;
import uk.ac.dorsator.library.horizon.HorizonResponseException;
import uk.ac.dorsator.library.horizon.Item;
import uk.ac.dorsator.library.horizon.Loan;
import uk.ac.dorsator.library.horizon.RenewedAccountLoans;
import uk.ac.dorsator.library.horizon.SearchNarrowing;
import uk.ac.dorsator.library.horizon.SearchResponse;
import uk.ac.dorsator.library.horizon.Session;

class DefaultHorizonInformationPortal implements HorizonInformationPortal {

    /**
     * Matches session text under any root element, unlike the lookup in getSession, which requires
     * the root element to be named searchresponse.
     */
    private static final XPathExpression SESSION_PATH = XPaths.compile("/*/session/text()");

    private static final Function<Loan, String> LOAN_TO_KEY = new Function<Loan, String> () {
        @Override
        public String apply(Loan input) { return input.getHoldingKey(); }
    };

    /**
     * The client and the base URI are shared by every request this instance makes; both are set
     * once in the constructor and never replaced.
     */
    private final HttpClient mHttpClient;
    private final URI mHipUrl;

    /**
     * Both arguments are required. A null client is reported before a null URL, each as a
     * NullPointerException that names the argument.
     */
    public DefaultHorizonInformationPortal(HttpClient httpClient, URI portalUrl) {
        if(httpClient == null) {
            throw new NullPointerException("httpClient was null");
        } else if(portalUrl == null) {
            throw new NullPointerException("portalUrl was null");
        }

        this.mHttpClient = httpClient;
        this.mHipUrl = portalUrl;
    }

    @Override
    public AccountLoans getLoans(final Session session) throws HorizonException, IOException {
        return HorizonLoans.getLoans(this.mHttpClient, this.mHipUrl, session);
    }

    @Override
    public Session newSession(Account account) throws HorizonException, IOException {
        // A null account is not supported and fails with an unchecked RuntimeException rather than
        // a HorizonException.
        if(account == null) {
            throw new RuntimeException("account was null - TODO: implement standard sesion");
        }

        // The password is passed on in its toString form.
        return createAuthenticatedSession(account.getUsername(), account.getPassword().toString());
    }

    /**
     * Keeps the scheme, user info, host, port and path of the base URI, replaces any query with
     * the fixed one that asks for the account menu as XML, and drops the fragment. For a base
     * whose query is x=1 and fragment is top, the result has the same path, carries only the fixed
     * query and has no fragment. A URISyntaxException is rethrown as an unchecked exception.
     */
    private static URI buildSessionQueryUri(URI base) {
        try {
            return new URI(base.getScheme(), base.getUserInfo(), base.getHost(), base.getPort(), base.getPath(),
                    "profile=cls&menu=account&GetXML=true", null);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Error rebuilding URI");
        }
    }

    /**
     * Builds the login query in a fixed order, with the session ID from the first request and the
     * credentials sent as sec1 and sec2. Each value is form-encoded as UTF-8, so a password such
     * as a b&c is sent as a+b%26c and cannot split into extra parameters.
     */
    private static URI buildLoginQueryUri(URI base, String session, String username, String password) {

        final List<NameValuePair> params = new ArrayList<>(6);
        params.add(new BasicNameValuePair("profile", "cls"));
        params.add(new BasicNameValuePair("menu", "account"));
        params.add(new BasicNameValuePair("GetXML", "true"));
        params.add(new BasicNameValuePair("session", session));
        params.add(new BasicNameValuePair("sec1", username));
        params.add(new BasicNameValuePair("sec2", password));

        final String query = URLEncodedUtils.format(params, "UTF-8");

        return HttpUtils.uriWithQuery(base, query);
    }

    /**
     * The two requests must run in this order because the login request carries the session ID
     * returned by the first. XPath, SAX and parser-setup failures become HorizonResponseException,
     * while IO and Horizon errors, including a failed login, pass through unchanged.
     */
    private Session createAuthenticatedSession(String username, String password)
            throws ClientProtocolException, IOException, HorizonException {

        try {
            // get a session ID
            final HttpGet sessionRequest = HttpUtils.gzippedGetRequest(buildSessionQueryUri(this.mHipUrl));
            HttpResponse sessionGetResponse = this.mHttpClient.execute(sessionRequest);
            // If the first reply holds no session ID, this throws before any credentials are sent.
            final String session = getSession(sessionGetResponse);

            // login with session
            final HttpGet authenticationRequest = HttpUtils.gzippedGetRequest(
                    buildLoginQueryUri(this.mHipUrl, session, username, password));
            HttpResponse authenticationResponse = this.mHttpClient.execute(authenticationRequest);
            // The returned Session holds the ID read from the login reply, not the one sent with
            // the request.
            return new Session(checkAuthenticationSucceeded(authenticationResponse));

        } catch (XPathExpressionException e) {
            throw new HorizonResponseException("Error evaluating xpath expression.", e);
        } catch (SAXException e) {
            throw new HorizonResponseException("Error parsing XML response.", e);
        } catch (ParserConfigurationException e) {
            throw new HorizonResponseException("Error instanciating parser.", e);
        }
    }

    /**
     * Checks the status first, then parses the possibly compressed body into a DOM. XPath string
     * evaluation yields an empty string when the node is missing, so the empty check below is what
     * turns a reply without a session element into a HorizonResponseException.
     */
    private static String getSession(
            HttpResponse response) throws SAXException, IOException, ParserConfigurationException,
            XPathExpressionException, HorizonResponseException {

        // check response status
        HttpUtils.response_2XX_OK_OrThrow(response);

        // Parse the payload
        Document document = DocumentBuilderFactory.newInstance().
                newDocumentBuilder().parse(HttpUtils.getUncompressedEntity(response.getEntity()));

        // Query document for session and do some basic sanitisation (ensure one is returned)
        final String sessionId = XPathFactory.newInstance().newXPath().evaluate("/searchresponse/session/text()",
                document.getDocumentElement());

        if(sessionId == null || sessionId.length() == 0) {
            throw new HorizonResponseException("No session ID recieved.");
        }

        return sessionId;
    }

    /**
     * Uses the same status check and parsing as getSession, but tests the success flag before
     * looking for the session. Wrong credentials therefore give HorizonAuthException, and only a
     * successful reply that lacks session text gives HorizonResponseException.
     */
    private static String checkAuthenticationSucceeded(HttpResponse response) throws SAXException, IOException,
            ParserConfigurationException, XPathExpressionException, HorizonResponseException, HorizonAuthException {
        // check response status
        HttpUtils.response_2XX_OK_OrThrow(response);

        // Parse the payload
        Document document = DocumentBuilderFactory.newInstance().
                newDocumentBuilder().parse(HttpUtils.getUncompressedEntity(response.getEntity()));

        // firstly we need to check authentication was successful
        final boolean success = (Boolean) HorizonConstants.AUTH_SUCCESS_PATH.evaluate(
                document.getDocumentElement(), XPathConstants.BOOLEAN);

        if(!success) {
            throw new HorizonAuthException("Authentication failed. Probably username/password.");
        }

        final String sessionId = SESSION_PATH.evaluate(document.getDocumentElement());
        if(sessionId == null || sessionId.length() == 0) {
            throw new HorizonResponseException("Authentication succeeded but no session ID was recieved.");
        }

        return sessionId;
    }

    @Override
    public RenewedAccountLoans renewByHoldingKeys(Session session, Collection<String> holdingKeys)
            throws HorizonResponseException, HorizonAuthException, IOException {

        // A null session fails here. A null collection fails at the size call with a
        // NullPointerException, and an empty one fails with IllegalArgumentException.
        Preconditions.checkNotNull(session, "session");
        Preconditions.checkArgument(holdingKeys.size() >= 1, "holdingKeys cannot be empty");

        // Copying into an ImmutableSet drops duplicate keys, so the keys a, a, b renew a and b
        // once each; the copy also rejects null elements.
        return HorizonLoans.renew(this.mHttpClient, this.mHipUrl, session, ImmutableSet.copyOf(holdingKeys));
    }

    @Override
    public SearchResponse search(String query, SearchNarrowing narrowing, int page, int resultsPerPage)
            throws HorizonResponseException, IOException {

        try {
            // The query, page and page size are passed through without checks; only pull-parser
            // failures are translated here.
            return HorizonSearch.searchRequest(this.mHttpClient, this.mHipUrl, query, narrowing, page, resultsPerPage);
        } catch (XmlPullParserException e) {
            throw new HorizonResponseException("Error parsing response XML.", e);
        }
    }

    @Override
    public Item getItem(String id) throws HorizonException, IOException {
        try {
            return HorizonItemRequest.requestItem(this.mHttpClient, this.mHipUrl, id);
        } catch (XmlPullParserException e) {
            throw new HorizonResponseException("Unable to parse XML response.", e);
        }
    }

    @Override
    public AccountFines getFines(Session session)
            throws IOException, HorizonAuthException, HorizonResponseException {

        // Unlike search and getItem, fines need a session, so a null one is rejected before any
        // request is made.
        Preconditions.checkNotNull(session, "session");

        try {
            return HorizonFineRequest.requestFines(this.mHttpClient, this.mHipUrl, session);
        } catch (XmlPullParserException e) {
            throw new HorizonResponseException("Unable to parse server response.", e);
        }
    }
}
