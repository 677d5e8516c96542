/*
 * Static entry points for running a Callable in the background. doAsync makes a one-off
 * single-thread executor whose thread runs at Android background priority, hands the work to an
 * ExecutorRunner and returns the Future. newRunner builds a reusable Runner over an Executor the
 * caller supplies.
 */
package hal.android.util.async;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public final class Async {

    private Async() {
        throw new AssertionError();
    }

    private static final ThreadFactory BACKGROUND_PRIORITY_FACTORY =
            AndroidPriorityThreadFactory.newBackgroundThreadFactory();

    public static <K, T> Future<T> doAsync(K key, Callable<T> calculation,
                                           ResultListener<K, T> listener, Notifier notifier) {
        // A new executor is made on each call, so each doAsync starts its own thread rather than
        // sharing one.
        ExecutorService executor = Executors.newSingleThreadExecutor(BACKGROUND_PRIORITY_FACTORY);
        try {
            return newRunner(executor, notifier).doAsync(key, calculation, listener);
        } finally {
            executor.shutdown(); // the submitted calculation still runs; the thread then ends
        }
    }

    public static Runner newRunner(Executor executor, Notifier notifier) {
        if (executor == null)
            throw new NullPointerException("executor was null");
        if (notifier == null)
            throw new NullPointerException("notifier was null");

        return new ExecutorRunner(executor, notifier);
    }
}
