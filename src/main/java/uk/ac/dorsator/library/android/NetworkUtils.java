package uk.ac.dorsator.library.android;

import android.content.Context;

import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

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
	 * Returns a client that may be shared between threads.
	 */
	public static HttpClient newHttpClient(Context context) {
		return new DefaultHttpClient(new PoolingClientConnectionManager(), null);
	}
}
