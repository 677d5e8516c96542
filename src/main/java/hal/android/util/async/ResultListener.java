/*
 * Callback handed the key and the completed Future of an asynchronous calculation.
 */
package hal.android.util.async;

import java.util.concurrent.Future;

public interface ResultListener<K, T> {

    public void onResult(K key, Future<T> result);
}
