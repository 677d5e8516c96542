package uk.ac.dorsator.library.horizon;

import java.net.URI;

import org.apache.http.client.HttpClient;

import uk.ac.dorsator.library.horizon.internal.DefaultHipFactory;

/**
 * Callers obtain portals through newInstance. That always returns DefaultHipFactory, so other
 * subclasses are never picked by it.
 */
public abstract class HorizonInformationPortalFactory {

	/** Instantiates a <tt>HorizonInformationPortalFactory</tt>.
	 *
	 * @return A new factory
	 */
	public static HorizonInformationPortalFactory newInstance() {
		// Each call creates a new factory, and no instance is shared.
		return DefaultHipFactory.newInstance();
	}

	/** Create a new HIP client.
	 * @param portalAddress Base URI of the portal. 
	 * @param httpClient HTTP client to use for requests. May be <tt>null</tt> 
	 * to create a new {@link HttpClient} implicitly.
	 * @return The HIP client.
	 */
	public abstract HorizonInformationPortal newHipClient(URI portalAddress, HttpClient httpClient);
}
