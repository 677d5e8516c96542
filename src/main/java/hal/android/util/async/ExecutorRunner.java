/*
 * Runs calculations on an Executor and reports each result through a Notifier. A Callable is
 * wrapped in a FutureTask, which is both a Future and a Runnable, and then in a TaskManager that
 * the Executor runs. The TaskManager runs the task and then passes the completed Future, the key
 * and the listener to the Notifier, which decides the thread the listener is called on. The caller
 * gets the same Future back straight away.
 */
package hal.android.util.async;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

class ExecutorRunner implements Runner {

    private final Executor mExecutor;

    private final Notifier mNotifier;

    public ExecutorRunner(Executor executor, Notifier notifier) {
        if (executor == null)
            throw new NullPointerException("executor was null");
        if (notifier == null)
            throw new NullPointerException("notifier was null");

        mExecutor = executor;
        mNotifier = notifier;
    }

    @Override
    public <K, T> Future<T> doAsync(K key, Callable<T> callable, ResultListener<K, T> listener) {
        if (callable == null)
            throw new NullPointerException("future was null");
        if (listener == null)
            throw new NullPointerException("listener was null");

        // also wrap it in Runnable so it can be run in the submitted Runnable
        FutureTask<T> task = new FutureTask<T>(callable);
        return doAsync(key, task, listener);
    }

    /**
     * Accepts any Future that is also Runnable, but its run() must leave it done, since the
     * notifiers throw IllegalStateException for an unfinished result.
     */
    public <K, T, F extends Future<T> & Runnable> F doAsync(
            K key, F future, ResultListener<K, T> listener) {
        if (future == null)
            throw new NullPointerException("future was null");
        if (listener == null)
            throw new NullPointerException();

        TaskManager<K, T, F> manager = new TaskManager<K, T, F>(
                key, future, listener, mNotifier);
        // Returns without waiting, so the task may still be queued or running when the future is
        // returned.
        mExecutor.execute(manager);
        return future;
    }

    /**
     * Executes the callable, notifies listeners of the callable's result, and keeps track
     * of the callable that's being run for the listeners.
     */
    private static final class TaskManager<K, T, F extends Future<T> & Runnable>
            implements AsyncRunnable, Runnable {

        private final AtomicBoolean mHasBeenRun;
        private final F mTask;
        private final K mKey;
        private final ResultListener<K, T> mResultListener;
        private final Notifier mNotifier;

        public TaskManager(K key, F task, ResultListener<K, T> listener, Notifier notifier) {
            if (task == null)
                throw new NullPointerException("task was null");
            if (notifier == null)
                throw new NullPointerException("notifier was null");
            if (listener == null)
                throw new NullPointerException("listener was null");

            mHasBeenRun = new AtomicBoolean(false);
            mTask = task;
            mKey = key;
            mResultListener = listener;
            mNotifier = notifier;
        }

        @Override
        public void run() {
            // prevent re-running
            if (mHasBeenRun.getAndSet(true))
                throw new IllegalStateException("This TaskManager has already been run().");

            // A FutureTask records an exception thrown by its callable instead of propagating it,
            // so the notification below is reached on failure too.
            mTask.run();
            // when this invocation finished, the future is done
            // when the future is done, we can tell the listener
            mNotifier.notify(mResultListener, mKey, mTask);
        }

        @Override
        public Object getKey() {
            return mKey;
        }
    }
}
