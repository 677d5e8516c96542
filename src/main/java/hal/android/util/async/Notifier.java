/*
 * Strategy for choosing which thread calls a listener with a finished result.
 */
package hal.android.util.async;

import java.util.concurrent.Future;

public interface Notifier {

    public <K, T> void notify(ResultListener<K, T> listener, K key, Future<T> result);
}
