package uk.ac.dorsator.library.android;

import android.content.Context;

import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import uk.ac.dorsator.library.horizon.HorizonInformationPortal;
import uk.ac.dorsator.library.horizon.HorizonInformationPortalFactory;

/**
 * Makes the clients that reach the library's servers named in the string resources.
 */
public final class NetworkUtils {
	private NetworkUtils() {
		throw new AssertionError();
	}

	public static HorizonInformationPortal newHipPortal(Context context) {
		return HorizonInformationPortalFactory.newInstance().newHipClient(
				URI.create(context.getString(R.string.hipUri)), newHttpClient(context));
	}

	/**
	 * Returns a client that may be shared between threads. Responses are handed on as the server
	 * sent them: the callers uncompress gzipped entities themselves.
	 */
	public static HttpClient newHttpClient(Context context) {
		return HttpClientBuilder.create().disableContentCompression().build();
	}
}
