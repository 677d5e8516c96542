package hal.android.util.async;

import android.os.Handler;

import java.util.concurrent.Future;

/**
 * Factories for Notifier; not instantiable.
 */
public final class Notifiers {

    /**
     * Returns a {@link Notifier} which will call a listener for the processing of an
     * asynchronous operation on the thread associated with the specified
     * {@link Handler}'s thread.
     */
    public static Notifier newThreadSpecificNotifier(Handler handler) {
        if (handler == null)
            throw new NullPointerException("handler was null");

        return new AndroidHandlerNotifier(handler);
    }

    /**
     * Stateless and shared. It calls the listener synchronously on the notifying thread, which for
     * ExecutorRunner is the worker thread.
     */
    private static final Notifier BASIC_NOTIFIER = new Notifier() {

        public <K, T> void notify(ResultListener<K, T> listener, K key, Future<T> result) {
            if (listener == null)
                throw new NullPointerException("listener was null");
            if (result == null)
                throw new NullPointerException("result was null");
            // Rejects unfinished futures just as the Handler-based notifier does, so both behave
            // alike.
            if (!result.isDone())
                throw new IllegalStateException("result has not finished calculating");

            listener.onResult(key, result);
        }

        @Override
        public String toString() {
            return "BasicNotifier";
        }
    };

    /**
     * Returns a {@link Notifier} which will call a listener on the same thread which
     * is executing the asynchronous calculation.
     */
    public static Notifier basicNotifier() {
        return BASIC_NOTIFIER;
    }

    private Notifiers() {
        throw new AssertionError("no instantiation");
    }
}
