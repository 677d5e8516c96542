package uk.ac.dorsator.library.horizon.internal;

import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.ac.dorsator.library.horizon.HorizonInformationPortal;
import uk.ac.dorsator.library.horizon.HorizonInformationPortalFactory;

/** Factory for Horizon Information Portal (HIP) clients.
 */
public class DefaultHipFactory extends HorizonInformationPortalFactory {

	/** Create a factory.
	 * @return A new factory.
	 */
	public static DefaultHipFactory newInstance() {
		return new DefaultHipFactory();
	}

	/**
	 * Private, so newInstance is the only way to build one.
	 */
	private DefaultHipFactory() {
		super();
	}

	@Override
	public HorizonInformationPortal newHipClient(URI portalAddress,	HttpClient httpClient) {
		// Fails here, before any HTTP client is created.
		if (portalAddress == null) {
			throw new NullPointerException("portalAddress was null");
		}
		// Fall back to a new client when none is given.
		final HttpClient client = (httpClient == null ? new DefaultHttpClient() : httpClient);
		return new DefaultHorizonInformationPortal(client, portalAddress);
	}

}
