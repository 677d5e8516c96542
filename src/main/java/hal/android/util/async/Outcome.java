/*
 * Splits a finished Future into success and failure callbacks. finished runs first for every
 * result; then succeeded gets the value or failed gets the error, with ExecutionException
 * unwrapped to the exception the calculation threw.
 */
package hal.android.util.async;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class Outcome<K, T> implements ResultListener<K, T> {

    protected abstract void succeeded(K key, T result);

    protected abstract void failed(K key, Throwable error);

    protected void finished(K key) {}

    public final void onResult(K key, Future<T> result) {
        assert result.isDone();
        finished(key);

        try {
            succeeded(key, result.get());
        } catch (InterruptedException e) {
            failed(key, e);
        } catch (CancellationException e) {
            failed(key, e);
        } catch (ExecutionException e) {
            // the cause is the most helpful exception
            failed(key, e.getCause());
        }
    }
}
