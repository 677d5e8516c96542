package hal.android.util.async;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Starts keyed calculations and reports each one to a listener when it finishes.
 */
public interface Runner {

    /**
     * Executes the callable asynchronously and returns a future for its calculation.
     */
    public <K, T> Future<T> doAsync(
            K key, Callable<T> callable, ResultListener<K, T> listener);
}
